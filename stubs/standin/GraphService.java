/*
 * Part of the stand-in program: a stand-in for Facebook's Graph API as the Facebook SDK 3.x calls
 * it, not the real service. The SDK only speaks to https://graph.<domain>, so this part serves
 * HTTPS on a loopback port of its own, with the key of the JVM's default SSL context
 * (javax.net.ssl.keyStore, a certificate for graph.facebook.test); a client reaches it with
 * Settings.setFacebookDomain(domain(server)) while graph.facebook.test resolves to loopback (the
 * tests do both through surefire's jdk.net.hosts.file and javax.net.ssl.trustStore).
 * Its input is the folder facebook/ under the data folder: facebook/<Full Name>/ is an account,
 * each folder in it an album of image files; a photo whose name starts with "cover" is its album's
 * cover_photo. GET <app id>/accounts/test-users gives every account a fresh access token. It
 * answers me, me/albums, <album>/photos and <id>, pages lists with "paging":{"next":...}, runs
 * batches (a POST to the root with a "batch" field) and answers errors in Graph's {"error":{...}}
 * form.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;
import javax.net.ssl.SSLContext;

public class GraphService {

    /** The host the certificate names; the SDK's Graph URL is https://graph.<domain>. */
    static final String HOST = "graph.facebook.test";

    /** Page size when a request gives no limit, as the Graph API's. */
    static final int DEFAULT_LIMIT = 25;

    private static final Map<StandInServer, HttpsServer> SERVERS = new ConcurrentHashMap<>();

    private final File root;

    private final SecureRandom random = new SecureRandom();

    /** Issued tokens and the account folder each one signs in. */
    private final Map<String, File> tokens = new ConcurrentHashMap<>();

    private GraphService(File root) {
        this.root = root;
    }

    static void register(StandInServer s) throws IOException {
        GraphService service = new GraphService(new File(s.dataDir, "facebook"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        try {
            https.setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        https.createContext("/", service::handle);
        https.start();
        SERVERS.put(s, https);
    }

    /** The domain to give Settings.setFacebookDomain: graph.<domain> is this stand-in. */
    public static String domain(StandInServer s) {
        return HOST.substring("graph.".length()) + ":" + SERVERS.get(s).getAddress().getPort();
    }

    /** A status and a JSON body. */
    private static final class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String rawPath = exchange.getRequestURI().getRawPath();
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host");
        if (rawPath.startsWith("/files/")) {
            FolderMedia.serveFile(exchange, root, rawPath.substring("/files/".length()));
            return;
        }
        Map<String, String> params = params(exchange);
        String path = graphPath(rawPath);
        Answer answer;
        if (path.isEmpty() && params.containsKey("batch")) {
            answer = batch(base, params);
        } else {
            answer = api(base, exchange.getRequestMethod(), path, params);
        }
        StandInServer.reply(exchange, answer.status, "application/json; charset=UTF-8",
                answer.body.getBytes(StandardCharsets.UTF_8));
    }

    /** The path without its leading slash and API version ("v2.2/"). */
    private static String graphPath(String rawPath) {
        String path = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
        return path.replaceFirst("^v\\d+\\.\\d+(/|$)", "");
    }

    private Answer batch(String base, Map<String, String> params) {
        Object entries;
        try {
            entries = new Json(params.get("batch")).value();
        } catch (RuntimeException e) {
            return error(400, 100, "(#100) The batch parameter must be a JSON array", "OAuthException");
        }
        if (!(entries instanceof List)) {
            return error(400, 100, "(#100) The batch parameter must be a JSON array", "OAuthException");
        }
        StringBuilder out = new StringBuilder("[");
        String sep = "";
        for (Object entry : (List<?>) entries) {
            Map<?, ?> e = entry instanceof Map ? (Map<?, ?>) entry : Map.of();
            String method = e.get("method") instanceof String ? (String) e.get("method") : "GET";
            String url = e.get("relative_url") instanceof String ? (String) e.get("relative_url") : "";
            int q = url.indexOf('?');
            Map<String, String> entryParams = new LinkedHashMap<>();
            if (params.containsKey("access_token")) {
                entryParams.put("access_token", params.get("access_token"));
            }
            parseForm(q < 0 ? null : url.substring(q + 1), entryParams);
            if (e.get("body") instanceof String) {
                parseForm((String) e.get("body"), entryParams);
            }
            Answer a = api(base, method, graphPath("/" + (q < 0 ? url : url.substring(0, q))), entryParams);
            out.append(sep).append("{\"code\":").append(a.status)
                    .append(",\"headers\":[{\"name\":\"Content-Type\",\"value\":\"text/javascript; charset=UTF-8\"}]")
                    .append(",\"body\":").append(FolderMedia.json(a.body)).append('}');
            sep = ",";
        }
        return new Answer(200, out.append(']').toString());
    }

    private Answer api(String base, String method, String path, Map<String, String> params) {
        String[] parts = path.split("/");
        if (parts.length == 3 && parts[1].equals("accounts") && parts[2].equals("test-users")) {
            return testUsers();
        }
        String token = params.get("access_token");
        File account = token == null ? null : tokens.get(token);
        if (account == null || !account.isDirectory()) {
            return error(400, 190, "Invalid OAuth access token.", "OAuthException");
        }
        if (!method.equalsIgnoreCase("GET")) {
            return error(400, 100, "(#100) This stand-in serves reads only", "OAuthException");
        }
        File node = parts[0].equals("me") ? account : find(account, parts[0]);
        if (path.isEmpty() || node == null || parts.length > 2) {
            return error(400, 100, "Unsupported get request. Object with ID '" + parts[0]
                    + "' does not exist, cannot be loaded due to missing permissions, or does not support this operation.",
                    "GraphMethodException");
        }
        String files = base + "/files";
        List<String> fields = params.containsKey("fields") ? Arrays.asList(params.get("fields").split(",")) : null;
        if (parts.length == 1) {
            return new Answer(200, object(files, account, node, fields));
        }
        List<File> items;
        if (parts[1].equals("albums") && node == account) {
            items = FolderMedia.folders(account);
        } else if (parts[1].equals("photos") && node.getParentFile().equals(account) && node.isDirectory()) {
            items = FolderMedia.images(node);
        } else {
            return error(400, 2500, "Unknown path components: /" + parts[1], "OAuthException");
        }
        int offset;
        int limit;
        try {
            offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
            limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : DEFAULT_LIMIT;
        } catch (NumberFormatException e) {
            return error(400, 100, "(#100) offset and limit must be numbers", "OAuthException");
        }
        StringBuilder out = new StringBuilder("{\"data\":[");
        String sep = "";
        for (File item : FolderMedia.page(items, offset, limit)) {
            out.append(sep).append(object(files, account, item, fields));
            sep = ",";
        }
        out.append(']');
        if (offset + limit < items.size()) {
            Map<String, String> next = new LinkedHashMap<>(params);
            next.put("offset", String.valueOf(offset + limit));
            next.put("limit", String.valueOf(limit));
            out.append(",\"paging\":{\"next\":").append(FolderMedia.json(base + "/v2.2/" + path + "?" + form(next))).append('}');
        }
        return new Answer(200, out.append('}').toString());
    }

    private Answer testUsers() {
        StringBuilder out = new StringBuilder("{\"data\":[");
        String sep = "";
        for (File account : FolderMedia.folders(root)) {
            String token = new BigInteger(130, random).toString(32);
            tokens.put(token, account);
            out.append(sep).append("{\"id\":").append(FolderMedia.json(String.valueOf(FolderMedia.id(root, account))))
                    .append(",\"access_token\":").append(FolderMedia.json(token)).append('}');
            sep = ",";
        }
        return new Answer(200, out.append("]}").toString());
    }

    /** The album or photo of the account with this id, or null. */
    private File find(File account, String id) {
        long n;
        try {
            n = Long.parseLong(id);
        } catch (NumberFormatException e) {
            return null;
        }
        if (FolderMedia.id(root, account) == n) {
            return account;
        }
        for (File album : FolderMedia.folders(account)) {
            if (FolderMedia.id(root, album) == n) {
                return album;
            }
            File photo = FolderMedia.byId(root, FolderMedia.images(album), n);
            if (photo != null) {
                return photo;
            }
        }
        return null;
    }

    /** The user, album or photo as a Graph object, with only the fields asked for (and the id). */
    private String object(String files, File account, File node, List<String> fields) {
        Map<String, String> values = new LinkedHashMap<>();
        values.put("id", FolderMedia.json(String.valueOf(FolderMedia.id(root, node))));
        try {
            if (node.equals(account)) {
                values.put("name", FolderMedia.json(node.getName()));
            } else if (node.isDirectory()) {
                List<File> photos = FolderMedia.images(node);
                values.put("name", FolderMedia.json(node.getName()));
                values.put("count", String.valueOf(photos.size()));
                for (File photo : photos) {
                    if (photo.getName().startsWith("cover")) {
                        values.put("cover_photo", FolderMedia.json(String.valueOf(FolderMedia.id(root, photo))));
                        break;
                    }
                }
            } else {
                String url = FolderMedia.json(FolderMedia.fileUrl(files, root, node));
                int[] size = size(node);
                values.put("name", FolderMedia.json(FolderMedia.title(node)));
                values.put("picture", url);
                values.put("source", url);
                values.put("width", String.valueOf(size[0]));
                values.put("height", String.valueOf(size[1]));
                values.put("images", "[{\"width\":" + size[0] + ",\"height\":" + size[1] + ",\"source\":" + url + "}]");
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        StringBuilder out = new StringBuilder("{");
        String sep = "";
        for (Map.Entry<String, String> e : values.entrySet()) {
            if (fields == null || e.getKey().equals("id") || fields.contains(e.getKey())) {
                out.append(sep).append(FolderMedia.json(e.getKey())).append(':').append(e.getValue());
                sep = ",";
            }
        }
        return out.append('}').toString();
    }

    /** Width and height of an image file, 0 x 0 when it cannot be read. */
    static int[] size(File image) throws IOException {
        try (ImageInputStream in = ImageIO.createImageInputStream(image)) {
            Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
            if (readers != null && readers.hasNext()) {
                ImageReader reader = readers.next();
                try {
                    reader.setInput(in);
                    return new int[]{reader.getWidth(0), reader.getHeight(0)};
                } finally {
                    reader.dispose();
                }
            }
        }
        return new int[]{0, 0};
    }

    private static Answer error(int status, int code, String message, String type) {
        return new Answer(status, "{\"error\":{\"message\":" + FolderMedia.json(message) + ",\"type\":"
                + FolderMedia.json(type) + ",\"code\":" + code + "}}");
    }

    /**
     * Query parameters, and for a POST its fields too: form-encoded (the SDK gzips those) or
     * multipart.
     */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> result = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), result);
        if (!"POST".equals(exchange.getRequestMethod())) {
            return result;
        }
        InputStream in = exchange.getRequestBody();
        if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new GZIPInputStream(new ByteArrayInputStream(StandInServer.readAll(in)));
        }
        String body = new String(StandInServer.readAll(in), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/form-data")) {
            String boundary = "--" + type.replaceFirst(".*boundary=", "");
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int blank = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (blank > 0 && name >= 0 && name < blank) {
                    String value = part.substring(blank + 4);
                    result.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
                }
            }
        } else {
            parseForm(body, result);
        }
        return result;
    }

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.put(java.net.URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
    }

    private static String form(Map<String, String> params) {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (out.length() > 0) {
                out.append('&');
            }
            out.append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
        }
        return out.toString();
    }

    /** A small JSON reader for the batch field: objects, arrays, strings, numbers, literals. */
    private static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s == null ? "" : s;
        }

        Object value() {
            skip();
            if (i >= s.length()) {
                throw new IllegalArgumentException("end of input");
            }
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    map.put(key, value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("} expected at " + i);
                }
                return map;
            } else if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    skip();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("] expected at " + i);
                }
                return list;
            } else if (c == '"') {
                return string();
            }
            int start = i;
            while (i < s.length() && ",]} \t\r\n".indexOf(s.charAt(i)) < 0) {
                i++;
            }
            String word = s.substring(start, i);
            if (word.equals("true") || word.equals("false")) {
                return Boolean.valueOf(word);
            } else if (word.equals("null")) {
                return null;
            }
            return Double.valueOf(word);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c == '\\') {
                    c = s.charAt(i++);
                    if (c == 'u') {
                        c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                        i += 4;
                    } else {
                        c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c;
                    }
                }
                b.append(c);
            }
            return b.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException(c + " expected at " + (i - 1));
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }
    }
}
