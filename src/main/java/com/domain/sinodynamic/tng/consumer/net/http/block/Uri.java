package com.domain.sinodynamic.tng.consumer.net.http.block;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Pure-Java URI reference of the domain layer, read and built the way android.net.Uri does
 * (RFC 2396 parts kept in their encoded form; getters without "Encoded" decode).
 */
public class Uri {
    private final String scheme;
    private final String opaquePart;      // encoded; null for hierarchical URIs
    private final String authority;       // encoded; null when absent
    private final String path;            // encoded, never null
    private final String query;           // encoded; null when absent
    private final String fragment;        // encoded; null when absent

    private Uri(String scheme, String opaquePart, String authority, String path, String query, String fragment) {
        this.scheme = scheme;
        this.opaquePart = opaquePart;
        this.authority = authority;
        this.path = path == null ? "" : path;
        this.query = query;
        this.fragment = fragment;
    }

    /** Parses an encoded URI string; like android.net.Uri, it never throws on odd input. */
    public static Uri parse(String uriString) {
        String rest = uriString;
        String fragment = null;
        int hash = rest.indexOf('#');
        if (hash >= 0) {
            fragment = rest.substring(hash + 1);
            rest = rest.substring(0, hash);
        }
        String scheme = null;
        int colon = rest.indexOf(':');
        if (colon > 0) {
            int stop = firstOf(rest, "/?");
            if (stop < 0 || colon < stop) {
                scheme = rest.substring(0, colon);
                rest = rest.substring(colon + 1);
            }
        }
        if (scheme != null && !rest.startsWith("/")) {
            return new Uri(scheme, rest, null, null, null, fragment);
        }
        String query = null;
        int q = rest.indexOf('?');
        if (q >= 0) {
            query = rest.substring(q + 1);
            rest = rest.substring(0, q);
        }
        String authority = null;
        if (rest.startsWith("//")) {
            int slash = rest.indexOf('/', 2);
            authority = slash < 0 ? rest.substring(2) : rest.substring(2, slash);
            rest = slash < 0 ? "" : rest.substring(slash);
        }
        return new Uri(scheme, null, authority, rest, query, fragment);
    }

    public static Uri fromFile(File file) {
        return new Uri("file", null, "", encode(file.getAbsolutePath(), "/"), null, null);
    }

    private static int firstOf(String s, String chars) {
        int best = -1;
        for (char c : chars.toCharArray()) {
            int i = s.indexOf(c);
            if (i >= 0 && (best < 0 || i < best)) {
                best = i;
            }
        }
        return best;
    }

    public static String encode(String s) {
        return TNGUrlEncoder.encode(s, null);
    }

    public static String encode(String s, String allow) {
        return TNGUrlEncoder.encode(s, allow);
    }

    /** Decodes %XX escapes (UTF-8); other characters, '+' included, stay as they are. */
    public static String decode(String s) {
        if (s == null || s.indexOf('%') < 0) {
            return s;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length()
                    && Character.digit(s.charAt(i + 1), 16) >= 0 && Character.digit(s.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(s.charAt(i + 1), 16) * 16 + Character.digit(s.charAt(i + 2), 16));
                i += 3;
                continue;
            }
            flush(out, sb);
            sb.append(c);
            i++;
        }
        flush(out, sb);
        return sb.toString();
    }

    private static void flush(ByteArrayOutputStream out, StringBuilder sb) {
        if (out.size() > 0) {
            try {
                sb.append(out.toString("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                throw new AssertionError(e);
            }
            out.reset();
        }
    }

    public boolean isHierarchical() {
        return opaquePart == null;
    }

    public String getScheme() {
        return scheme;
    }

    public String getEncodedSchemeSpecificPart() {
        if (opaquePart != null) {
            return opaquePart;
        }
        StringBuilder sb = new StringBuilder();
        if (authority != null) {
            sb.append("//").append(authority);
        }
        sb.append(path);
        if (query != null) {
            sb.append('?').append(query);
        }
        return sb.toString();
    }

    public String getSchemeSpecificPart() {
        return decode(getEncodedSchemeSpecificPart());
    }

    public String getEncodedAuthority() {
        return authority;
    }

    public String getAuthority() {
        return decode(authority);
    }

    public String getEncodedPath() {
        return opaquePart == null ? path : null;
    }

    public String getPath() {
        return decode(getEncodedPath());
    }

    public List<String> getPathSegments() {
        List<String> segments = new ArrayList<>();
        if (opaquePart == null) {
            for (String segment : path.split("/")) {
                if (!segment.isEmpty()) {
                    segments.add(decode(segment));
                }
            }
        }
        return Collections.unmodifiableList(segments);
    }

    public String getLastPathSegment() {
        List<String> segments = getPathSegments();
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    public String getEncodedQuery() {
        return query;
    }

    public String getQuery() {
        return decode(query);
    }

    public String getEncodedFragment() {
        return fragment;
    }

    public String getFragment() {
        return decode(fragment);
    }

    /** Decoded names of the query parameters, in order of first appearance. */
    public Set<String> getQueryParameterNames() {
        if (opaquePart != null) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        Set<String> names = new LinkedHashSet<>();
        if (query != null) {
            for (String pair : query.split("&", -1)) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                names.add(decode(eq < 0 ? pair : pair.substring(0, eq)));
            }
        }
        return Collections.unmodifiableSet(names);
    }

    /** First value of the named parameter, decoded with '+' read as space; null when absent. */
    public String getQueryParameter(String key) {
        if (opaquePart != null) {
            throw new UnsupportedOperationException("This isn't a hierarchical URI.");
        }
        if (key == null) {
            throw new NullPointerException("key");
        }
        if (query == null) {
            return null;
        }
        for (String pair : query.split("&", -1)) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            if (key.equals(decode(name))) {
                return eq < 0 ? "" : decode(pair.substring(eq + 1).replace('+', ' '));
            }
        }
        return null;
    }

    public Builder buildUpon() {
        Builder builder = new Builder().scheme(scheme).encodedFragment(fragment);
        if (opaquePart != null) {
            return builder.encodedOpaquePart(opaquePart);
        }
        return builder.encodedAuthority(authority).encodedPath(path).encodedQuery(query);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (scheme != null) {
            sb.append(scheme).append(':');
        }
        sb.append(getEncodedSchemeSpecificPart());
        if (fragment != null) {
            sb.append('#').append(fragment);
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Uri && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** Builds a Uri from parts; decoded inputs are encoded, encoded ones are kept. */
    public static final class Builder {
        private String scheme;
        private String opaquePart;
        private String authority;
        private String path;
        private String query;
        private String fragment;

        public Builder scheme(String scheme) {
            this.scheme = scheme;
            return this;
        }

        public Builder opaquePart(String opaquePart) {
            return encodedOpaquePart(encode(opaquePart));
        }

        public Builder encodedOpaquePart(String opaquePart) {
            this.opaquePart = opaquePart;
            return this;
        }

        public Builder authority(String authority) {
            return encodedAuthority(encode(authority, "@:"));
        }

        public Builder encodedAuthority(String authority) {
            this.opaquePart = null;
            this.authority = authority;
            return this;
        }

        public Builder path(String path) {
            return encodedPath(encode(path, "/"));
        }

        public Builder encodedPath(String path) {
            this.opaquePart = null;
            this.path = path;
            return this;
        }

        public Builder appendPath(String newSegment) {
            return appendEncodedPath(encode(newSegment));
        }

        public Builder appendEncodedPath(String newSegment) {
            this.opaquePart = null;
            if (path == null || path.isEmpty()) {
                path = newSegment.startsWith("/") ? newSegment : "/" + newSegment;
            } else if (path.endsWith("/")) {
                path = path + (newSegment.startsWith("/") ? newSegment.substring(1) : newSegment);
            } else {
                path = path + (newSegment.startsWith("/") ? newSegment : "/" + newSegment);
            }
            return this;
        }

        public Builder query(String query) {
            return encodedQuery(encode(query, "=&"));
        }

        public Builder encodedQuery(String query) {
            this.opaquePart = null;
            this.query = query;
            return this;
        }

        public Builder appendQueryParameter(String key, String value) {
            this.opaquePart = null;
            String pair = encode(key, null) + "=" + encode(value, null);
            query = query == null || query.isEmpty() ? pair : query + "&" + pair;
            return this;
        }

        public Builder clearQuery() {
            this.query = null;
            return this;
        }

        public Builder fragment(String fragment) {
            return encodedFragment(encode(fragment));
        }

        public Builder encodedFragment(String fragment) {
            this.fragment = fragment;
            return this;
        }

        public Uri build() {
            if (opaquePart != null) {
                if (scheme == null) {
                    throw new UnsupportedOperationException("An opaque URI must have a scheme.");
                }
                return new Uri(scheme, opaquePart, null, null, null, fragment);
            }
            String p = path == null ? "" : path;
            if (authority != null && !authority.isEmpty() && !p.isEmpty() && !p.startsWith("/")) {
                p = "/" + p;
            }
            return new Uri(scheme, null, authority, p, query, fragment);
        }

        @Override
        public String toString() {
            return build().toString();
        }
    }
}
