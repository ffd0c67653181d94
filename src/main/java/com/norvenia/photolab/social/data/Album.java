package com.norvenia.photolab.social.data;

/**
 * An album of a social source: its id in that source, name, photo count and the URL (or, until
 * resolved, the id) of its cover.
 */
public class Album {

    protected String id;

    protected String name;

    protected int count;

    protected String thumbnail;

    protected Album() {
    }

    public Album(String id, String name, int count, String thumbnail) {
        this.id = id;
        this.name = name;
        this.count = count;
        this.thumbnail = thumbnail;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getCount() {
        return count;
    }

    public String getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(String thumbnail) {
        this.thumbnail = thumbnail;
    }
}
