// Stand-in for the cybenia database library's ModelQueriable, written for this project: a query that
// loads models of one table.
package com.cybenia.query;

import com.cybenia.database.DatabaseWrapper;
import java.util.List;

public interface ModelQueriable<T> {
  Class<T> getTable();

  List<T> queryList(DatabaseWrapper wrapper);
}
