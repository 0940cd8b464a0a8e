// Stand-in for the stream handling the Maaii Smack fork built into its tcp.PacketWriter/PacketReader (not served
// by any registry; Smack 4.0.7 has no hook for it): a Writer that sends the client's own opening
// <stream:stream> header in place of Smack's, and a Reader that stamps the time of every read, hands the
// attributes of each <stream:stream> header the server sends to a listener, and lets the registered IQ
// provider parse jabber:iq:roster (4.0.7 parses that namespace itself).
package org.jivesoftware.smack.maaii;

import java.io.FilterReader;
import java.io.FilterWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jivesoftware.smack.provider.ProviderManager;

public final class MaaiiSSOStream {

    private static final String STREAM_OPEN = "<stream:stream";
    private static final String ROSTER_NAMESPACE = "jabber:iq:roster";
    private static final String ROSTER_ALIAS = "jabber:iq:roster#provider";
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
        private final StringBuilder held = new StringBuilder();
        private final StringBuilder ready = new StringBuilder();
        private final char[] chunk = new char[4096];

        public HeaderReader(java.io.Reader in, HeaderListener listener) {
            super(in);
            this.listener = listener;
        }

        @Override
        public int read() throws IOException {
            char[] one = new char[1];
            return read(one, 0, 1) < 0 ? -1 : one[0];
        }

        @Override
        public int read(char[] cbuf, int off, int len) throws IOException {
            while (ready.length() == 0) {
                int n = in.read(chunk, 0, chunk.length);
                if (n < 0) {
                    if (held.length() == 0) return -1;
                    ready.append(held);
                    held.setLength(0);
                    break;
                }
                if (n > 0) {
                    scan(chunk, 0, n);
                    held.append(chunk, 0, n);
                    routeRoster();
                }
            }
            int k = Math.min(len, ready.length());
            ready.getChars(0, k, cbuf, off);
            ready.delete(0, k);
            return k;
        }

        /**
         * Smack 4.0.7 parses jabber:iq:roster itself and never asks the registered IQ provider (the
         * fork did): the namespace is handed on under an alias that the same provider serves. A
         * possible start of the namespace at the end of a read waits for the next read.
         */
        private void routeRoster() {
            String text = held.toString();
            held.setLength(0);
            Object provider = ProviderManager.getIQProvider("query", ROSTER_NAMESPACE);
            if (provider != null) {
                if (ProviderManager.getIQProvider("query", ROSTER_ALIAS) != provider) {
                    ProviderManager.addIQProvider("query", ROSTER_ALIAS, provider);
                }
                text = text.replace("xmlns='" + ROSTER_NAMESPACE + "'", "xmlns='" + ROSTER_ALIAS + "'")
                        .replace("xmlns=\"" + ROSTER_NAMESPACE + "\"", "xmlns=\"" + ROSTER_ALIAS + "\"");
            }
            int keep = 0;
            for (String quoted : new String[]{"xmlns='" + ROSTER_NAMESPACE + "'", "xmlns=\"" + ROSTER_NAMESPACE + "\""}) {
                for (int k = Math.min(quoted.length() - 1, text.length()); k > keep; k--) {
                    if (text.endsWith(quoted.substring(0, k))) {
                        keep = k;
                        break;
                    }
                }
            }
            ready.append(text, 0, text.length() - keep);
            held.append(text, text.length() - keep, text.length());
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
