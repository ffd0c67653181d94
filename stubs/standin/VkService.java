/*
 * Part of the stand-in program: a stand-in for VK's sign-in page and the VK API methods the app
 * calls (photos.getAlbums, photos.get, users.get), not the real service. Its input is the folder
 * vk/ under the data folder: vk/<First Last>/ is the account (an image file directly in it is the
 * avatar), and each folder in it an album of image files. The authorize page signs in the first
 * account and redirects with a token; API calls answer as VK does, errors as {"error": {...}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class VkService {

    /** Seconds a token lives, as VK's expires_in. */
    static final long TOKEN_LIFETIME = 86400;

    private final File root;

    private final SecureRandom random = new SecureRandom();

    /** Issued tokens and the account folder each one signs in. */
    private final Map<String, File> tokens = new ConcurrentHashMap<>();

    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private VkService(File root) {
        this.root = root;
    }

    static void register(StandInServer s) {
        VkService service = new VkService(new File(s.dataDir, "vk"));
        s.server.createContext("/vk", service::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
        Map<String, String> params = FolderMedia.params(exchange);
        if (path.equals("/oauth/authorize")) {
            authorize(exchange, params);
        } else if (path.equals("/blank.html")) {
            StandInServer.reply(exchange, 200, "text/html", "<html><body></body></html>".getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/method/")) {
            String answer = method(FolderMedia.base(exchange), path.substring("/method/".length()), params);
            StandInServer.reply(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/files/")) {
            FolderMedia.serveFile(exchange, root, path.substring("/files/".length()));
        } else {
            StandInServer.reply(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || redirect.isEmpty() || params.get("client_id") == null) {
            StandInServer.reply(exchange, 400, "application/json",
                    "{\"error\":\"invalid_request\",\"error_description\":\"client_id and redirect_uri are required\"}"
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        List<File> accounts = FolderMedia.folders(root);
        String fragment;
        if (accounts.isEmpty()) {
            fragment = "error=invalid_request&error_description=no+account";
        } else {
            File account = accounts.get(0);
            String token = new BigInteger(130, random).toString(32);
            tokens.put(token, account);
            expiries.put(token, System.currentTimeMillis() + TOKEN_LIFETIME * 1000);
            fragment = "access_token=" + token + "&expires_in=" + TOKEN_LIFETIME + "&user_id=" + FolderMedia.id(root, account);
        }
        // The state parameter is never copied into the fragment, and any client_id value is
        // accepted, whereas VK returns state in the redirect and refuses an unknown application
        // id.
        exchange.getResponseHeaders().set("Location", redirect + "#" + fragment);
        StandInServer.reply(exchange, 302, null, null);
    }

    private String method(String base, String name, Map<String, String> params) throws IOException {
        String token = params.get("access_token");
        File account = token == null ? null : tokens.get(token);
        if (account == null || expiries.get(token) < System.currentTimeMillis() || !account.isDirectory()) {
            return error(5, "User authorization failed: invalid access_token.", name, params);
        }
        long uid = FolderMedia.id(root, account);
        String files = base + "/files";
        StringBuilder out = new StringBuilder("{\"response\":[");
        if (name.equals("photos.getAlbums")) {
            boolean covers = "1".equals(params.get("need_covers"));
            String sep = "";
            for (File album : FolderMedia.folders(account)) {
                List<File> photos = FolderMedia.images(album);
                out.append(sep).append("{\"aid\":").append(FolderMedia.id(root, album))
                        .append(",\"owner_id\":").append(uid)
                        .append(",\"title\":").append(FolderMedia.json(album.getName()))
                        .append(",\"size\":").append(photos.size());
                if (covers && !photos.isEmpty()) {
                    out.append(",\"thumb_src\":").append(FolderMedia.json(FolderMedia.fileUrl(files, root, photos.get(0))));
                }
                out.append('}');
                sep = ",";
            }
        } else if (name.equals("photos.get")) {
            long aid;
            int offset;
            int limit;
            try {
                aid = Long.parseLong(params.get("aid"));
                offset = params.containsKey("offset") ? Integer.parseInt(params.get("offset")) : 0;
                limit = params.containsKey("limit") ? Integer.parseInt(params.get("limit")) : 50;
            } catch (NumberFormatException e) {
                return error(100, "One of the parameters specified was missing or invalid: aid, offset, limit", name, params);
            }
            File album = FolderMedia.byId(root, FolderMedia.folders(account), aid);
            if (album == null) {
                return error(200, "Access denied: album not found", name, params);
            }
            String sep = "";
            for (File photo : FolderMedia.page(FolderMedia.images(album), offset, limit)) {
                String url = FolderMedia.json(FolderMedia.fileUrl(files, root, photo));
                out.append(sep).append("{\"pid\":").append(FolderMedia.id(root, photo))
                        .append(",\"aid\":").append(aid)
                        .append(",\"owner_id\":").append(uid)
                        .append(",\"src\":").append(url)
                        .append(",\"src_big\":").append(url)
                        .append(",\"text\":").append(FolderMedia.json(FolderMedia.title(photo)))
                        .append('}');
                sep = ",";
            }
        } else if (name.equals("users.get")) {
            // users.get ignores any user ids passed and always answers with the token's own
            // account, while VK returns the users named in that parameter.
            String[] names = account.getName().split(" ", 2);
            out.append("{\"uid\":").append(uid)
                    .append(",\"first_name\":").append(FolderMedia.json(names[0]))
                    .append(",\"last_name\":").append(FolderMedia.json(names.length > 1 ? names[1] : ""));
            List<File> avatars = FolderMedia.images(account);
            if (!avatars.isEmpty()) {
                String url = FolderMedia.json(FolderMedia.fileUrl(files, root, avatars.get(0)));
                out.append(",\"photo\":").append(url).append(",\"photo_big\":").append(url);
            }
            out.append('}');
        } else {
            return error(3, "Unknown method passed", name, params);
        }
        return out.append("]}").toString();
    }

    private static String error(int code, String message, String method, Map<String, String> params) {
        StringBuilder out = new StringBuilder("{\"error\":{\"error_code\":").append(code)
                .append(",\"error_msg\":").append(FolderMedia.json(message))
                .append(",\"request_params\":[{\"key\":\"method\",\"value\":").append(FolderMedia.json(method)).append('}');
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!e.getKey().equals("access_token")) {
                out.append(",{\"key\":").append(FolderMedia.json(e.getKey()))
                        .append(",\"value\":").append(FolderMedia.json(e.getValue())).append('}');
            }
        }
        return out.append("]}}").toString();
    }
}
