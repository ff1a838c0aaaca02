/*
 * Builds the database definition for AppDatabase by registering one model adapter per table class
 * with the given holder at construction, ten in all. The remaining methods report fixed settings:
 * foreign keys, consistency checks and backup are all off, the schema version is 1, and the
 * associated class is AppDatabase.
 */
package com.dbflow5.config;

import com.lanterix.todo.AppDatabase;
import com.lanterix.todo.database.CurrentUser_Table;
import com.lanterix.todo.database.History_Root_Table;
import com.lanterix.todo.database.History_Table;
import com.lanterix.todo.database.LocationCollect_Table;
import com.lanterix.todo.database.Participants_Table;
import com.lanterix.todo.database.Record_Table;
import com.lanterix.todo.database.Share_Participants_Table;
import com.lanterix.todo.database.Share_Table;
import com.lanterix.todo.database.ZRoot_Table;
import com.lanterix.todo.database.Zone_Table;

/**
 * This is generated code. Please do not modify. This is used by {@link AppDatabase} under the hood,
 * in order to bind it to the project.
 */
public final class AppDatabaseAppDatabase_Database extends AppDatabase {

  /**
   * Each adapter is built with this instance as its database, and the same holder receives every
   * registration, so all ten tables share one database object.
   */
  public AppDatabaseAppDatabase_Database(DatabaseHolder holder) {
    addModelAdapter(new CurrentUser_Table(this), holder);
    addModelAdapter(new History_Root_Table(this), holder);
    addModelAdapter(new History_Table(this), holder);
    addModelAdapter(new LocationCollect_Table(this), holder);
    addModelAdapter(new Participants_Table(this), holder);
    addModelAdapter(new Record_Table(this), holder);
    addModelAdapter(new Share_Participants_Table(this), holder);
    addModelAdapter(new Share_Table(this), holder);
    addModelAdapter(new ZRoot_Table(this), holder);
    addModelAdapter(new Zone_Table(this), holder);
  }

  @Override
  public final boolean isForeignKeysSupported() {
    return false;
  }

  @Override
  public final boolean areConsistencyChecksEnabled() {
    return false;
  }

  @Override
  public final boolean backupEnabled() {
    return false;
  }

  /**
   * Returns the AppDatabase base class rather than this subclass.
   */
  @Override
  public final Class<?> getAssociatedDatabaseClassFile() {
    return AppDatabase.class;
  }

  @Override
  public final int getDatabaseVersion() {
    return 1;
  }
}
