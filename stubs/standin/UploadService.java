/*
 * Stand-in for the photo upload server, part of the stand-in program: not the real service.
 * POST /upload takes a multipart/form-data body, keeps the part named "image" as a file under
 * dataDir/uploads and answers 200 with a plain-text URL on this server where GET serves it back.
 * It refuses a request without that part, an empty part or one that is no JPEG, PNG or GIF (400),
 * and answers 500 when the file cannot be stored. GET /samples/N.jpg serves the app's bundled sample
 * N, read from the project's res/drawable-nodpi/sampleN.jpg (the folder the standin.samples setting
 * names), for the sample buttons' fixed URLs, which reach it as proxy requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.UUID;

public class UploadService {
    static final String PATH = "/upload";

    private final StandInServer server;
    private final File dir;

    private UploadService(StandInServer server) {
        this.server = server;
        this.dir = new File(server.dataDir, "uploads");
    }

    static void register(StandInServer s) {
        UploadService service = new UploadService(s);
        s.server.createContext(PATH, service::handle);
        s.server.createContext("/samples/", UploadService::sample);
    }

    private static void sample(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/samples/".length());
        File file = new File(System.getProperty("standin.samples", "src/main/res/drawable-nodpi"), "sample" + name);
        if (!name.matches("\\d+\\.jpg") || !file.isFile()) {
            StandInServer.reply(exchange, 404, null, null);
            return;
        }
        StandInServer.reply(exchange, 200, "image/jpeg", Files.readAllBytes(file.toPath()));
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            if ("POST".equals(method)) {
                upload(exchange);
            } else if ("GET".equals(method)) {
                serve(exchange);
            } else {
                StandInServer.reply(exchange, 405, null, null);
            }
        } catch (RuntimeException e) {
            StandInServer.reply(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = StandInServer.readAll(exchange.getRequestBody());
        byte[] image = type == null ? null : imagePart(body, boundary(type));
        String ext = image == null ? null : imageType(image);
        if (ext == null) {
            StandInServer.reply(exchange, 400, "text/plain", "no image".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = UUID.randomUUID() + "." + ext;
        try {
            dir.mkdirs();
            Files.write(new File(dir, name).toPath(), image);
        } catch (IOException e) {
            StandInServer.reply(exchange, 500, "text/plain", "could not store".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String url = server.baseUrl() + PATH + "/" + name;
        StandInServer.reply(exchange, 200, "text/plain", url.getBytes(StandardCharsets.UTF_8));
    }

    private void serve(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(PATH.length());
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        File file = new File(dir, name);
        if (name.isEmpty() || name.contains("/") || name.startsWith(".") || !file.isFile()) {
            StandInServer.reply(exchange, 404, null, null);
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        StandInServer.reply(exchange, 200, "image/" + ("jpg".equals(imageType(data)) ? "jpeg" : imageType(data)), data);
    }

    private static String boundary(String contentType) {
        for (String param : contentType.split(";")) {
            param = param.trim();
            if (param.startsWith("boundary=")) {
                String b = param.substring("boundary=".length());
                if (b.length() > 1 && b.startsWith("\"") && b.endsWith("\"")) {
                    b = b.substring(1, b.length() - 1);
                }
                return b;
            }
        }
        return null;
    }

    /** The content of the form part named "image", or null. */
    private static byte[] imagePart(byte[] body, String boundary) {
        if (boundary == null) {
            return null;
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] headerEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            int headersEnd = indexOf(body, headerEnd, headersStart);
            if (next < 0 || headersEnd < 0 || headersEnd > next) {
                return null;
            }
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.ISO_8859_1);
            if (headers.toLowerCase().matches("(?s).*content-disposition:[^\r\n]*\\bname=\"image\".*")) {
                // The part's content ends with the CRLF before the next delimiter.
                return Arrays.copyOfRange(body, headersEnd + headerEnd.length, Math.max(headersEnd + headerEnd.length, next - 2));
            }
            start = next;
        }
        return null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** "jpg", "png" or "gif" by the file's signature, else null. */
    private static String imageType(byte[] data) {
        if (data.length > 3 && (data[0] & 0xff) == 0xff && (data[1] & 0xff) == 0xd8 && (data[2] & 0xff) == 0xff) {
            return "jpg";
        }
        if (data.length > 8 && (data[0] & 0xff) == 0x89 && data[1] == 'P' && data[2] == 'N' && data[3] == 'G') {
            return "png";
        }
        if (data.length > 6 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8') {
            return "gif";
        }
        return null;
    }
}
