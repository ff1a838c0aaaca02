// Stand-in for the cybenia database library's IProperty, written for this project: a column of a
// table, as listed in the generated adapters' ALL_COLUMN_PROPERTIES.
package com.cybenia.query.property;

public interface IProperty {
  /** The quoted column name, e.g. `key`. */
  String getColumnName();
}
