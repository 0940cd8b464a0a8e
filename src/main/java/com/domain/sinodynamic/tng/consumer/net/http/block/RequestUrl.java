/*
 * Wraps a Uri in a request address that can only be built through the nested RequestUrlBuilder.
 * getBuilder or buildUpon returns a builder, whose chained setters forward each change to a held
 * Uri.Builder, and build() wraps the result in a new RequestUrl. The query, path and string views,
 * along with equality and hashing, all delegate to the wrapped Uri. test() assembles sample
 * addresses and returns them beside expected text for comparison by eye.
 */
package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * [创建.构造参数.请求url.参数]
 * <p/>基于 Uri 的请求地址，通过 {@link RequestUrlBuilder} 构造。
 */
public class RequestUrl {
    /**
     * Set only by the private constructor, so every instance comes from RequestUrlBuilder.build().
     * equals and hashCode allow it to be null, but the getters and toString dereference it
     * directly.
     */
    private Uri uri;

    private RequestUrl(Uri uri) {
        this.uri = uri;
    }

    public static RequestUrlBuilder getBuilder() {
        return new RequestUrlBuilder();
    }

    public String getParameterString() {
        return uri.getEncodedQuery();
    }

    /**
     * Builds a fresh map on each call, with one entry per distinct name from
     * getQueryParameterNames. A name repeated in the query keeps only what getQueryParameter
     * returns for it.
     */
    public Map<String, String> getParametersMap() {
        Map<String, String> paramsMap = new HashMap<>();
        Set<String> names = uri.getQueryParameterNames();
        for (String name : names)
            paramsMap.put(name, uri.getQueryParameter(name));
        return paramsMap;
    }

    public String getEncodedPath() {
        return uri.getEncodedPath();
    }

    /**
     * The builder starts from a re-parse of this address's string form rather than from this Uri
     * directly.
     */
    public RequestUrlBuilder buildUpon() {
        return new RequestUrlBuilder(this);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof RequestUrl) {
            RequestUrl uri2 = (RequestUrl) o;
            // Two wrappers are equal when both hold null or their Uri objects are equal, which
            // matches hashCode returning 0 for null.
            return this.uri == null ? uri2.uri == null : this.uri.equals(uri2.uri);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    @Override
    public String toString() {
        return uri.toString();
    }

    /**
     * Every setter forwards to the current Uri.Builder and returns this, so calls chain and apply
     * in call order.
     */
    public static class RequestUrlBuilder {
        Uri.Builder builder;

        public RequestUrlBuilder() {
            this.builder = new Uri.Builder();
        }

        /**
         * Copies the source through its string form; a source whose uri is null gives a fresh
         * empty builder, as the no-argument constructor does.
         */
        public RequestUrlBuilder(RequestUrl url) {
            if (url.uri != null) {
                builder = Uri.parse(url.uri.toString()).buildUpon();
            } else {
                builder = new Uri.Builder();
            }
        }

        /**
         * Replaces the whole builder, so setters called before parse are discarded; test() calls
         * it first and then builds.
         */
        public RequestUrlBuilder parse(String endPoint) {
            builder = Uri.parse(endPoint).buildUpon();
            return this;
        }

        public RequestUrlBuilder appendEncodedPath(String path) {
            builder.appendEncodedPath(path);
            return this;
        }

        public RequestUrlBuilder setPath(String path) {
            builder.path(path);
            return this;
        }

        public RequestUrlBuilder appendPath(String path) {
            builder.appendPath(path);
            return this;
        }

        public RequestUrlBuilder appendQueryParameter(String key, String value) {
            builder.appendQueryParameter(key, value);
            return this;
        }

        public RequestUrlBuilder setAuthority(String authority) {
            builder.authority(authority);
            return this;
        }

        public RequestUrlBuilder setEncodedAuthority(String authority) {
            builder.encodedAuthority(authority);
            return this;
        }

        public RequestUrlBuilder setQuery(String query) {
            builder.query(query);
            return this;
        }

        public RequestUrlBuilder setScheme(String scheme) {
            builder.scheme(scheme);
            return this;
        }

        public RequestUrlBuilder clearQuery() {
            builder.clearQuery();
            return this;
        }

        public RequestUrlBuilder setFragment(String fragment) {
            builder.fragment(fragment);
            return this;
        }

        public RequestUrlBuilder setEncodedFragment(String fragment) {
            builder.encodedFragment(fragment);
            return this;
        }

        public RequestUrlBuilder setEncodedOpaquePart(String opaquePart) {
            builder.encodedOpaquePart(opaquePart);
            return this;
        }

        public RequestUrlBuilder setOpaquePart(String opaquePart) {
            builder.opaquePart(opaquePart);
            return this;
        }

        public RequestUrlBuilder setEncodedPath(String path) {
            builder.encodedPath(path);
            return this;
        }

        public RequestUrlBuilder setEncodedQuery(String query) {
            builder.encodedQuery(query);
            return this;
        }

        /**
         * Each call wraps the current builder.build() result in a new RequestUrl, and the builder
         * can still be edited afterwards.
         */
        public RequestUrl build() {
            Uri uri = builder.build();
            return new RequestUrl(uri);
        }
    }

    /**
     * 一些拆分测试
     */
    public static String test() {
        // url1 parses a full address in one step, while url2 assembles the same scheme, authority,
        // segments and fragment piecewise; one expected line serves both.
        RequestUrl urlBlock = RequestUrl
                .getBuilder()
                .parse("https://curl.haxx.se/libcurl/c/libcurl-errors.html#aab")
                .build();
        String testBlock1 = urlBlock.toString();

        RequestUrl uri2 = RequestUrl.getBuilder()
                .setScheme("https").setAuthority("curl.haxx.se")
                .appendEncodedPath("libcurl").appendEncodedPath("c")
                .appendEncodedPath("libcurl-errors.html").setFragment("aab")
                .build();
        String testBlock2 = uri2.toString();

        // url3 puts an appendPath call with a non-ASCII segment among appendEncodedPath calls; the
        // expected line shows that segment as UTF-8 percent escapes and the other segments as
        // written.
        RequestUrl uri3 = RequestUrl.getBuilder()
                .setScheme("https").setAuthority("curl.haxx.se")
                .appendEncodedPath("libcurl").appendEncodedPath("c")
                .appendPath("你好嗎").appendEncodedPath("libcurl-errors.html").setFragment("aab")
                .build();
        String testBlock3 = uri3.toString();

        RequestUrl uri4 = RequestUrl.getBuilder()
                .appendQueryParameter("version_number", "3.0")
                .appendQueryParameter("platform", "ANDROID")
                .build();
        // uri4 sets only query parameters, with no scheme or authority; its full string and
        // getParameterString() are joined by three spaces for comparison with the expected query.
        String testBlock4 = uri4.toString() + "   " + uri4.getParameterString();

        String emptyUrlBlockString = RequestUrl.getBuilder().build().toString();

        // %% emits a literal percent sign in String.format output, so the escapes print as %E4 and
        // so on, and %n inserts the platform line separator.
        return String.format("url1: %s%n" +
                        "expected: https://curl.haxx.se/libcurl/c/libcurl-errors.html#aab%n" +
                        "url2: %s%n" +
                        "url3: %s%n" +
                        "expected: https://curl.haxx.se/libcurl/c/%%E4%%BD%%A0%%E5%%A5%%BD%%E5%%97%%8E/libcurl-errors.html#aab%n" +
                        "ParameterUrl: %s%n" +
                        "expected: version_number=3.0&platform=ANDROID%n" +
                        "EmptyUrl: '%s'"
                ,
                testBlock1, testBlock2, testBlock3, testBlock4, emptyUrlBlockString);

    }
}
