// Stand-in for DBFlow 5's FlowManager, written for this project: init builds the
// generated AppDatabaseAppDatabase_Database and finds the database and adapter of each model class.
package com.dbflow5.config;

import android.content.Context;
import com.dbflow5.adapter.ModelAdapter;

public final class FlowManager {
  /** The application context given to init (read from Kotlin as FlowManager.context). */
  public static Context context;

  private static DatabaseHolder holder;

  private FlowManager() {}

  /** Registers the project's database and opens its file, creating the tables on first run. */
  public static synchronized void init(Context context) {
    Context app = context.getApplicationContext();
    FlowManager.context = app != null ? app : context;
    DatabaseHolder h = new DatabaseHolder();
    DBFlowDatabase database;
    try {
      database = (DBFlowDatabase) Class.forName("com.dbflow5.config.AppDatabaseAppDatabase_Database")
          .getConstructor(DatabaseHolder.class)
          .newInstance(h);
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("The generated database class cannot be built", e);
    }
    holder = h;
    database.database();
  }

  public static DBFlowDatabase getDatabaseForTable(Class<?> table) {
    DBFlowDatabase database = holder == null ? null : holder.getDatabaseForTable(table);
    if (database == null) {
      throw new IllegalStateException("No database holds " + table.getName() + "; call FlowManager.init first");
    }
    return database;
  }

  public static <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
    return getDatabaseForTable(table).getModelAdapter(table);
  }

  /** The quoted table name, e.g. `Zone`. */
  public static String getTableName(Class<?> table) {
    return getModelAdapter(table).getTableName();
  }
}
