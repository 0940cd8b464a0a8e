// Part of the stand-in for the M800 XMPP server (can't be had): splits the client's XML stream into its pieces:
// <stream:stream> opening headers (also the one a client sends again after SASL), </stream:stream>, and whole
// top-level stanzas as text (CDATA, quoted attribute values and self-closing tags respected).
package com.ellanix.tng.stub.messaging;

import java.io.IOException;
import java.io.Reader;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class XmppStanzaReader {

    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:.\\-]+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)')");

    private final Reader in;

    XmppStanzaReader(Reader in) {
        this.in = in;
    }

    /** The next header ("<stream:stream ...>"), "</stream:stream>" or stanza; null at end of input. */
    String next() throws IOException {
        StringBuilder stanza = new StringBuilder();
        int depth = 0;
        while (true) {
            int c = in.read();
            if (c < 0) return null;
            if (c != '<') {
                if (depth > 0) stanza.append((char) c);
                continue;
            }
            String markup = readMarkup();
            if (markup.startsWith("<?") || markup.startsWith("<!--")) continue;
            if (markup.startsWith("<![CDATA[")) {
                stanza.append(markup);
                continue;
            }
            if (depth == 0 && (markup.startsWith("<stream:stream") || markup.equals("</stream:stream>"))) return markup;
            stanza.append(markup);
            if (markup.startsWith("</")) depth--;
            else if (!markup.endsWith("/>")) depth++;
            if (depth == 0) return stanza.toString();
        }
    }

    /** Reads one piece of markup after its '<' up to its end, keeping quoted '>' and CDATA content. */
    private String readMarkup() throws IOException {
        StringBuilder sb = new StringBuilder("<");
        char quote = 0;
        while (true) {
            int c = in.read();
            if (c < 0) throw new IOException("stream ended inside markup");
            sb.append((char) c);
            if (sb.length() == 9 && sb.toString().equals("<![CDATA[")) return sb.append(readUntil("]]>")).toString();
            if (sb.length() == 4 && sb.toString().equals("<!--")) return sb.append(readUntil("-->")).toString();
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = (char) c;
            } else if (c == '>') {
                return sb.toString();
            }
        }
    }

    private String readUntil(String end) throws IOException {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < end.length() || !sb.substring(sb.length() - end.length()).equals(end)) {
            int c = in.read();
            if (c < 0) throw new IOException("stream ended before " + end);
            sb.append((char) c);
        }
        return sb.toString();
    }

    /** Attributes of the opening tag of a header or stanza, by qualified name, entities decoded. */
    static Map<String, String> attributes(String xml) {
        Map<String, String> map = new LinkedHashMap<>();
        int end = xml.indexOf('>');
        Matcher m = ATTRIBUTE.matcher(end < 0 ? xml : xml.substring(0, end));
        while (m.find()) map.put(m.group(1), unescape(m.group(2) != null ? m.group(2) : m.group(3)));
        return map;
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&apos;");
    }
}
