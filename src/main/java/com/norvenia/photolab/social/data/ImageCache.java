/*
 * Keeps downloaded images as files in the social_images folder under the app's cache directory,
 * one file per URL named by a hash of that URL. fetch downloads a missing file into a temporary
 * file and renames it into place, decode turns the file into a Bitmap, and both public loaders run
 * fetch then decode. isCached only checks that the file exists, not that it decodes.
 */
package com.norvenia.photolab.social.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A disk cache of remote images under the app's cache folder, one file per URL. Loading a URL that
 * is not cached downloads it first.
 */
public class ImageCache {

    private ImageCache() {
    }

    private static File getFile(Context context, Uri uri) {
        File dir = new File(context.getCacheDir(), "social_images");
        try {
            // The name is the SHA-1 of the URL text as lowercase hex, two digits per byte (a byte
            // of -1 becomes 255 after & 0xff and is written "ff"), so every name is 40 characters
            // long.
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(uri.toString().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : digest) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(dir, name.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            // SHA-1 and UTF-8 are required on every Java platform, so this is not expected to be
            // reached.
            throw new IllegalStateException(e);
        }
    }

    public static boolean isCached(Context context, Uri uri) {
        return getFile(context, uri).isFile();
    }

    /**
     * Downloads the image unless it is cached, and gives the cached file.
     */
    private static File fetch(Context context, Uri uri) throws IOException {
        File file = getFile(context, uri);
        if (file.isFile()) {
            return file;
        }
        file.getParentFile().mkdirs();
        // The body goes to a temporary file in the same folder and is renamed only after all of it
        // was written, so a failed or cut-off download never appears under the cached name.
        File tmp = File.createTempFile("download", null, file.getParentFile());
        HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
        try {
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            if (!tmp.renameTo(file)) {
                throw new IOException("Could not store " + uri);
            }
        } finally {
            connection.disconnect();
            // After a successful rename the temporary file no longer exists, so this only removes
            // what a failed download left behind.
            tmp.delete();
        }
        return file;
    }

    private static Bitmap decode(File file, Uri uri) throws IOException {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
        if (bitmap == null) {
            // Not an image: dropped so that the next try downloads it again.
            file.delete();
            throw new IOException("Not an image: " + uri);
        }
        return bitmap;
    }

    public static Bitmap downloadBitmap(Context context, Uri uri) throws IOException {
        return decode(fetch(context, uri), uri);
    }

    public static Bitmap loadBitmapFromUri(Context context, Uri uri) throws IOException {
        return downloadBitmap(context, uri);
    }
}
