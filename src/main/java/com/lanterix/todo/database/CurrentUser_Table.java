/*
 * Maps the CurrentUser model to a SQLite table with TEXT columns id, email and nickname and
 * INTEGER columns current, verified and type, keyed by id. The Property fields name each column
 * for building queries. The bind methods copy a model's getters into the numbered placeholders of
 * the SQL strings returned at the bottom, and loadFromCursor rebuilds a model from a result row.
 * Each binder's parameter indices must stay aligned with the column order of its query string, and
 * a null string is written as "" rather than SQL NULL.
 */
package com.lanterix.todo.database;

import com.dbflow5.StringUtils;
import com.dbflow5.adapter.ModelAdapter;
import com.dbflow5.config.DBFlowDatabase;
import com.dbflow5.database.DatabaseStatement;
import com.dbflow5.database.DatabaseWrapper;
import com.dbflow5.database.FlowCursor;
import com.dbflow5.query.OperatorGroup;
import com.dbflow5.query.SQLite;
import com.dbflow5.query.property.IProperty;
import com.dbflow5.query.property.Property;

@SuppressWarnings("unused")
public final class CurrentUser_Table extends ModelAdapter<CurrentUser> {
  /**
   * Primary Key.
   */
  public static final Property<String> id = new Property<String>(CurrentUser.class, "id");

  /**
   * The column name</br>The type affinity: TEXT
   */
  public static final Property<String> email = new Property<String>(CurrentUser.class, "email");

  /**
   * Nickname   The type affinity: TEXT
   */
  public static final Property<String> nickname = new Property<String>(CurrentUser.class, "nickname");

  public static final Property<Integer> current = new Property<Integer>(CurrentUser.class, "current");

  public static final Property<Integer> verified = new Property<Integer>(CurrentUser.class, "verified");

  public static final Property<Integer> type = new Property<Integer>(CurrentUser.class, "type");

  /**
   * Lists the columns in the same order as the CREATE TABLE and INSERT column lists, so the entry
   * at index i lines up with bind position i+1 in bindToInsertStatement.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, email, nickname, current, verified, type};

  public CurrentUser_Table(DBFlowDatabase databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<CurrentUser> getTable() {
    return CurrentUser.class;
  }

  /**
   * Normalises the name with quoteIfNeeded before matching, so "email" and "`email`" both resolve
   * to the email property. Matching is case-sensitive, so "Email" becomes "`Email`", hits no case
   * and throws IllegalArgumentException.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }

      case "`email`": {
        return email;
      }

      case "`nickname`": {
        return nickname;
      }

      case "`current`": {
        return current;
      }

      case "`verified`": {
        return verified;
      }

      case "`type`": {
        return type;
      }

      default:{
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  /**
   * Fills positions 1 to 6 in the column order of both the insert and save queries. A null id,
   * email or nickname is bound as "" instead of NULL, so a null id is stored as the key "".
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, CurrentUser model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }

    if (model.getEmail() != null) {
      statement.bindString(2, model.getEmail());
    } else {
      statement.bindString(2, "");
    }

    if (model.getNickname() != null) {
      statement.bindString(3, model.getNickname());
    } else {
      statement.bindString(3, "");
    }

    // The three integer fields are bound as longs at positions 4 to 6, matching `current`,
    // `verified` and `type` in the column list.
    statement.bindLong(4, model.getCurrent());
    statement.bindLong(5, model.getVerified());
    statement.bindLong(6, model.getType());
  }

  /**
   * Binds the six SET values, then binds the id again at position 7 for the WHERE clause. Both
   * values come from the same getter, so the statement targets the row whose id equals the model's
   * current id and rewrites that id with the same value.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, CurrentUser model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }

    if (model.getEmail() != null) {
      statement.bindString(2, model.getEmail());
    } else {
      statement.bindString(2, "");
    }

    if (model.getNickname() != null) {
      statement.bindString(3, model.getNickname());
    } else {
      statement.bindString(3, "");
    }

    statement.bindLong(4, model.getCurrent());
    statement.bindLong(5, model.getVerified());
    statement.bindLong(6, model.getType());
    // Position 7 is the WHERE `id`=? placeholder; an unbound placeholder is NULL in SQLite,
    // `id`=NULL matches no row, and the update would change nothing.
    if (model.getId() != null) {
      statement.bindString(7, model.getId());
    } else {
      statement.bindString(7, "");
    }
  }

  /**
   * Binds only the key for DELETE ... WHERE `id`=?, using the same "" substitute for a null id as
   * the insert path.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, CurrentUser model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }
  }

  /**
   * Builds a new model for each row, reading columns by name. Text columns fall back to "", which
   * mirrors how the binders store nulls, and the integer columns use the library's default.
   */
  @Override
  public final CurrentUser loadFromCursor(FlowCursor cursor, DatabaseWrapper wrapper) {
    CurrentUser model = new CurrentUser();
    model.setId(cursor.getStringOrDefault("id", ""));
    model.setEmail(cursor.getStringOrDefault("email", ""));
    model.setNickname(cursor.getStringOrDefault("nickname", ""));
    model.setCurrent(cursor.getIntOrDefault("current"));
    model.setVerified(cursor.getIntOrDefault("verified"));
    model.setType(cursor.getIntOrDefault("type"));
    return model;
  }

  /**
   * Runs a SELECT COUNT against the primary-key clause, so it returns true when a row with the
   * model's getId value is already stored.
   */
  @Override
  public final boolean exists(CurrentUser model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(CurrentUser.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(CurrentUser model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.getId()));
    return clause;
  }

  /**
   * id is the only primary key, so the save query's INSERT OR REPLACE overwrites an existing row
   * with the same id, while the plain insert raises a constraint error on it. IF NOT EXISTS makes
   * repeated creation a no-op.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `CurrentUser`(`id` TEXT, `email` TEXT, `nickname` TEXT, `current` INTEGER, `verified` INTEGER, `type` INTEGER, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `CurrentUser` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `CurrentUser`(`id`,`email`,`nickname`,`current`,`verified`,`type`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    return "INSERT OR REPLACE INTO `CurrentUser`(`id`,`email`,`nickname`,`current`,`verified`,`type`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`CurrentUser`";
  }

  /**
   * Uses seven placeholders, one more than the column count, because the key appears in both SET
   * and WHERE; bindToUpdateStatement fills them in that order.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `CurrentUser` SET `id`=?,`email`=?,`nickname`=?,`current`=?,`verified`=?,`type`=? WHERE `id`=?";
  }
}
