/*
 * Maps the History model to a SQLite table whose primary key is the TEXT column timestamp. The
 * column named key is an ordinary column, so several rows may share one key value, and a row is
 * found, updated or deleted only by its timestamp. The Property fields name the seven columns for
 * queries, the binders fill the numbered placeholders of the SQL strings at the bottom, and
 * loadFromCursor rebuilds a model from a row. A null timestamp, content or key is written as "",
 * while groupID can be stored as NULL.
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
public final class History_Table extends ModelAdapter<History> {
  /**
   * Timestamp   The type affinity: TEXT
   */
  public static final Property<String> timestamp = new Property<String>(History.class, "timestamp");

  /**
   * Content   The type affinity: TEXT
   */
  public static final Property<String> content = new Property<String>(History.class, "content");

  /**
   * modify   The type affinity: INTEGER
   */
  public static final Property<Long> modify = new Property<Long>(History.class, "modify");

  /**
   * true_order   The type affinity: REAL
   */
  public static final Property<Double> true_order = new Property<Double>(History.class, "true_order");

  /**
   * group ID  The type affinity: TEXT
   */
  public static final Property<String> groupID = new Property<String>(History.class, "groupID");

  /**
   * duration
   */
  public static final Property<Double> duration = new Property<Double>(History.class, "duration");

  /**
   * key
   */
  public static final Property<String> key = new Property<String>(History.class, "key");

  /**
   * Ordered like the creation and insert column lists, so entry i lines up with bind position i+1:
   * timestamp is 1, content is 2 and so on, up to key at 7.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{timestamp, content, modify, true_order, groupID, duration, key};

  public History_Table(DBFlowDatabase databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<History> getTable() {
    return History.class;
  }

  /**
   * Quotes the name with backticks before matching, so "true_order" and "`true_order`" both work.
   * Matching is case-sensitive, so "groupid" becomes "`groupid`", misses "`groupID`" and throws.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`timestamp`": {
        return timestamp;
      }

      case "`content`": {
        return content;
      }

      case "`modify`": {
        return modify;
      }

      case "`true_order`": {
        return true_order;
      }

      case "`groupID`": {
        return groupID;
      }

      case "`duration`": {
        return duration;
      }

      case "`key`": {
        return key;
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
   * Fills positions 1 to 7 in the order of the insert and save column lists. Timestamp, content
   * and key get "" when null, so a null timestamp is stored as the primary key "".
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, History model) {
    if (model.getTimestamp() != null) {
      statement.bindString(1, model.getTimestamp());
    } else {
      statement.bindString(1, "");
    }

    if (model.getContent() != null) {
      statement.bindString(2, model.getContent());
    } else {
      statement.bindString(2, "");
    }

    // modify is bound as a long, and true_order and duration as doubles, for their INTEGER and
    // REAL columns.
    statement.bindLong(3, model.getModify());
    statement.bindDouble(4, model.getTrue_order());
    // groupID is the only text column here that may be stored as SQL NULL.
    statement.bindStringOrNull(5, model.getGroupID());
    statement.bindDouble(6, model.getDuration());
    if (model.getKey() != null) {
      statement.bindString(7, model.getKey());
    } else {
      statement.bindString(7, "");
    }
  }

  /**
   * Binds seven SET values, then the timestamp at position 8 for WHERE `timestamp`=?. The WHERE
   * uses the primary key rather than the key column, so this updates exactly the row with the
   * model's timestamp.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, History model) {
    if (model.getTimestamp() != null) {
      statement.bindString(1, model.getTimestamp());
    } else {
      statement.bindString(1, "");
    }

    if (model.getContent() != null) {
      statement.bindString(2, model.getContent());
    } else {
      statement.bindString(2, "");
    }

    statement.bindLong(3, model.getModify());
    statement.bindDouble(4, model.getTrue_order());
    statement.bindStringOrNull(5, model.getGroupID());
    statement.bindDouble(6, model.getDuration());
    if (model.getKey() != null) {
      statement.bindString(7, model.getKey());
    } else {
      statement.bindString(7, "");
    }
    // Position 8 is the WHERE placeholder; left unbound it would be NULL in SQLite and match no
    // row, so the update would do nothing.
    if (model.getTimestamp() != null) {
      statement.bindString(8, model.getTimestamp());
    } else {
      statement.bindString(8, "");
    }
  }

  /**
   * Deletes by timestamp alone, so a model with a different key but the same timestamp removes the
   * same row; a null timestamp binds as "".
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, History model) {
    if (model.getTimestamp() != null) {
      statement.bindString(1, model.getTimestamp());
    } else {
      statement.bindString(1, "");
    }
  }

  /**
   * Builds a new model from named columns. Timestamp, content and key fall back to "", groupID
   * uses the one-argument form with no explicit fallback, and the numeric columns use the library
   * defaults.
   */
  @Override
  public final History loadFromCursor(FlowCursor cursor, DatabaseWrapper wrapper) {
    History model = new History();
    model.setTimestamp(cursor.getStringOrDefault("timestamp", ""));
    model.setContent(cursor.getStringOrDefault("content", ""));
    model.setModify(cursor.getLongOrDefault("modify"));
    model.setTrue_order(cursor.getDoubleOrDefault("true_order"));
    model.setGroupID(cursor.getStringOrDefault("groupID"));
    model.setDuration(cursor.getDoubleOrDefault("duration"));
    model.setKey(cursor.getStringOrDefault("key", ""));
    return model;
  }

  /**
   * Counts rows whose timestamp equals the model's, so a matching key value on its own does not
   * make this true.
   */
  @Override
  public final boolean exists(History model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(History.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(History model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(timestamp.eq(model.getTimestamp()));
    return clause;
  }

  /**
   * PRIMARY KEY(`timestamp`) keeps timestamps unique. The save query's INSERT OR REPLACE
   * overwrites a row with the same timestamp, while the plain insert raises a constraint error on
   * it.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `History`(`timestamp` TEXT, `content` TEXT, `modify` INTEGER, `true_order` REAL, `groupID` TEXT, `duration` REAL, `key` TEXT, PRIMARY KEY(`timestamp`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `History` WHERE `timestamp`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `History`(`timestamp`,`content`,`modify`,`true_order`,`groupID`,`duration`,`key`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    return "INSERT OR REPLACE INTO `History`(`timestamp`,`content`,`modify`,`true_order`,`groupID`,`duration`,`key`) VALUES (?,?,?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`History`";
  }

  /**
   * Eight placeholders: seven SET values plus the timestamp in WHERE, bound in that order by
   * bindToUpdateStatement.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `History` SET `timestamp`=?,`content`=?,`modify`=?,`true_order`=?,`groupID`=?,`duration`=?,`key`=? WHERE `timestamp`=?";
  }
}
