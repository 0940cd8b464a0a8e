// Stand-in for the M800 "mfs" file server (can't be had): multipart upload (field "file", as the SDK's
// MultipartUtility writes it) to <store>/<user@carrier>/ with the ELVAVO-SSO header of a token from the allocate
// IQ, answered with fileId, fileUrl, thumbUrl (images) as paths on this server and expires; download by GET
// files/<fileId>/ (and files/<fileId>/thumbnail) without auth; DELETE of an own file, or of a store path (the own files
// uploaded there); the ElvavoMe preference (preferences/<jid>/get|set).
package com.ellanix.tng.stub.messaging;

import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class FileHttpServer implements AutoCloseable {

    private static final Pattern SSO = Pattern.compile("ELVAVO-SSO token=\"([^\"]*)\", aid=\"([^\"]*)\", did=\"([^\"]*)\"");
    private static final Pattern FILE = Pattern.compile("/files/([0-9a-f]+)/(thumbnail)?");
    private static final Pattern PREFERENCE = Pattern.compile("/preferences/([^/]+)/(get|set)");
    private static final int THUMBNAIL_SIZE = 160;

    private final MessagingStore store;
    private final HttpServer server;
    private final Map<String, String> elvavoMe = new ConcurrentHashMap<>();

    public FileHttpServer(MessagingStore store, int port) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle).getAttributes().put("trace", store.settings.get("trace"));
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The base URL handed out in allocate answers. */
    public String baseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            String path = exchange.getRequestURI().getPath();
            Matcher file = FILE.matcher(path);
            Matcher preference = PREFERENCE.matcher(path);
            if ("GET".equals(method) && file.matches()) {
                download(exchange, file.group(1), file.group(2) != null);
            } else if ("POST".equals(method)) {
                upload(exchange, path);
            } else if ("DELETE".equals(method)) {
                delete(exchange, path);
            } else if ("GET".equals(method) && preference.matches()) {
                preference(exchange, preference.group(1), "set".equals(preference.group(2)));
            } else {
                SignupHttpServer.error(exchange, 404, 40400, "no such endpoint: " + method + " " + path);
            }
        } catch (Exception e) {
            SignupHttpServer.error(exchange, 500, 50000, String.valueOf(e));
        } finally {
            exchange.close();
        }
    }

    /** The upload token of the ELVAVO-SSO header, if it is valid, issued to this device, and for this app. */
    private MessagingStore.FileToken authorize(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Matcher m = SSO.matcher(header == null ? "" : header);
        if (!m.matches() || !store.settings.get("appIdentifier").equals(m.group(2))) return null;
        MessagingStore.FileToken token = store.fileToken(m.group(1));
        return token == null || !token.deviceId.equals(m.group(3)) ? null : token;
    }

    private void upload(HttpExchange exchange, String path) throws IOException {
        MessagingStore.FileToken token = authorize(exchange);
        String[] segments = path.split("/");
        String owner = segments.length < 3 ? "" : segments[2]; // <store>/<user@carrier>/[cover/|video/]
        if (token == null || !token.bareJid.equals(owner)) {
            SignupHttpServer.error(exchange, 401, 40102, "no valid ELVAVO-SSO token for " + owner);
            return;
        }
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (contentType == null || !contentType.startsWith("multipart/form-data") || !boundary.find()) {
            SignupHttpServer.error(exchange, 400, 40002, "multipart/form-data with a boundary expected");
            return;
        }
        Part part = filePart(SignupHttpServer.readAll(exchange.getRequestBody()), boundary.group(1));
        if (part == null) {
            SignupHttpServer.error(exchange, 400, 40003, "no part named file");
            return;
        }
        byte[] thumbnail = thumbnail(part.data);
        String fileId = store.storeFile(owner, path, part.contentType, part.data, thumbnail);
        ObjectNode answer = SignupHttpServer.JSON.createObjectNode();
        answer.put("fileId", fileId);
        // paths on this server: the SDK prefixes the file server's base URL (UpdateProfileMediaPatch.resolveMediaUrl)
        answer.put("fileUrl", "/files/" + fileId + "/");
        if (thumbnail != null) answer.put("thumbUrl", "/files/" + fileId + "/thumbnail");
        answer.put("expires", String.valueOf(store.file(fileId).expires));
        SignupHttpServer.send(exchange, 200, answer);
    }

    private void download(HttpExchange exchange, String fileId, boolean thumbnail) throws IOException {
        MessagingStore.StoredFile file = store.file(fileId);
        if (file == null || thumbnail && file.thumbnail == null) {
            SignupHttpServer.error(exchange, 404, 40403, "no such file");
        } else {
            SignupHttpServer.send(exchange, 200, thumbnail ? "image/jpeg" : file.mimeType, thumbnail ? file.thumbnail : file.data);
        }
    }

    /** DELETE <anything>/<fileId>/ of a file the token's user uploaded, or of a store path: the user's files uploaded there. */
    private void delete(HttpExchange exchange, String path) throws IOException {
        MessagingStore.FileToken token = authorize(exchange);
        String[] segments = path.split("/");
        if (token == null) {
            SignupHttpServer.error(exchange, 401, 40102, "no valid ELVAVO-SSO token");
        } else if (store.deleteFile(segments[segments.length - 1], token.bareJid) || store.deleteFiles(path, token.bareJid)) {
            SignupHttpServer.send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
        } else {
            SignupHttpServer.error(exchange, 404, 40403, "no such file of " + token.bareJid);
        }
    }

    private void preference(HttpExchange exchange, String jid, boolean set) throws IOException {
        MessagingStore.FileToken token = authorize(exchange);
        if (token == null || !token.bareJid.equals(MessagingStore.bare(jid))) {
            SignupHttpServer.error(exchange, 401, 40102, "no valid ELVAVO-SSO token for " + jid);
            return;
        }
        String query = exchange.getRequestURI().getQuery();
        if (set) {
            Matcher m = Pattern.compile("(?:^|&)pref\\.elvavoMeEnabled=(true|false)").matcher(query == null ? "" : query);
            if (!m.find()) {
                SignupHttpServer.error(exchange, 400, 40004, "pref.elvavoMeEnabled=true|false expected");
                return;
            }
            elvavoMe.put(token.bareJid, m.group(1));
        }
        ObjectNode answer = SignupHttpServer.JSON.createObjectNode();
        answer.put("elvavoMeEnabled", elvavoMe.getOrDefault(token.bareJid, "true"));
        SignupHttpServer.send(exchange, 200, answer);
    }

    private static class Part {
        String contentType = "application/octet-stream";
        byte[] data;
    }

    /** The part named "file". The SDK writes one CRLF after the file bytes and another before the closing boundary. */
    private static Part filePart(byte[] body, String boundary) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0) return null;
            int next = indexOf(body, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
            if (next < 0) return null;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.contains("name=\"file\"")) {
                Part part = new Part();
                Matcher type = Pattern.compile("(?i)Content-Type:\\s*(\\S+)").matcher(headers);
                if (type.find()) part.contentType = type.group(1);
                int end = next;
                boolean last = indexOf(body, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1), headersEnd) == next;
                if (last && end - 2 >= headersEnd + 4 && body[end - 2] == '\r' && body[end - 1] == '\n') end -= 2;
                part.data = new byte[end - (headersEnd + 4)];
                System.arraycopy(body, headersEnd + 4, part.data, 0, part.data.length);
                return part;
            }
            start = next + 2;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (data[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }

    /** A JPEG at most THUMBNAIL_SIZE on its longer side, or null when the data is not an image ImageIO reads. */
    static byte[] thumbnail(byte[] data) {
        try {
            BufferedImage image = ImageIO.read(new ByteArrayInputStream(data));
            if (image == null) return null;
            double scale = Math.min(1.0, (double) THUMBNAIL_SIZE / Math.max(image.getWidth(), image.getHeight()));
            int w = Math.max(1, (int) (image.getWidth() * scale));
            int h = Math.max(1, (int) (image.getHeight() * scale));
            BufferedImage small = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = small.createGraphics();
            g.drawImage(image, 0, 0, w, h, null);
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(small, "jpg", out);
            return out.toByteArray();
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
