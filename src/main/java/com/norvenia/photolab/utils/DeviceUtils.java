/*
 * Static device helpers: SDK-level checks, memory and screen metrics, cache file locations, and
 * small I/O and parsing utilities. Screen size and memory class are looked up once from system
 * services and kept in volatile fields, so later calls skip the system service lookup. The cache
 * size and high-end check build on those cached values.
 */
package com.norvenia.photolab.utils;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DeviceUtils {

    /**
     * Filled on the first getScreenSize call and only read after that, so it holds the display
     * size from that moment.
     */
    private static volatile Point screenSize = null;
    private static volatile Integer memoryClass = null;
    private static final Object lock = new Object();

    private DeviceUtils() {

    }

    public static boolean isHoneycomb() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    }

    public static boolean isHoneycombMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1;
    }

    public static boolean isHoneycombMr2() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2;
    }

    public static boolean isJellyBean() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
    }

    public static boolean isJellyBeanMr1() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1;
    }

    public static boolean isKitKat() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT;
    }

    /**
     * From KitKat the allocation size is used, which covers a reused buffer larger than the
     * current image. Older releases fall back to getByteCount or to rowBytes times height.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static int getBitmapByteCount(Bitmap bitmap) {
        return isKitKat() ?
                bitmap.getAllocationByteCount()
                : isHoneycombMr1() ?
                bitmap.getByteCount()
                :
                bitmap.getRowBytes() * bitmap.getHeight();
    }

    // Enough memory for the screen: a screen smaller than 1080x720, or a large memory class
    public static boolean isHighEndDevice(Context context) {
        int memoryClass = getMemoryClass(context);
        Point point = getScreenSize(context);
        // 777600 is 1080*720. Example: memory class 64 with a 1280x800 screen gives 1024000
        // pixels, which is not under the limit, and 64 < 96, so the result is false. Memory class
        // 128 passes on any screen.
        return memoryClass > 48 && (point.x * point.y < 777600 || memoryClass >= 96);
    }

    public static int getMemoryCacheSize(Context context, float percent) {
        // Both bounds are inclusive, and a value outside them throws instead of being clamped.
        if (percent < 0.05f || percent > 0.8f) {
            throw new IllegalArgumentException("setMemCacheSizePercent - percent must be between 0.05 and 0.8 (inclusive)");
        }
        // Memory class is in megabytes. For 0.25 and class 64: 0.25*64*1024*1024 = 16777216 bytes.
        return Math.round(percent * getMemoryClass(context) * 1024 * 1024);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static int getMaxScreenDimension(Context context) {
        Point point = getScreenSize(context);
        return Math.max(point.x, point.y);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    public static Point getScreenSize(Context context) {
        // Double-checked locking on lock; the volatile read lets later calls skip the lock.
        Point point = screenSize;
        if (point == null) {
            synchronized (lock) {
                point = screenSize;
                if (point == null) {
                    Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                    point = new Point();
                    // getSize exists from HONEYCOMB_MR2, so older releases read the deprecated
                    // width and height.
                    if (isHoneycombMr2()) {
                        display.getSize(point);
                    } else {
                        //noinspection deprecation
                        point.x = display.getWidth();
                        //noinspection deprecation
                        point.y = display.getHeight();
                    }
                    screenSize = point;
                }
            }
        }
        // A copy is returned so callers that change x or y cannot alter the cached size.
        return new Point(point);
    }

    private static int getMemoryClass(Context context) {
        Integer memoryClass = DeviceUtils.memoryClass;
        if(memoryClass == null) {
            // Locks on the class object, not on lock, which guards the screen size.
            synchronized (DeviceUtils.class) {
                memoryClass = DeviceUtils.memoryClass;
                if(memoryClass == null) {
                    ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                    memoryClass = activityManager.getMemoryClass();
                    DeviceUtils.memoryClass = memoryClass;
                }
            }
        }
        return memoryClass;
    }

    public static long getFreeMemory() {
        Runtime runtime = Runtime.getRuntime();
        if (runtime == null)
            throw new NullPointerException("Utils.getFreeMemory(): Runtime.getRuntime() return null!");

        // Heap still obtainable: the maximum heap minus what is in use (total minus free).
        return runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
    }

    public static int getImageSizeForMemory(Context context) {
        try {
            int memoryClass = getMemoryClass(context);
            // Example: class 32 gives 640, 48 gives 800, 128 gives 1200. If the lookup throws,
            // 1200 is returned.
            return memoryClass <= 32 ? 640 : memoryClass <= 64 ? 800 : 1200;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1200;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static boolean isExternalStorageAvailable() {
        // Non-removable storage counts as available even when it is not reported as mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())
                || !Environment.isExternalStorageRemovable();
    }

    public static Uri parseUri(String uri) {
        // A null or empty string yields null instead of an empty Uri.
        return TextUtils.isEmpty(uri) ? null : Uri.parse(uri);
    }

    public static File getCacheFile(Context context, String name) {
        // getExternalCacheDir can return null, so the internal cache dir is the fallback. The file
        // itself is not created here.
        File external = isExternalStorageAvailable() ? context.getExternalCacheDir() : null;
        String dir = external != null ? external.getAbsolutePath() : context.getCacheDir().getAbsolutePath();
        return new File(dir + File.separator + name);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static void noop() {
    }

    public static void copyStreamToFile(InputStream inputStream, File file)
            throws IOException {
        FileOutputStream fileOutputStream = new FileOutputStream(file);
        try {
            byte[] buf = new byte[10240];
            int length;
            // The loop stops when read returns 0 or -1.
            while ((length = inputStream.read(buf)) > 0) {
                fileOutputStream.write(buf, 0, length);
            }
        } finally {
            // The nested finally closes the output stream even if closing the input throws. Both
            // streams are closed whether the copy succeeds or fails.
            try {
                inputStream.close();
            } finally {
                fileOutputStream.close();
            }
        }

    }

    public static void assertTrue(boolean condition) {
        if (!condition) {
            throw new AssertionError();
        }
    }

    public static boolean isServiceRunning(Context context, Class<? extends Service> klass) {
        String name = klass.getName();
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager
                .getRunningServices(Integer.MAX_VALUE)) {
            if (name.equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmptyUri(Uri uri) {
        // Treats both null and Uri.EMPTY as no URI.
        return uri == null || Uri.EMPTY.equals(uri);
    }

    public static float[] parseFloats(String[] floats) {
        float[] ret = new float[floats.length];
        for (int i = 0; i < floats.length; i++) {
            // A malformed entry throws NumberFormatException, and no partial array is returned.
            ret[i] = Float.parseFloat(floats[i]);
        }
        return ret;
    }

}
