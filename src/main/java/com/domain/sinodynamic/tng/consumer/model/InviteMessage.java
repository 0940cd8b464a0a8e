/*
 * Invite text in three language variants, each starting as an empty string rather than null.
 */
package com.domain.sinodynamic.tng.consumer.model;

public class InviteMessage {

    public String contentEN = "";
    public String contentZhHK= "";
    public String contentZhCN = "";
    
    
    
}
