package com.domain.sinodynamic.tng.consumer.model.m800;

/**
 * Error domains of the messaging SDK (same names as M800Error.M800ErrorDomain, read with valueOf).
 */
public enum MyM800ErrorDomain {
    XMPP,
    MUMS,
    Connect,
    Engine,
    SDK,
    Client,
    System,
    Network,
    Unknown
}
