// Stand-in for the cybenia database library's SQLOperator, written for this project: one condition
// of a WHERE clause.
package com.cybenia.query;

import java.util.List;

public interface SQLOperator {
  /** Appends the condition's SQL to sql and its values, one per ?, to args. */
  void appendTo(StringBuilder sql, List<String> args);
}
