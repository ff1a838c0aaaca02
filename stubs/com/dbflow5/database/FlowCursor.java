// Stand-in for DBFlow 5's FlowCursor, written for this project: a cursor the
// generated adapters read one row from by column name; a missing column or NULL gives the default.
package com.dbflow5.database;

import android.database.Cursor;
import android.database.CursorWrapper;

public final class FlowCursor extends CursorWrapper {
  public FlowCursor(Cursor cursor) {
    super(cursor);
  }

  private int present(String column) {
    int index = getColumnIndex(column);
    return index != -1 && !isNull(index) ? index : -1;
  }

  public String getStringOrDefault(String column, String defValue) {
    int index = present(column);
    return index == -1 ? defValue : getString(index);
  }

  public String getStringOrDefault(String column) {
    return getStringOrDefault(column, null);
  }

  public int getIntOrDefault(String column) {
    int index = present(column);
    return index == -1 ? 0 : getInt(index);
  }

  public long getLongOrDefault(String column) {
    int index = present(column);
    return index == -1 ? 0L : getLong(index);
  }

  public double getDoubleOrDefault(String column) {
    int index = present(column);
    return index == -1 ? 0.0 : getDouble(index);
  }
}
