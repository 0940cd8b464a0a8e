/*
 * Describes one service instance assigned to the application: the kind of resource, where to reach
 * it (host, port and protocol), when the allocation expires, and extra name/value attributes. The
 * Type enum maps resource kinds to their wire strings, which the plain String type field is
 * compared against. setAttributes also derives a priority from the attribute named by
 * ATTRIBUTE_PRIORITY. That priority is kept out of JSON and exists only as a result of that call.
 * The class depends on the Android framework class TextUtils.
 */
package com.elvavo.management.messages.dto;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Collection;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSInstanceAllocation implements Serializable{
    
    /**
     * The type field is a plain String. Compare it with getName(), not name(). For example,
     * SBC_PUSH.getName() is "com.elvavo.resource.sbc.push", while name() is "SBC_PUSH".
     */
    public static enum Type {
        IM("com.elvavo.resource.im"),                     // IM server
        SBC("com.elvavo.resource.sbc"),                   // SBC gateway
        SBC_PUSH("com.elvavo.resource.sbc.push"),         // SBC gateway for push
        MANAGEMENT("com.elvavo.resource.management"),     // management server
        FS("com.elvavo.resource.fs.processor");           // file server
    	
        /**
         * The wire string returned by getName and matched against the type field.
         */
        private String typeName;
        
        private Type(String typeNameString){
            typeName = typeNameString;
        }
        
    	public String getName() {
    		return typeName;
    	}
    }
    
    /**
     * Parsed from an attribute value with valueOf, so the value must match a constant exactly and
     * is case-sensitive: "MAIN" is accepted but "main" is not.
     */
    public static enum Priority {
    	MAIN, FALLBACK
    }
    
	private static final long serialVersionUID = -4945552774282709340L;
	
	/**
	 * Attribute name whose value setAttributes turns into a Priority.
	 */
	public static final String ATTRIBUTE_PRIORITY = "com.elvavo.resource.priority";
   
    private String type;    
    private String host;    
    /**
     * Kept as strings and never parsed here, so an invalid port or expiry is not detected by this
     * class.
     */
    private String port;
    private String expiration;
    private String protocol;
    
    /**
     * Never written or read as JSON. It stays null until setAttributes finds a parseable priority
     * attribute, and it is not transient, so Java serialization keeps it.
     */
    @JsonIgnore
    private Priority priority;
    	
    private Collection<MUMSAttribute> attributes;
    
    public String getType() {
		return type;
	}
    
    public void setType(String type) {
		this.type = type;
	}
    
	public String getHost() {
		return host;
	}
	public void setHost(String host) {
		this.host = host;
	}
	
	public String getPort() {
		return port;
	}
	public void setPort(String port) {
		this.port = port;
	}
	
	public String getExpiration() {
		return expiration;
	}
	public void setExpiration(String expiration) {
		this.expiration = expiration;
	}
	
	public String getProtocol() {
		return protocol;
	}
	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}
	
	public Collection<MUMSAttribute> getAttributes() {
		return attributes;
	}
	
	public void setAttributes(Collection<MUMSAttribute> attributes) {
		// Calling this again with null, or with no priority attribute, keeps any priority found
		// earlier, because priority is only ever assigned and never reset.
		this.attributes = attributes;
		if (attributes != null) {
			for(MUMSAttribute attribute : attributes) {
				// TextUtils.equals tolerates a null name, so an attribute without a name is
				// skipped rather than throwing.
				if (TextUtils.equals(attribute.getName(), ATTRIBUTE_PRIORITY)) {
					// valueOf throws IllegalArgumentException for an unknown name and
					// NullPointerException for a null value. Both are caught, so an unparseable
					// value leaves priority unchanged.
					try {
						priority = Priority.valueOf(attribute.getValue());
					} catch (IllegalArgumentException | NullPointerException e) {
						// Ignore
					}
					// Only the first attribute with the priority name is looked at, even if its
					// value fails to parse, so later duplicates have no effect.
					break;
				}
			}
		}
	}

	public Priority getPriority() {
		return priority;
	}

	/**
	 * Omits priority, so the derived value never appears in this object's log output.
	 */
	@Override
	public String toString() {
		return "MUMSInstanceAllocation{" +
				"type='" + type + '\'' +
				", host='" + host + '\'' +
				", port='" + port + '\'' +
				", expiration='" + expiration + '\'' +
				", protocol='" + protocol + '\'' +
				", attributes=" + attributes +
				'}';
	}
}
