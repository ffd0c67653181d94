/*
 * Part of the stand-in program: a stand-in for Instagram's sign-in page and the API calls the app
 * makes (users/self, users/self/media/recent), not the real service. Its input is the folder
 * instagram/ under the data folder: instagram/<Full Name>/ is the account (an image file directly
 * in it is the profile picture) and the image files in its folders are its photos, newest first in
 * folder and name order. The authorize page signs in the first account and redirects with a token
 * in the fragment; the API answers as Instagram's did ({"meta":{"code":200},"data":...}, pages by
 * max_id with pagination.next_url), errors as {"meta":{"error_type":...,"error_message":...}}.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class InstagramService {

    /** Photos in a page when the request gives no count, as Instagram's. */
    static final int DEFAULT_COUNT = 20;

    private final File root;

    private final SecureRandom random = new SecureRandom();

    /** Issued tokens and the account folder each one signs in. */
    private final Map<String, File> tokens = new ConcurrentHashMap<>();

    private InstagramService(File root) {
        this.root = root;
    }

    static void register(StandInServer s) {
        InstagramService service = new InstagramService(new File(s.dataDir, "instagram"));
        s.server.createContext("/instagram", service::handle);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath().substring(exchange.getHttpContext().getPath().length());
        if (path.startsWith("/files/")) {
            FolderMedia.serveFile(exchange, root, path.substring("/files/".length()));
            return;
        }
        Map<String, String> params = FolderMedia.params(exchange);
        path = path.replaceAll("/+$", "");
        if (path.equals("/oauth/authorize")) {
            authorize(exchange, params);
            return;
        }
        String answer;
        int status = 400;
        String base = FolderMedia.base(exchange);
        File account = params.get("access_token") == null ? null : tokens.get(params.get("access_token"));
        if (account == null || !account.isDirectory()) {
            answer = error("OAuthAccessTokenException", "The access_token provided is invalid.");
        } else if (path.equals("/v1/users/self")) {
            answer = "{\"meta\":{\"code\":200},\"data\":" + user(base, account) + "}";
            status = 200;
        } else if (path.equals("/v1/users/self/media/recent")) {
            answer = media(base, account, params);
            status = answer.startsWith("{\"meta\":{\"code\":200}") ? 200 : 400;
        } else {
            answer = error("APINotFoundError", "this endpoint does not exist");
        }
        StandInServer.reply(exchange, status,
                "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private void authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        String redirect = params.get("redirect_uri");
        if (redirect == null || redirect.isEmpty() || params.get("client_id") == null
                || !"token".equals(params.get("response_type"))) {
            StandInServer.reply(exchange, 400, "application/json; charset=utf-8",
                    ("{\"code\":400,\"error_type\":\"OAuthException\",\"error_message\":"
                            + "\"client_id, redirect_uri and response_type=token are required\"}")
                            .getBytes(StandardCharsets.UTF_8));
            return;
        }
        // This stub shows no sign-in or consent page and at once signs in the first account
        // folder, unlike Instagram's authorize page, where the user logs in and approves the app
        // before the redirect.
        List<File> accounts = FolderMedia.folders(root);
        String location;
        if (accounts.isEmpty()) {
            location = redirect + "?error=access_denied&error_reason=user_denied&error_description=no+account";
        } else {
            String token = new BigInteger(130, random).toString(32);
            tokens.put(token, accounts.get(0));
            location = redirect + "#access_token=" + token;
        }
        exchange.getResponseHeaders().set("Location", location);
        StandInServer.reply(exchange, 302, null, null);
    }

    private String user(String base, File account) throws IOException {
        StringBuilder out = new StringBuilder("{\"id\":")
                .append(FolderMedia.json(String.valueOf(FolderMedia.id(root, account))))
                .append(",\"username\":").append(FolderMedia.json(account.getName().toLowerCase(Locale.ROOT).replace(" ", "")))
                .append(",\"full_name\":").append(FolderMedia.json(account.getName()));
        List<File> pictures = FolderMedia.images(account);
        if (!pictures.isEmpty()) {
            out.append(",\"profile_picture\":").append(FolderMedia.json(FolderMedia.fileUrl(base + "/files", root, pictures.get(0))));
        }
        // The counts here hold only media, while Instagram's users/self counts also gave follows
        // and followed_by.
        return out.append(",\"counts\":{\"media\":").append(photos(account).size()).append("}}").toString();
    }

    private String media(String base, File account, Map<String, String> params) throws IOException {
        List<File> all = photos(account);
        int count;
        try {
            count = params.containsKey("count") ? Integer.parseInt(params.get("count")) : DEFAULT_COUNT;
        } catch (NumberFormatException e) {
            return error("APIInvalidParametersError", "count must be a number");
        }
        int offset = 0;
        String maxId = params.get("max_id");
        if (maxId != null) {
            offset = -1;
            for (int i = 0; i < all.size(); i++) {
                if (mediaId(account, all.get(i)).equals(maxId)) {
                    offset = i + 1;
                }
            }
            if (offset < 0) {
                return error("APIInvalidParametersError", "Invalid max_id: " + maxId);
            }
        }
        List<File> page = FolderMedia.page(all, offset, count);
        StringBuilder out = new StringBuilder("{\"meta\":{\"code\":200},\"pagination\":{");
        if (!page.isEmpty() && offset + page.size() < all.size()) {
            String next = mediaId(account, page.get(page.size() - 1));
            out.append("\"next_max_id\":").append(FolderMedia.json(next)).append(",\"next_url\":")
                    .append(FolderMedia.json(base + "/v1/users/self/media/recent?access_token="
                            + URLEncoder.encode(params.get("access_token"), StandardCharsets.UTF_8)
                            + "&count=" + count + "&max_id=" + URLEncoder.encode(next, StandardCharsets.UTF_8)));
        }
        out.append("},\"data\":[");
        String sep = "";
        for (File photo : page) {
            String url = FolderMedia.json(FolderMedia.fileUrl(base + "/files", root, photo));
            int[] size = GraphService.size(photo);
            // Every rendition gets this same file and size, while Instagram's thumbnail,
            // low_resolution and standard_resolution were separately sized images.
            String image = "{\"url\":" + url + ",\"width\":" + size[0] + ",\"height\":" + size[1] + "}";
            // Each media object carries only id, type, caption and images here, without the user,
            // created_time, link and likes fields that Instagram's media objects had.
            out.append(sep).append("{\"id\":").append(FolderMedia.json(mediaId(account, photo)))
                    .append(",\"type\":\"image\",\"caption\":{\"text\":").append(FolderMedia.json(FolderMedia.title(photo)))
                    .append("},\"images\":{\"thumbnail\":").append(image).append(",\"low_resolution\":").append(image)
                    .append(",\"standard_resolution\":").append(image).append("}}");
            sep = ",";
        }
        return out.append("]}").toString();
    }

    /** The account's photos: the image files of its folders. */
    private static List<File> photos(File account) {
        List<File> result = new ArrayList<>();
        for (File folder : FolderMedia.folders(account)) {
            result.addAll(FolderMedia.images(folder));
        }
        return result;
    }

    /** A media id as Instagram's: the photo's id, "_", the owner's id. */
    private String mediaId(File account, File photo) {
        return FolderMedia.id(root, photo) + "_" + FolderMedia.id(root, account);
    }

    private static String error(String type, String message) {
        return "{\"meta\":{\"error_type\":" + FolderMedia.json(type) + ",\"code\":400,\"error_message\":"
                + FolderMedia.json(message) + "}}";
    }
}
