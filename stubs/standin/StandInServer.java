/*
 * Stand-in for the servers the app talks to: not the real services, one small HTTP program on
 * the JDK's com.sun.net.httpserver for tests and the start. Each service is a handler of its own
 * in this package; the app reaches them through its URL settings (System properties).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

public class StandInServer {
    public final HttpServer server;
    /** Input placed here by hand or by tests: uploads, social albums (folders of images), feeds. */
    public final File dataDir;

    public StandInServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // Each service registers its own paths here.
        OpeService.register(this);
        UploadService.register(this);
        VkService.register(this);
        FeedService.register(this);
        GraphService.register(this);
        InstagramService.register(this);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        if (type != null) {
            exchange.getResponseHeaders().set("Content-Type", type);
        }
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length);
        if (body != null) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    /** Starts it by hand: {@code StandInServer [port] [data folder]}. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "standin-data");
        StandInServer s = new StandInServer(port, data);
        System.out.println("stand-in services at " + s.baseUrl() + ", data in " + data.getAbsolutePath());
    }
}
