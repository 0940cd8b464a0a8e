/*
 * Names the two audio engine kinds, Spirit and WebRTC, as enum constants.
 */
package com.m800.msme.client;

public enum AudioEngineType
{
    Spirit,
    WebRTC
}
