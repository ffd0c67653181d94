/*
 * Opens a named asset from an AssetManager as a new InputStream on each openStream call; the
 * caller owns the stream and must close it.
 */
package com.norvenia.photolab.utils;

import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

final class AssetStreamSource implements StreamSource {

    final AssetManager assets;
    final String assetName;

    AssetStreamSource(AssetManager assets, String assetName) {
        this.assets = assets;
        this.assetName = assetName;
    }

    @Override
    public InputStream openStream() throws IOException {
        return assets.open(assetName);
    }
}
