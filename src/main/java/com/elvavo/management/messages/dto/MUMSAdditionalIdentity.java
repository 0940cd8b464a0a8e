/*
 * Describes one extra identity linked to a user: a name, a creation timestamp, a graph id and a
 * jid. A signup response returns these in its additionalIdentities collection. The timestamp and
 * graph id are boxed Longs, so an absent value stays null instead of defaulting to 0, and toString
 * prints it as "null".
 */
package com.elvavo.management.messages.dto;

import proguard.annotation.KeepPublicClassMembers;

@KeepPublicClassMembers
public class MUMSAdditionalIdentity {

    private String name;
    private Long creationTimestamp;
    private Long graphId;
    private String jid;
    
    
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getCreationTimestamp() {
        return creationTimestamp;
    }

    public void setCreationTimestamp(Long creationTimestamp) {
        this.creationTimestamp = creationTimestamp;
    }

    public Long getGraphId() {
        return graphId;
    }

    public void setGraphId(Long graphId) {
        this.graphId = graphId;
    }

    public void setJid(String jid) {
        this.jid = jid;
    }

    public String getJid() {
        return jid;
    }

    @Override
	public String toString() {
		return "MUMSAdditionalIdentity{" +
				"name='" + name + '\'' +
				", creationTimestamp=" + creationTimestamp +
				", graphId=" + graphId +
				", jid='" + jid + '\'' +
				'}';
	}
}
