package com.actionbarsherlock.widget;

import java.lang.reflect.Field;
import java.util.Map;

/**
 * The app's own share helpers, kept in ActionBarSherlock's package next to the share pieces they
 * serve (ActivityChooserModel is package-private there).
 */
public final class ShareHelper {
    private ShareHelper() {
    }

    /** True for Instagram's and Pinterest's packages, which take the image itself as a stream. */
    public static boolean isInstOrPinterest(String packageName) {
        return "com.instagram.android".equals(packageName) || "com.pinterest".equals(packageName);
    }

    /**
     * Drops the share-history models that ActivityChooserModel keeps for ShareActionProvider, one
     * per history file, each holding the activity it was made for. The served class keeps them in
     * a private registry with no way to remove them, so the registry is cleared under its own lock.
     */
    public static void clear() {
        try {
            Field lock = ActivityChooserModel.class.getDeclaredField("sRegistryLock");
            Field registry = ActivityChooserModel.class.getDeclaredField("sDataModelRegistry");
            lock.setAccessible(true);
            registry.setAccessible(true);
            synchronized (lock.get(null)) {
                ((Map<?, ?>) registry.get(null)).clear();
            }
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
