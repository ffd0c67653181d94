/*
 * Opens the file at a path as a new FileInputStream on each call; a missing file surfaces as
 * FileNotFoundException.
 */
package com.norvenia.photolab.utils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

final class FileStreamSource implements StreamSource{

    final String path;

    FileStreamSource(String path) {
        this.path = path;
    }

    @Override
    public InputStream openStream() throws FileNotFoundException {
        return new FileInputStream(path);
    }
}
