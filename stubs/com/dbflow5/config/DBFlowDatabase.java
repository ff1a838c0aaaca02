// Stand-in for DBFlow 5's DBFlowDatabase, written for this project: the base of
// the generated AppDatabaseAppDatabase_Database. It keeps the model adapters and opens the SQLite
// file <database class>.db, creating the tables from the adapters' creation queries.
package com.dbflow5.config;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import com.dbflow5.adapter.ModelAdapter;
import com.dbflow5.database.DatabaseStatement;
import com.dbflow5.database.DatabaseWrapper;
import com.dbflow5.database.FlowCursor;
import java.util.LinkedHashMap;
import java.util.Map;

public abstract class DBFlowDatabase implements DatabaseWrapper {
  private final Map<Class<?>, ModelAdapter<?>> adapters = new LinkedHashMap<>();
  private SQLiteOpenHelper helper;

  protected <T> void addModelAdapter(ModelAdapter<T> adapter, DatabaseHolder holder) {
    holder.putDatabaseForTable(adapter.getTable(), this);
    adapters.put(adapter.getTable(), adapter);
  }

  public abstract boolean isForeignKeysSupported();

  public abstract boolean areConsistencyChecksEnabled();

  public abstract boolean backupEnabled();

  public abstract Class<?> getAssociatedDatabaseClassFile();

  public abstract int getDatabaseVersion();

  @SuppressWarnings("unchecked")
  <T> ModelAdapter<T> getModelAdapter(Class<T> table) {
    return (ModelAdapter<T>) adapters.get(table);
  }

  synchronized SQLiteDatabase database() {
    if (helper == null) {
      String name = getAssociatedDatabaseClassFile().getSimpleName() + ".db";
      helper = new SQLiteOpenHelper(FlowManager.context, name, null, getDatabaseVersion()) {
        @Override
        public void onConfigure(SQLiteDatabase db) {
          if (isForeignKeysSupported()) db.setForeignKeyConstraintsEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
          for (ModelAdapter<?> adapter : adapters.values()) db.execSQL(adapter.getCreationQuery());
        }

        // Upgrades here do nothing: a higher getDatabaseVersion leaves existing tables as they
        // are. DBFlow, by contrast, runs the database's registered migrations when the version
        // rises.
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
      };
    }
    return helper.getWritableDatabase();
  }

  @Override
  public DatabaseStatement compileStatement(String sql) {
    return new DatabaseStatement(database().compileStatement(sql));
  }

  @Override
  public FlowCursor rawQuery(String sql, String[] args) {
    return new FlowCursor(database().rawQuery(sql, args));
  }
}
