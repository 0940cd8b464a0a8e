/*
 * Hooks invoked after the SDK signs out, signs up, connects or disconnects.
 */
package com.ellanix.tng.base.m800.listener;

/**
 * 提供M800所需要的SDK状态的提供商
 */
public interface M800StatusProvider {
    void afterM800SignOut();

    void afterM800SignUp();

    void afterM800Connect();

    void afterM800DisConnect();
}
