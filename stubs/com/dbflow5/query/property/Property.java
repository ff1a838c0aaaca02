// Stand-in for DBFlow 5's Property, written for this project: a typed column of
// a generated adapter, which builds the conditions of a query.
package com.dbflow5.query.property;

import com.dbflow5.query.Operator;
import java.util.Collection;

public class Property<T> implements IProperty {
  private final String columnName;

  public Property(Class<?> table, String columnName) {
    this.columnName = "`" + columnName + "`";
  }

  @Override
  public String getColumnName() {
    return columnName;
  }

  /** column = value; a null value matches no row. */
  public Operator<T> eq(T value) {
    return new Operator<>(columnName, "=", value);
  }

  /** column != value; a null value matches no row. */
  public Operator<T> notEq(T value) {
    return new Operator<>(columnName, "!=", value);
  }

  /** column IN (values...). */
  public Operator<T> in(Collection<T> values) {
    return new Operator<>(columnName, values);
  }
}
