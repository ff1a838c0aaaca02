// Stand-in for DBFlow 5's SQLOperator, written for this project: one condition
// of a WHERE clause.
package com.dbflow5.query;

import java.util.List;

public interface SQLOperator {
  /** Appends the condition's SQL to sql and its values, one per ?, to args. */
  void appendTo(StringBuilder sql, List<String> args);
}
