/*
 * Holds one server allocation: host, port, protocol, type and priority. Instances are assembled
 * through the nested Builder. The Builder fills a single instance field by field and hands it over
 * once in build().
 */
package com.m800.sdk.common;

public class M800Allocation {
    public static class Builder {
        /**
         * The one instance being filled. It becomes null after build(), so the Builder cannot be
         * reused.
         */
        private M800Allocation allocation;

        public Builder() {
            allocation = new M800Allocation();
        }

        public Builder host(String host) {
            allocation.host = host;
            return this;
        }

        public Builder port(int port){
            allocation.port = port;
            return this;
        }

        public Builder protocol(String protocol){
            allocation.protocol = protocol;
            return this;
        }

        public Builder type(String type){
            allocation.type = type;
            return this;
        }

        public Builder priority(String priority){
            allocation.priority = priority;
            return this;
        }

        /**
         * A second build() throws IllegalArgumentException, and a setter called after build()
         * throws NullPointerException, because the instance has already been handed over.
         */
        public M800Allocation build() {
            if(allocation == null) {
                throw new IllegalArgumentException();
            }

            M800Allocation toBeBuilt = allocation;
            allocation = null;

            return toBeBuilt;
        }
    }
    private String host;
    /**
     * Used when the Builder never calls port().
     */
    private int port = 5222;
    private String protocol, type, priority;

    /**
     * Package-private, so code outside this package can only obtain instances through the Builder.
     */
    M800Allocation() {
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getType() {
        return type;
    }

    public String getPriority() {
        return priority;
    }
}
