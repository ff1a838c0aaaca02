// Stand-in for DBFlow 5's DatabaseStatement, written for this project: a compiled
// android.database.sqlite statement the generated adapters bind their values to.
package com.dbflow5.database;

import android.database.sqlite.SQLiteStatement;

public final class DatabaseStatement {
  private final SQLiteStatement statement;

  public DatabaseStatement(SQLiteStatement statement) {
    this.statement = statement;
  }

  public void bindString(int index, String s) {
    statement.bindString(index, s);
  }

  public void bindStringOrNull(int index, String s) {
    if (s == null) statement.bindNull(index);
    else statement.bindString(index, s);
  }

  public void bindLong(int index, long l) {
    statement.bindLong(index, l);
  }

  public void bindDouble(int index, double d) {
    statement.bindDouble(index, d);
  }

  public void bindNull(int index) {
    statement.bindNull(index);
  }

  /** The new row's id, or -1. */
  public long executeInsert() {
    return statement.executeInsert();
  }

  /** The number of rows changed. */
  public long executeUpdateDelete() {
    return statement.executeUpdateDelete();
  }

  public void close() {
    statement.close();
  }
}
