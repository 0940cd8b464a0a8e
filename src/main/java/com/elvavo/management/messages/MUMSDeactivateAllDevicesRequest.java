/*
 * Request named DeactivateAllDevices that carries a single include_this flag.
 */
package com.elvavo.management.messages;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.google.common.base.MoreObjects;

@JsonTypeName("DeactivateAllDevices")
public class MUMSDeactivateAllDevicesRequest extends MUMSRequest {
	
	private boolean include_this;
	
	/**
	 * The annotation binds the JSON key include_this to this setter, since the setter's own name
	 * would give includeThis.
	 */
	@JsonProperty("include_this")
	public void setIncludeThis(boolean includeThis){
		this.include_this = includeThis;
	}
	
	public boolean isIncludeThis(){
		return include_this;
	}
	
	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("include_this", include_this)
				.add("requestId", requestId)
				.toString();
	}

}
