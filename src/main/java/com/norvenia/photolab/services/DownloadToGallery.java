package com.norvenia.photolab.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;

import com.norvenia.ghongay.R;
import com.norvenia.photolab.utils.ArrayUtils;
import com.norvenia.photolab.utils.BitmapUtils;
import com.norvenia.photolab.utils.DeviceUtils;
import com.norvenia.photolab.utils.ExternalStorageAbsent;
import com.norvenia.photolab.utils.MediaScanner;
import com.norvenia.photolab.utils.ScanCompletedListener;
import com.norvenia.photolab.utils.TextSticker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Saves a shown result into the device's pictures, in a folder named after the app: the local
 * result ("file_path") or, when that file is gone, the result at the intent's data. With stickers
 * (TextSticker.NAME) the image is decoded, the stickers are drawn in and it is written as a JPEG;
 * without them the file is copied as it is, so an animated result stays animated. The new file is
 * then scanned so the gallery lists it. A failure shows through ReportErrorRunnable's toast.
 */
public class DownloadToGallery extends Service {
    public static final String TAG = DownloadToGallery.class.getSimpleName();

    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** Opens a result by its Uri: http(s) from its server, anything else through the resolver. */
    static InputStream openResult(Context context, Uri uri) throws IOException {
        if (uri == null) {
            throw new FileNotFoundException("no result");
        }
        String scheme = uri.getScheme();
        if ("http".equals(scheme) || "https".equals(scheme)) {
            return new URL(uri.toString()).openStream();
        }
        return context.getContentResolver().openInputStream(uri);
    }

    /** The extension of a file name or path, with its dot; ".jpg" when it has none. */
    static String extensionOf(String name) {
        int dot = name == null ? -1 : name.lastIndexOf('.');
        if (dot < 0 || dot < name.lastIndexOf('/')) {
            return ".jpg";
        }
        return name.substring(dot);
    }

    /**
     * Writes the result to file: a plain copy without stickers, else the decoded image with the
     * stickers drawn in, as a JPEG. The input is closed either way.
     */
    static void writeWithStickers(Context context, InputStream in, TextSticker[] stickers, File file)
            throws IOException {
        if (stickers == null || stickers.length <= 0) {
            DeviceUtils.copyStreamToFile(in, file);
            return;
        }

        Bitmap bitmap;
        try {
            bitmap = BitmapUtils.decodeMutable(in);
        } finally {
            in.close();
        }
        if (bitmap == null) {
            throw new BitmapUtils.InvalidImageException();
        }
        try {
            TextSticker.drawStickers(context, bitmap, stickers);
            OutputStream out = new FileOutputStream(file);
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            } finally {
                out.close();
            }
        } finally {
            bitmap.recycle();
        }
    }

    static TextSticker[] getStickers(Intent intent) {
        Parcelable[] parcels = intent.getParcelableArrayExtra(TextSticker.NAME);
        return parcels == null ? null : ArrayUtils.copyOf(parcels, parcels.length, TextSticker[].class);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        intent.setExtrasClassLoader(getClassLoader());
        executor.execute(new Runnable() {
            @Override
            public void run() {
                save(intent, startId);
            }
        });
        return START_NOT_STICKY;
    }

    /** Runs on the worker; the service stops once the file is scanned or the save failed. */
    final void save(Intent intent, final int startId) {
        try {
            File file = writeToPictures(intent);
            new MediaScanner(this, file.getPath(), new ScanCompletedListener() {
                @Override
                public void onFileScanned(String path, Uri uri) {
                    stopSelf(startId);
                }
            });
        } catch (Exception e) {
            handler.post(new ReportErrorRunnable(this, e));
            stopSelf(startId);
        }
    }

    private File writeToPictures(Intent intent) throws IOException {
        if (!DeviceUtils.isExternalStorageAvailable()) {
            throw new ExternalStorageAbsent();
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                getString(R.string.app_name));
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException(dir.getPath());
        }

        String filePath = intent.getStringExtra("file_path");
        TextSticker[] stickers = getStickers(intent);
        boolean local = filePath != null && new File(filePath).isFile();
        String source = local ? filePath : (intent.getData() == null ? null : intent.getData().getPath());
        String extension = (stickers == null || stickers.length <= 0) ? extensionOf(source) : ".jpg";
        File file = new File(dir, "photolab_" + System.currentTimeMillis() + extension);

        InputStream in = local ? new FileInputStream(filePath) : openResult(this, intent.getData());
        writeWithStickers(this, in, stickers, file);
        return file;
    }

    @Override
    public void onDestroy() {
        executor.shutdown();
        super.onDestroy();
    }
}
