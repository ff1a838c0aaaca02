// Stand-in for DBFlow 5's ModelAdapter, written for this project: the base of the
// generated *_Table adapters. They supply the SQL and the binding; this runs the statements.
package com.dbflow5.adapter;

import com.dbflow5.config.DBFlowDatabase;
import com.dbflow5.database.DatabaseStatement;
import com.dbflow5.database.DatabaseWrapper;
import com.dbflow5.database.FlowCursor;
import com.dbflow5.query.OperatorGroup;
import com.dbflow5.query.property.IProperty;
import com.dbflow5.query.property.Property;
import java.util.Collection;

public abstract class ModelAdapter<T> {
  private static final int INSERT = 0, SAVE = 1, UPDATE = 2, DELETE = 3;

  public ModelAdapter(DBFlowDatabase databaseDefinition) {}

  public abstract Class<T> getTable();

  public abstract String getTableName();

  public abstract Property<?> getProperty(String columnName);

  public abstract IProperty[] getAllColumnProperties();

  public abstract void bindToInsertStatement(DatabaseStatement statement, T model);

  public abstract void bindToUpdateStatement(DatabaseStatement statement, T model);

  public abstract void bindToDeleteStatement(DatabaseStatement statement, T model);

  public abstract T loadFromCursor(FlowCursor cursor, DatabaseWrapper wrapper);

  public abstract boolean exists(T model, DatabaseWrapper wrapper);

  public abstract OperatorGroup getPrimaryConditionClause(T model);

  public abstract String getCreationQuery();

  public abstract String getInsertStatementQuery();

  public abstract String getSaveStatementQuery();

  public abstract String getUpdateStatementQuery();

  public abstract String getDeleteStatementQuery();

  /** Called with the row id after an insert; adapters with an auto-increment key store it. */
  public void updateAutoIncrement(T model, Number id) {}

  /**
   * Updates the row in place when it exists (its position in the table stays), else inserts it
   * with the save statement (INSERT OR REPLACE). Calls no overridable insert/update.
   */
  public boolean save(T model, DatabaseWrapper wrapper) {
    // UPDATE counts the rows its primary-key WHERE matches, so it is 0 exactly when none exists.
    if (run(UPDATE, model, wrapper) > 0) return true;
    return run(SAVE, model, wrapper) > -1;
  }

  /** The new row id, or -1. */
  public long insert(T model, DatabaseWrapper wrapper) {
    return run(INSERT, model, wrapper);
  }

  public boolean update(T model, DatabaseWrapper wrapper) {
    return run(UPDATE, model, wrapper) > 0;
  }

  public boolean delete(T model, DatabaseWrapper wrapper) {
    return run(DELETE, model, wrapper) > 0;
  }

  public void saveAll(Collection<T> models, DatabaseWrapper wrapper) {
    for (T model : models) save(model, wrapper);
  }

  public void insertAll(Collection<T> models, DatabaseWrapper wrapper) {
    for (T model : models) insert(model, wrapper);
  }

  public void updateAll(Collection<T> models, DatabaseWrapper wrapper) {
    for (T model : models) update(model, wrapper);
  }

  public void deleteAll(Collection<T> models, DatabaseWrapper wrapper) {
    for (T model : models) delete(model, wrapper);
  }

  private long run(int kind, T model, DatabaseWrapper wrapper) {
    String sql = kind == INSERT ? getInsertStatementQuery()
        : kind == SAVE ? getSaveStatementQuery()
        : kind == UPDATE ? getUpdateStatementQuery() : getDeleteStatementQuery();
    DatabaseStatement statement = wrapper.compileStatement(sql);
    try {
      if (kind == UPDATE) {
        bindToUpdateStatement(statement, model);
        return statement.executeUpdateDelete();
      }
      if (kind == DELETE) {
        bindToDeleteStatement(statement, model);
        return statement.executeUpdateDelete();
      }
      bindToInsertStatement(statement, model);
      long id = statement.executeInsert();
      if (id > -1) updateAutoIncrement(model, id);
      return id;
    } finally {
      statement.close();
    }
  }
}
