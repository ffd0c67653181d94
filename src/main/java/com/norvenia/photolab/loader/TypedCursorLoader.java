/*
 * Cursor loader whose query is chosen by an int fixed at construction, selecting one DAO template
 * query on each load.
 */
package com.norvenia.photolab.loader;

import android.content.Context;
import android.database.Cursor;

import com.norvenia.photolab.db.TemplateDao;

public class TypedCursorLoader extends AbstractCursorLoader {
  private final int type;

  public TypedCursorLoader(Context context, TemplateDao query, int type) {
    super(context, query);
    this.type = type;
  }

  public Cursor queryByType(TemplateDao query) {
    Cursor cursor;
    // 10001, 10002 and 10003 select popular, favorites and seasonal; any other value is passed to
    // queryByGroup as a group id.
    switch (type) {
      case 10001:
        cursor = query.queryPopular();
        break;
      case 10002:
        cursor = query.queryFavorites();
        break;
      case 10003:
        cursor = query.querySeasonal();
        break;
      default:
        cursor = query.queryByGroup(type);
    }
    return cursor;
  }


  @Override
  public Cursor queryCursor(Object o) {
    return queryByType((TemplateDao) o);
  }
}
