// Stand-in for the stream handling the Maaii Smack fork built into its tcp.PacketWriter/PacketReader (not served
// by any registry; Smack 4.0.7 has no hook for it): a Writer that sends the client's own opening
// <stream:stream> header in place of Smack's, and a Reader that stamps the time of every read and hands the
// attributes of each <stream:stream> header the server sends to a listener.
package org.jivesoftware.smack.maaii;

import java.io.FilterReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MaaiiSSOStream {

    private static final String STREAM_OPEN = "<stream:stream";
    private static final Pattern ATTRIBUTE = Pattern.compile("([A-Za-z_][\\w:.\\-]*)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private MaaiiSSOStream() {
    }

    public interface HeaderSource {
        /** The header to send instead of Smack's, or null to send Smack's own. */
        String openingHeader();
    }

    public interface HeaderListener {
        /** Attributes of a server stream header, keyed by qualified name (e.g. "sso:result"). */
        void onStreamHeader(Map<String, String> attributes);

        void onRead();
    }

    public static class HeaderWriter extends FilterWriter {
        private final HeaderSource source;

        public HeaderWriter(java.io.Writer out, HeaderSource source) {
            super(out);
            this.source = source;
        }

        @Override
        public void write(String str, int off, int len) throws IOException {
            if (str.startsWith(STREAM_OPEN, off)) {
                String header = source.openingHeader();
                if (header != null) {
                    out.write(header);
                    return;
                }
            }
            out.write(str, off, len);
        }
    }

    public static class HeaderReader extends FilterReader {
        private final HeaderListener listener;
        private final StringBuilder pending = new StringBuilder();

        public HeaderReader(java.io.Reader in, HeaderListener listener) {
            super(in);
            this.listener = listener;
        }

        @Override
        public int read() throws IOException {
            int c = in.read();
            if (c >= 0) scan(new char[]{(char) c}, 0, 1);
            return c;
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            int n = in.read(cbuf, off, len);
            if (n > 0) scan(cbuf, off, n);
            return n;
        }

        private void scan(char[] cbuf, int off, int n) {
            listener.onRead();
            pending.append(cbuf, off, n);
            while (true) {
                int start = pending.indexOf(STREAM_OPEN);
                if (start < 0) {
                    // keep only what could be the beginning of a header split across reads
                    if (pending.length() > STREAM_OPEN.length()) pending.delete(0, pending.length() - STREAM_OPEN.length());
                    return;
                }
                int end = pending.indexOf(">", start);
                if (end < 0) {
                    pending.delete(0, start);
                    return;
                }
                listener.onStreamHeader(parseAttributes(pending.substring(start + STREAM_OPEN.length(), end)));
                pending.delete(0, end + 1);
            }
        }
    }

    static Map<String, String> parseAttributes(String text) {
        Map<String, String> attributes = new HashMap<String, String>();
        Matcher m = ATTRIBUTE.matcher(text);
        while (m.find()) {
            String value = m.group(2) != null ? m.group(2) : m.group(3);
            attributes.put(m.group(1), value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                    .replace("&apos;", "'").replace("&amp;", "&"));
        }
        return attributes;
    }
}
