// Stand-in for DBFlow 5's From/Where query, written for this project: the
// conditions are ANDed; rows come back in table order and are loaded by the table's adapter.
package com.dbflow5.query;

import com.dbflow5.adapter.ModelAdapter;
import com.dbflow5.config.FlowManager;
import com.dbflow5.database.DatabaseWrapper;
import com.dbflow5.database.FlowCursor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Where<T> implements ModelQueriable<T> {
  private final Class<T> table;
  private final boolean count;
  private final List<SQLOperator> operators = new ArrayList<>();

  Where(Class<T> table, boolean count) {
    this.table = table;
    this.count = count;
  }

  public Where<T> where(SQLOperator... operators) {
    Collections.addAll(this.operators, operators);
    return this;
  }

  public Where<T> and(SQLOperator operator) {
    operators.add(operator);
    return this;
  }

  @Override
  public Class<T> getTable() {
    return table;
  }

  @Override
  public List<T> queryList(DatabaseWrapper wrapper) {
    return load(wrapper, "");
  }

  /** The first row, or null. */
  public T querySingle(DatabaseWrapper wrapper) {
    List<T> list = load(wrapper, " LIMIT 1");
    return list.isEmpty() ? null : list.get(0);
  }

  /** Whether any row matches. */
  public boolean hasData(DatabaseWrapper wrapper) {
    List<String> args = new ArrayList<>();
    String sql = "SELECT COUNT(*) FROM " + FlowManager.getTableName(table) + whereClause(args);
    try (FlowCursor cursor = wrapper.rawQuery(sql, args.toArray(new String[0]))) {
      return cursor.moveToFirst() && cursor.getLong(0) > 0;
    }
  }

  private List<T> load(DatabaseWrapper wrapper, String limit) {
    // This stub throws when rows are read from a selectCountOf query; DBFlow runs such a query as
    // written and does not throw.
    if (count) throw new UnsupportedOperationException("selectCountOf() answers hasData() only");
    ModelAdapter<T> adapter = FlowManager.getModelAdapter(table);
    List<String> args = new ArrayList<>();
    String sql = "SELECT * FROM " + adapter.getTableName() + whereClause(args) + limit;
    List<T> list = new ArrayList<>();
    try (FlowCursor cursor = wrapper.rawQuery(sql, args.toArray(new String[0]))) {
      while (cursor.moveToNext()) list.add(adapter.loadFromCursor(cursor, wrapper));
    }
    return list;
  }

  private String whereClause(List<String> args) {
    if (operators.isEmpty()) return "";
    StringBuilder sql = new StringBuilder(" WHERE ");
    for (int i = 0; i < operators.size(); i++) {
      if (i > 0) sql.append(" AND ");
      operators.get(i).appendTo(sql, args);
    }
    return sql.toString();
  }
}
