package com.norvenia.photolab.social.data;

/**
 * The result of a user info request: key is the user's name, label the avatar URL, and exception
 * what went wrong, if anything.
 */
public class LoadResult {

    private String key;

    private String label;

    private Exception exception;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Exception getException() {
        return exception;
    }

    public void setException(Exception exception) {
        this.exception = exception;
    }
}
