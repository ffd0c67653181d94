package com.norvenia.photolab.social.data;

/**
 * Wraps an opaque value a source hands back to itself, such as the place where the next page
 * starts.
 */
public class ObjectHolder {

    private final Object value;

    public ObjectHolder(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }
}
