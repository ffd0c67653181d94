/*
 * Supplies a newly opened InputStream; callers read it and close it.
 */
package com.norvenia.photolab.utils;

import java.io.IOException;
import java.io.InputStream;

interface StreamSource {

    InputStream openStream() throws IOException;
}
