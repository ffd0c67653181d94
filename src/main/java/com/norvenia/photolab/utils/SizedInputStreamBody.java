package com.norvenia.photolab.utils;

import java.io.InputStream;

import org.apache.http.entity.mime.content.InputStreamBody;

public class SizedInputStreamBody extends InputStreamBody {

    private final long contentLength;

    /**
     * @param in       Input stream to be uploaded.
     * @param filename Uploaded file name.
     */
    public SizedInputStreamBody(final InputStream in, final long contentLength, final String mimeType, final String filename) {
        super(in, mimeType, filename);
        this.contentLength = contentLength;
    }

    @Override
    public long getContentLength() {
        return this.contentLength;
    }
}
