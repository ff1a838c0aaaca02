// Stand-in for DBFlow 5's Operator, written for this project: a comparison of a
// column with a value (or a list of values) passed as a query parameter.
package com.dbflow5.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class Operator<T> implements SQLOperator {
  private final String column;
  private final String operation;
  private final List<Object> values = new ArrayList<>();

  public Operator(String column, String operation, T value) {
    this.column = column;
    this.operation = operation;
    values.add(value);
  }

  public Operator(String column, Collection<T> values) {
    this.column = column;
    this.operation = " IN ";
    this.values.addAll(values);
  }

  @Override
  public void appendTo(StringBuilder sql, List<String> args) {
    sql.append(column).append(operation);
    if (!operation.equals(" IN ")) {
      // A null value gives "column=NULL", which is never true: no row matches.
      Object value = values.get(0);
      if (value == null) sql.append("NULL");
      else {
        sql.append('?');
        args.add(String.valueOf(value));
      }
      return;
    }
    sql.append('(');
    for (int i = 0; i < values.size(); i++) {
      Object value = values.get(i);
      sql.append(i == 0 ? "" : ",").append(value == null ? "NULL" : "?");
      if (value != null) args.add(String.valueOf(value));
    }
    sql.append(')');
  }
}
