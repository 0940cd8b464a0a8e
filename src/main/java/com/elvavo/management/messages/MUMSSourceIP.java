/*
 * Shared contract for requests that record a source IP.
 */
package com.elvavo.management.messages;

public interface MUMSSourceIP {
	
	String getSourceIP();
	void setSourceIP(String sourceIP);

}
