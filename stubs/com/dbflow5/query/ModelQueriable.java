// Stand-in for DBFlow 5's ModelQueriable, written for this project: a query that
// loads models of one table.
package com.dbflow5.query;

import com.dbflow5.database.DatabaseWrapper;
import java.util.List;

public interface ModelQueriable<T> {
  Class<T> getTable();

  List<T> queryList(DatabaseWrapper wrapper);
}
