// Stand-in for DBFlow 5's DatabaseHolder, written for this project: which
// database each model class is stored in.
package com.dbflow5.config;

import java.util.HashMap;
import java.util.Map;

public final class DatabaseHolder {
  private final Map<Class<?>, DBFlowDatabase> databases = new HashMap<>();

  void putDatabaseForTable(Class<?> table, DBFlowDatabase database) {
    databases.put(table, database);
  }

  DBFlowDatabase getDatabaseForTable(Class<?> table) {
    return databases.get(table);
  }
}
