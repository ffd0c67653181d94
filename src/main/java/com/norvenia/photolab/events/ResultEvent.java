package com.norvenia.photolab.events;

import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;

public class ResultEvent extends TimedEvent {

    /**
     * What the result file holds. Bundles carry it as its ordinal under EXTRA.
     */
    public enum Kind {
        IMAGE,
        MOVIE;

        public static final String EXTRA = "result_kind";

        /**
         * The kind with this ordinal; null for -1 (no kind stored) or any other unknown value.
         */
        public static Kind parse(int ordinal) {
            for (Kind kind : values()) {
                if (kind.ordinal() == ordinal) {
                    return kind;
                }
            }
            return null;
        }
    }

    public final Uri uri;
    public final String path;
    public final ResultEvent.Kind kind;

    /**
     * Throws FileNotFoundException when the file does not exist. Only the path string is kept, not
     * the File.
     */
    public ResultEvent(double sessionId, ResultEvent.Kind kind, Uri uri, File file) throws FileNotFoundException {
        super(sessionId);
        this.kind = kind;
        this.uri = uri;
        if (!file.exists())
            throw new FileNotFoundException();
        this.path = file.getPath();
    }
}
