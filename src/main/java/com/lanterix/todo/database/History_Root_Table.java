/*
 * Maps the History_Root model to a SQLite table keyed by the TEXT column key, with integer nums,
 * tomatos and modify columns, a REAL duration and a TEXT slotdata. The Property fields name the
 * columns for queries. The bind methods copy getters into the numbered placeholders of the SQL
 * strings at the bottom, and loadFromCursor turns a result row back into a model. A null key is
 * written as "", while slotdata can hold a real NULL, and each binder's index order must match its
 * query's column list.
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
public final class History_Root_Table extends ModelAdapter<History_Root> {
  /**
   * Primary Key.</br>The type affinity: TEXT
   */
  public static final Property<String> key = new Property<String>(History_Root.class, "key");

  public static final Property<Integer> nums = new Property<Integer>(History_Root.class, "nums");

  public static final Property<Double> duration = new Property<Double>(History_Root.class, "duration");

  public static final Property<Integer> tomatos = new Property<Integer>(History_Root.class, "tomatos");

  public static final Property<Long> modify = new Property<Long>(History_Root.class, "modify");

  public static final Property<String> slotdata = new Property<String>(History_Root.class, "slotdata");

  /**
   * Follows the same order as the creation and insert column lists, so the property at index i
   * lines up with bind position i+1.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{key, nums, duration, tomatos, modify, slotdata};

  public History_Root_Table(DBFlowDatabase databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<History_Root> getTable() {
    return History_Root.class;
  }

  /**
   * Adds backticks with quoteIfNeeded before the case-sensitive match, so "slotdata" finds
   * slotdata. "Key", or a column from another table, falls through to the exception.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`key`": {
        return key;
      }

      case "`nums`": {
        return nums;
      }

      case "`duration`": {
        return duration;
      }

      case "`tomatos`": {
        return tomatos;
      }

      case "`modify`": {
        return modify;
      }

      case "`slotdata`": {
        return slotdata;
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
   * Positions 1 to 6 follow the insert and save column lists; only the key gets a "" substitute
   * when null.
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, History_Root model) {
    if (model.getKey() != null) {
      statement.bindString(1, model.getKey());
    } else {
      statement.bindString(1, "");
    }

    statement.bindLong(2, model.getNums());
    statement.bindDouble(3, model.getDuration());
    statement.bindLong(4, model.getTomatos());
    statement.bindLong(5, model.getModify());
    // bindStringOrNull lets slotdata be stored as SQL NULL, unlike the key, which this method
    // always binds as a string.
    statement.bindStringOrNull(6, model.getSlotdata());
  }

  /**
   * Binds the six SET values, then the key again at position 7 for WHERE `key`=?. Both come from
   * getKey, so the row changed is the one stored under the model's current key.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, History_Root model) {
    if (model.getKey() != null) {
      statement.bindString(1, model.getKey());
    } else {
      statement.bindString(1, "");
    }

    statement.bindLong(2, model.getNums());
    statement.bindDouble(3, model.getDuration());
    statement.bindLong(4, model.getTomatos());
    statement.bindLong(5, model.getModify());
    statement.bindStringOrNull(6, model.getSlotdata());
    // Without this last bind the WHERE placeholder stays NULL in SQLite, `key`=NULL matches
    // nothing, and the update changes no row.
    if (model.getKey() != null) {
      statement.bindString(7, model.getKey());
    } else {
      statement.bindString(7, "");
    }
  }

  /**
   * Supplies only the WHERE key and binds a null key as "", as insert does, so a delete reaches
   * rows written from a null key.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, History_Root model) {
    if (model.getKey() != null) {
      statement.bindString(1, model.getKey());
    } else {
      statement.bindString(1, "");
    }
  }

  /**
   * Reads columns by name. The key falls back to "", while slotdata uses the one-argument form
   * with no explicit fallback, matching its nullable binding.
   */
  @Override
  public final History_Root loadFromCursor(FlowCursor cursor, DatabaseWrapper wrapper) {
    History_Root model = new History_Root();
    model.setKey(cursor.getStringOrDefault("key", ""));
    model.setNums(cursor.getIntOrDefault("nums"));
    model.setDuration(cursor.getDoubleOrDefault("duration"));
    model.setTomatos(cursor.getIntOrDefault("tomatos"));
    model.setModify(cursor.getLongOrDefault("modify"));
    model.setSlotdata(cursor.getStringOrDefault("slotdata"));
    return model;
  }

  /**
   * Counts rows that match the key clause, so true means a row with the model's key is already
   * present.
   */
  @Override
  public final boolean exists(History_Root model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(History_Root.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(History_Root model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(key.eq(model.getKey()));
    return clause;
  }

  /**
   * key is the only primary key, so the save query's INSERT OR REPLACE replaces an existing row
   * with the same key, while the plain insert raises a constraint error on it.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `History_Root`(`key` TEXT, `nums` INTEGER, `duration` REAL, `tomatos` INTEGER, `modify` INTEGER, `slotdata` TEXT, PRIMARY KEY(`key`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `History_Root` WHERE `key`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `History_Root`(`key`,`nums`,`duration`,`tomatos`,`modify`,`slotdata`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    return "INSERT OR REPLACE INTO `History_Root`(`key`,`nums`,`duration`,`tomatos`,`modify`,`slotdata`) VALUES (?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`History_Root`";
  }

  /**
   * Seven placeholders: six SET values plus the key in WHERE, bound in that order by
   * bindToUpdateStatement.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `History_Root` SET `key`=?,`nums`=?,`duration`=?,`tomatos`=?,`modify`=?,`slotdata`=? WHERE `key`=?";
  }
}
