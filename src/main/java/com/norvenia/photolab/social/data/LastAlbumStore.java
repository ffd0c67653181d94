/*
 * Saves and restores the album last picked on each network, under keys prefixed by the SocialType
 * constant name, for example INSTAGRAM_id and INSTAGRAM_count.
 */
package com.norvenia.photolab.social.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.norvenia.photolab.social.SocialType;

/**
 * Keeps one Macros per network in shared preferences, so the last album reopens next time.
 */
public class LastAlbumStore {

    private static final String PREFS = "social_last_album";

    private LastAlbumStore() {
    }

    public static void saveMacros(Context context, Macros macros) {
        // The Macros must hold an album; a null album throws here.
        Album album = macros.getAlbum();
        String prefix = macros.getType().name();
        // apply writes in the background, and a null id, name or thumbnail removes that key, as
        // putString with null does.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(prefix + "_id", album.getId())
                .putString(prefix + "_name", album.getName())
                .putInt(prefix + "_count", album.getCount())
                .putString(prefix + "_thumbnail", album.getThumbnail())
                .apply();
    }

    /**
     * Null when nothing was saved for this network.
     */
    public static Macros loadMacros(Context context, SocialType type) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prefix = type.name();
        String id = prefs.getString(prefix + "_id", null);
        // A missing id alone marks nothing saved, so an album saved with a null id loads as null.
        if (id == null) {
            return null;
        }
        Macros macros = new Macros(type);
        macros.setAlbum(new Album(id, prefs.getString(prefix + "_name", null),
                prefs.getInt(prefix + "_count", 0), prefs.getString(prefix + "_thumbnail", null)));
        return macros;
    }
}
