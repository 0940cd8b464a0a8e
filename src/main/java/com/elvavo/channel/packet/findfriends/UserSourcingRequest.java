/*
 * Generic RPC request whose recipient and request name are both the fixed string "user.sourcing";
 * T only limits the message type that setRequestObject accepts before passing it on to setRequest.
 */
package com.elvavo.channel.packet.findfriends;

import com.elvavo.channel.packet.ElvavoRpcRequest;

public class UserSourcingRequest<T> extends ElvavoRpcRequest {
	private static final String sourcingName = "user.sourcing";
	private static final String sourcingRecipient = "user.sourcing";
	
	UserSourcingRequest() {
	// Package-private constructor
	}

	/* (non-Javadoc)
	 * @see com.elvavo.channel.packet.ElvavoRpcRequest#getRecipient()
	 */
	@Override
	public String getRecipient() {
		return sourcingRecipient;
	}

	/* (non-Javadoc)
	 * @see com.elvavo.channel.packet.ElvavoRpcRequest#getRequest()
	 */
	@Override
	protected String getRequest() {
		return sourcingName;
	}
	
	void setRequestObject(T requestObj) {
		setRequest(requestObj);
	}
	
}
