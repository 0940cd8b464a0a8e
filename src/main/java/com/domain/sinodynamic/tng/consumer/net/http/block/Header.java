/*
 * A single key/value header, made directly or through HeaderBuilder, and printed as "key: value".
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

public class Header {
    /**
     * Both default to empty strings, so a header built without calling either setter prints as ":
     * ".
     */
    private String key = "";
    private String value = "";

    public Header() {

    }

    public Header(String key, String value) {
        this.key = key;
        this.value = value;
    }

    private void setKey(String key) {
        this.key = key;
    }

    private void setValue(String value) {
        this.value = value;
    }

    public static class HeaderBuilder {
        /**
         * The builder changes one Header instance, and build returns that same instance every
         * time, so setters called after build change headers already handed out.
         */
        private Header header = new Header();


        public HeaderBuilder setKey(String key) {
            header.setKey(key);
            return this;
        }

        public HeaderBuilder setValue(String value) {
            header.setValue(value);
            return this;
        }

        public Header build() {
            return header;
        }
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.format("%s: %s",key,value);
    }
}
