// Stand-in for DBFlow 5's OperatorGroup, written for this project: conditions
// joined with AND, in brackets (the generated adapters' primary-key clause).
package com.dbflow5.query;

import java.util.ArrayList;
import java.util.List;

public final class OperatorGroup implements SQLOperator {
  private final List<SQLOperator> operators = new ArrayList<>();

  public static OperatorGroup clause() {
    return new OperatorGroup();
  }

  public OperatorGroup and(SQLOperator operator) {
    operators.add(operator);
    return this;
  }

  @Override
  public void appendTo(StringBuilder sql, List<String> args) {
    sql.append('(');
    for (int i = 0; i < operators.size(); i++) {
      if (i > 0) sql.append(" AND ");
      operators.get(i).appendTo(sql, args);
    }
    sql.append(')');
  }
}
