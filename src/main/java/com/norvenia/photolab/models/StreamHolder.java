/*
 * Mutable holder pairing an InputStream with a length, both filled in by callers.
 */
package com.norvenia.photolab.models;

import java.io.InputStream;

public class StreamHolder {
    public InputStream stream;
    public long length;
}
