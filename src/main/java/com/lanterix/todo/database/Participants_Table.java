/*
 * Maps the Participants model to a SQLite table of five text columns keyed by id, through DBFlow's
 * ModelAdapter. The static Property objects name the columns for typed queries. The bind methods
 * copy model fields into prepared-statement slots in the column order of the SQL strings at the
 * bottom, and loadFromCursor rebuilds a model from a result row by column name. Null fields are
 * written as empty strings, and absent or NULL columns are read back as empty strings, so loaded
 * models get "" rather than null.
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

public final class Participants_Table extends ModelAdapter<Participants> {
  public static final Property<String> id = new Property<>(Participants.class, "id");

  public static final Property<String> names = new Property<>(Participants.class, "names");

  public static final Property<String> info = new Property<>(Participants.class, "info");

  public static final Property<String> owner = new Property<>(Participants.class, "owner");

  public static final Property<String> status = new Property<>(Participants.class, "status");

  /**
   * Same order as the columns in the creation, insert and save queries. getAllColumnProperties
   * returns this array itself, so every caller shares one instance and must not change it.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,names,info,owner,status};

  public Participants_Table(DBFlowDatabase sDatabase) {
    super(sDatabase);
  }

  @Override
  public final Class<Participants> getTable() {
    return Participants.class;
  }

  @Override
  public final String getTableName() {
    return "`Participants`";
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Property getProperty(String columnName) {
    // quoteIfNeeded adds backticks only when they are missing, so both "names" and "`names`"
    // become "`names`" and match the cases below. Any other name, including one that belongs to a
    // different table, throws.
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`":
        return id;

      case "`names`":
        return names;

      case "`info`":
        return info;

      case "`owner`":
        return owner;

      case "`status`":
        return status;

      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Participants model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
    if (model.getNames() != null) {
      sqLiteStatement.bindString(2, model.getNames());
    } else {
      sqLiteStatement.bindString(2, "");
    }
    if (model.getInfo() != null) {
      sqLiteStatement.bindString(3, model.getInfo());
    } else {
      sqLiteStatement.bindString(3, "");
    }
    if (model.getOwner() != null) {
      sqLiteStatement.bindString(4, model.getOwner());
    } else {
      sqLiteStatement.bindString(4, "");
    }
    if (model.getStatus() != null) {
      sqLiteStatement.bindString(5, model.getStatus());
    } else {
      sqLiteStatement.bindString(5, "");
    }
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Participants model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
    if (model.getNames() != null) {
      sqLiteStatement.bindString(2, model.getNames());
    } else {
      sqLiteStatement.bindString(2, "");
    }
    if (model.getInfo() != null) {
      sqLiteStatement.bindString(3, model.getInfo());
    } else {
      sqLiteStatement.bindString(3, "");
    }
    if (model.getOwner() != null) {
      sqLiteStatement.bindString(4, model.getOwner());
    } else {
      sqLiteStatement.bindString(4, "");
    }
    if (model.getStatus() != null) {
      sqLiteStatement.bindString(5, model.getStatus());
    } else {
      sqLiteStatement.bindString(5, "");
    }
    if (model.getId() != null) {
      sqLiteStatement.bindString(6, model.getId());
    } else {
      sqLiteStatement.bindString(6, "");
    }
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Participants model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
  }

  @Override
  public final String getCreationQuery() {
    // IF NOT EXISTS makes repeated creation a no-op; the id primary key is the column that exists,
    // delete and update match on.
    return "CREATE TABLE IF NOT EXISTS `Participants`(`id` TEXT, `names` TEXT, `info` TEXT, `owner` TEXT, `status` TEXT, PRIMARY KEY(`id`))";
  }

  @Override
  public final Participants loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    Participants model = new Participants();
    model.setId(cursor.getStringOrDefault("id", ""));
    model.setNames(cursor.getStringOrDefault("names", ""));
    model.setInfo(cursor.getStringOrDefault("info", ""));
    model.setOwner(cursor.getStringOrDefault("owner", ""));
    model.setStatus(cursor.getStringOrDefault("status", ""));
    return model;
  }
  @Override
  public final boolean exists(Participants model, DatabaseWrapper databaseWrapper) {
    // Counts the rows matching the primary-key clause and answers true when at least one row has
    // this id.
    return SQLite.selectCountOf().from(Participants.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }
  @Override
  public final OperatorGroup getPrimaryConditionClause(Participants model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq((String)model.getId()));
    return clause;
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Participants` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Participants`(`id`,`names`,`info`,`owner`,`status`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    // INSERT OR REPLACE lets save either add a new row or overwrite the row with the same id, in
    // one statement.
    return "INSERT OR REPLACE INTO `Participants`(`id`,`names`,`info`,`owner`,`status`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Participants` SET `id`=?,`names`=?,`info`=?,`owner`=?,`status`=? WHERE `id`=?";
  }
}
