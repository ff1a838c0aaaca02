// Stand-in for DBFlow 5's DatabaseWrapper, written for this project: the handle
// the adapters and queries run their SQL on (DBFlowDatabase implements it).
package com.dbflow5.database;

public interface DatabaseWrapper {
  DatabaseStatement compileStatement(String sql);

  /** Runs a query; args fill its ? placeholders. */
  FlowCursor rawQuery(String sql, String[] args);
}
