package com.norvenia.photolab.utils;

import java.io.IOException;

/**
 * External storage is not mounted, so there is nowhere to write the photo.
 */
public class ExternalStorageAbsent extends IOException {
    public ExternalStorageAbsent() {
        super();
    }
}
