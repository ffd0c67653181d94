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
 * answers single GETs of me, me/albums, <album>/photos and <id> (the SDK sends each of the app's
 * requests so, its parameters in the query), pages lists with "paging":{"next":...} and answers
 * errors in Graph's {"error":{...}} form.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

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
        Map<String, String> params = new LinkedHashMap<>();
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        Answer answer = api(base, exchange.getRequestMethod(), graphPath(rawPath), params);
        StandInServer.reply(exchange, answer.status, "application/json; charset=UTF-8",
                answer.body.getBytes(StandardCharsets.UTF_8));
    }

    /** The path without its leading slash and API version ("v2.2/"). */
    private static String graphPath(String rawPath) {
        String path = rawPath.replaceAll("^/+", "").replaceAll("/+$", "");
        return path.replaceFirst("^v\\d+\\.\\d+(/|$)", "");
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

    private static void parseForm(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            into.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                    eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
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
}
