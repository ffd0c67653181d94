/*
 * Stand-in for the seasonal feed server (not the real service): GET /feed/{lang}/{country} answers
 * the feed JSON kept in the data folder as feed/{lang}/{country}.json, with Last-Modified (the
 * file's time) and Expires; 304 when If-Modified-Since is not older than the file, 204 when there
 * is no feed for that place.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

public class FeedService {
    /** How long a client may keep a feed before asking again. */
    static final long MAX_AGE_MILLIS = 6 * 60 * 60 * 1000L;

    static void register(StandInServer s) {
        File feeds = new File(s.dataDir, "feed");
        s.server.createContext("/feed/", exchange -> handle(exchange, feeds));
    }

    private static void handle(HttpExchange exchange, File feeds) throws IOException {
        if (!"GET".equals(exchange.getRequestMethod())) {
            StandInServer.reply(exchange, 405, null, null);
            return;
        }
        String[] parts = exchange.getRequestURI().getPath().substring("/feed/".length()).split("/");
        File feed = parts.length == 2 && !parts[0].isEmpty() && !parts[1].isEmpty()
                && !parts[0].startsWith(".") && !parts[1].startsWith(".")
                ? new File(new File(feeds, parts[0]), parts[1] + ".json") : null;
        if (feed == null || !feed.isFile()) {
            StandInServer.reply(exchange, 204, null, null);
            return;
        }
        // HTTP dates have whole seconds.
        long modified = feed.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", httpDate(modified));
        exchange.getResponseHeaders().set("Expires", httpDate(System.currentTimeMillis() + MAX_AGE_MILLIS));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null && parseHttpDate(since) >= modified) {
            StandInServer.reply(exchange, 304, null, null);
            return;
        }
        byte[] body;
        try (InputStream in = new FileInputStream(feed)) {
            body = StandInServer.readAll(in);
        }
        StandInServer.reply(exchange, 200, "application/json; charset=utf-8", body);
    }

    static String httpDate(long millis) {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.ofInstant(Instant.ofEpochMilli(millis), ZoneOffset.UTC));
    }

    private static long parseHttpDate(String date) {
        try {
            return ZonedDateTime.parse(date, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return Long.MIN_VALUE;
        }
    }
}
