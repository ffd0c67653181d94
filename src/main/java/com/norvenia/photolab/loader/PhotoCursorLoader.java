/*
 * Cursor loader that fetches template groups from the DAO held by the base class, leaving observer
 * registration, delivery and closing to the base.
 */
package com.norvenia.photolab.loader;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.TemplateDao;

public class PhotoCursorLoader extends AbstractCursorLoader {

  public PhotoCursorLoader(Context context, TemplateDao query) {
    super(context, query);
  }

  public Cursor queryCursorFrom(TemplateDao query) {
    return query.queryGroups();
  }

  @Override
  public Cursor queryCursor(Object o) {
    return queryCursorFrom((TemplateDao) o);
  }
}
