package com.norvenia.photolab;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import standin.StandInServer;

/** Starts the stand-in services once per test JVM on a free loopback port and points the app's URL settings at them. */
public final class TestServers {
    private static StandInServer server;

    private TestServers() {
    }

    public static synchronized StandInServer start() throws IOException {
        if (server == null) {
            File data = Files.createTempDirectory("standin").toFile();
            server = new StandInServer(0, data);
            String base = server.baseUrl();
            // One line per service setting.
            System.setProperty("photolab.ope_url", base + "/ope/process");
            System.setProperty("photolab.upload_url", base + "/upload?o_resize=1");
            System.setProperty("photolab.vk_url", base + "/vk");
            System.setProperty("photolab.feed_url", base + "/feed");
            System.setProperty("photolab.instagram_url", base + "/instagram");
            // The sample buttons' fixed host goes through the stand-in as a proxy; loopback stays direct.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.server.getAddress().getPort()));
        }
        return server;
    }
}
