/*
 * Loads the fonts listed in asset_fonts once into a shared array, with Typeface.DEFAULT inserted
 * at the index given by last_ru_font, and hands them out by index. Any failure, whether loading
 * one font or using an out-of-range index, falls back to the default typeface.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Typeface;

import com.norvenia.ghongay.R;

public class FontLoader {

    public static final String TAG = FontLoader.class.getSimpleName();

    private static volatile Typeface[] cachedTypefaces = null;

    public static Typeface getTypeface(Context context, int type) {
        try {
            // Any Throwable, including an index outside the array, yields Typeface.DEFAULT.
            return loadTypefaces(context)[type];
        } catch (Throwable throwable) {
            return Typeface.DEFAULT;
        }
    }

    public static int[] getFontIndices(Context context) {
        Typeface[] typefaces = loadTypefaces(context);

        int size = typefaces.length;
        int[] indices = new int[size];

        for (int i = 0; i < size; i++) {
            indices[i] = i;
        }

        return indices;
    }

    public static int getLastRuFontIndex(Context context) {
        int index = context.getResources().getInteger(R.integer.last_ru_font);
        if (index < 0) {
            index = 0;
        } else {
            int max = getFontIndices(context).length;
            // The limit is the array length, which is one more than the number of font names.
            if (index > max) {
                index = max;
            }
        }
        return index;
    }

    private static synchronized Typeface[] loadTypefaces(Context context) {
        Typeface[] tmp = cachedTypefaces;
        if (tmp == null) {
            synchronized (FontLoader.class) {
                tmp = cachedTypefaces;
                if (tmp == null) {
                    String[] fontNames = context.getApplicationContext().getResources().getStringArray(R.array.asset_fonts);
                    tmp = new Typeface[fontNames.length + 1];
                    // The array is published before it is filled because getLastRuFontIndex
                    // reaches back here through getFontIndices. The lock is reentrant, so that
                    // nested call returns this same array and uses its length as the clamp.
                    cachedTypefaces = tmp;

                    int ruEnd = getLastRuFontIndex(context);
                    AssetManager assetManager = context.getApplicationContext().getAssets();
                    int i = 0;
                    for (; i < ruEnd; i++) {
                        try {
                            tmp[i] = Typeface.createFromAsset(assetManager, fontNames[i]);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            tmp[i] = Typeface.DEFAULT;
                        }
                    }

                    // Example: four font names and last_ru_font 2 give slots 0-1 for names 0-1,
                    // slot 2 as the default, and slots 3-4 for names 2-3.
                    tmp[ruEnd] = Typeface.DEFAULT;

                    for (i = ruEnd + 1; i < tmp.length; i++) {
                        try {
                            tmp[i] = Typeface.createFromAsset(assetManager, fontNames[i - 1]);
                        } catch (Throwable throwable) {
                            throwable.printStackTrace();
                            tmp[i] = Typeface.DEFAULT;
                        }
                    }
                }
            }

        }
        return tmp;
    }
}
