package com.norvenia.photolab.social.data;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of items from a social source. The next-page slot holds whatever the source needs to
 * load the following page; it is empty when there are no more pages.
 */
public class ListResult<T> {

    private ArrayList<T> items;

    private ObjectHolder next;

    public ArrayList<T> getItems() {
        return items;
    }

    public void setItems(List<T> items) {
        this.items = items == null ? null : new ArrayList<T>(items);
    }

    public void setNextPage(Object next) {
        this.next = next == null ? null : new ObjectHolder(next);
    }

    /**
     * The next-page slot, or null when no further page exists.
     */
    public ObjectHolder getNextPage() {
        return next;
    }
}
