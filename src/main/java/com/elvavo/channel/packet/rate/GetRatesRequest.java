/*
 * Wraps a rate message, handed straight to the parent constructor, in an RPC request whose request
 * name is "rate".
 */
package com.elvavo.channel.packet.rate;

import com.elvavo.channel.packet.ElvavoRpcRequest;
import com.elvavo.management.messages.rate.MUMSGetRatesRequest;

public class GetRatesRequest extends ElvavoRpcRequest {

	private static final String rateName = "rate";
	
	public GetRatesRequest(MUMSGetRatesRequest request) {
		super(request);
	}

	@Override
	protected String getRequest() {
		return rateName;
	}

}
