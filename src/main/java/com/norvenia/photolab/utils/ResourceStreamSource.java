/*
 * Opens a raw resource by id as a new InputStream on each call, getting Resources from the stored
 * Context each time. The caller closes the stream.
 */
package com.norvenia.photolab.utils;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;

final class ResourceStreamSource implements StreamSource {

    final Context context;
    final int resId;

    ResourceStreamSource(Context context, int resId) {
        this.context = context;
        this.resId = resId;
    }

    @Override
    public InputStream openStream() {
        Resources resources = context.getResources();
        return resources.openRawResource(resId);
    }
}
