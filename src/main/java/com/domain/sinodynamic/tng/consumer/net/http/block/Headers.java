/*
 * Ordered collection of Header entries that can only be filled through HeadersBuilder, because the
 * constructor and the adders are private.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.util.ArrayList;
import java.util.List;

public class Headers {

    /**
     * Insertion order is kept, and duplicate keys are allowed.
     */
    List<Header> headers = new ArrayList<>();

    private Headers() {

    }

    private void addHeaders(Header... headers) {
        for (int i = 0; i < headers.length; i++) {
            addHeader(headers[i]);
        }
    }

    private void addHeader(Header header) {
        headers.add(header);
    }

    public static class HeadersBuilder {
        /**
         * build hands back this same instance, so later adds on the builder still reach it.
         */
        private Headers headers = new Headers();

        public HeadersBuilder addHeaders(Header... headers) {
            this.headers.addHeaders(headers);
            return this;
        }

        public HeadersBuilder addHeader(Header header) {
            headers.addHeader(header);
            return this;
        }

        public Headers build() {
            return headers;
        }
    }
}
