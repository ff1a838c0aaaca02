// Stand-in for the cybenia database library's DatabaseWrapper, written for this project: the handle
// the adapters and queries run their SQL on (DBFlowDatabase implements it).
package com.cybenia.database;

public interface DatabaseWrapper {
  DatabaseStatement compileStatement(String sql);

  /** Runs a query; args fill its ? placeholders. */
  FlowCursor rawQuery(String sql, String[] args);
}
