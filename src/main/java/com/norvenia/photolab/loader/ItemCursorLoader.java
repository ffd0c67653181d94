/*
 * Cursor loader that fetches the visible recent items through the DAO held by the base class,
 * which also handles observers, delivery and closing.
 */
package com.norvenia.photolab.loader;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.RecentDao;

public class ItemCursorLoader extends AbstractCursorLoader {

  public ItemCursorLoader(Context context, RecentDao query) {
    super(context, query);
  }

  public Cursor queryItems(RecentDao query) {
    return ((RecentDao) this.query).queryVisible();
  }

  @Override
  public Cursor queryCursor(Object o) {
    return queryItems((RecentDao) o);
  }
}
