// Stand-in for DBFlow 5's IProperty, written for this project: a column of a
// table, as listed in the generated adapters' ALL_COLUMN_PROPERTIES.
package com.dbflow5.query.property;

public interface IProperty {
  /** The quoted column name, e.g. `key`. */
  String getColumnName();
}
