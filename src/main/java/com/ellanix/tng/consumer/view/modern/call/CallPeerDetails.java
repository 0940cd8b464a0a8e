/*
 * Holder for the peer data passed to CallViewBase.setPeerDetails; it carries only the name.
 */
package com.ellanix.tng.consumer.view.modern.call;

public class CallPeerDetails {
    public String name;
}
