/*
 * Maps the Record model to the Record table through DBFlow's ModelAdapter, converting between
 * thirteen model fields and typed text, REAL and INTEGER columns keyed by a text id. The bind
 * methods write fields into prepared-statement slots in the column order of the SQL strings at the
 * bottom, and loadFromCursor reads them back by column name. Each row can point through pid to a
 * Zone row's zoneName. Most text fields turn null into an empty string, but recordChangeTag and
 * pid keep SQL NULL in both directions.
 */
package com.lanterix.todo.database;

import com.dbflow5.StringUtils;
import com.dbflow5.adapter.ModelAdapter;
import com.dbflow5.config.DBFlowDatabase;
import com.dbflow5.config.FlowManager;
import com.dbflow5.database.DatabaseStatement;
import com.dbflow5.database.DatabaseWrapper;
import com.dbflow5.database.FlowCursor;
import com.dbflow5.query.OperatorGroup;
import com.dbflow5.query.SQLite;
import com.dbflow5.query.property.IProperty;
import com.dbflow5.query.property.Property;

public final class Record_Table extends ModelAdapter<Record> {
  public static final Property<String> id = new Property<>(Record.class, "id");

  public static final Property<String> rname = new Property<>(Record.class, "rname");

  public static final Property<Double> true_order = new Property<>(Record.class, "true_order");

  public static final Property<Long> modify = new Property<>(Record.class, "modify");

  public static final Property<Integer> finshed = new Property<>(Record.class, "finshed");

  public static final Property<Integer> show_state = new Property<>(Record.class, "show_state");

  public static final Property<String> x_remind = new Property<>(Record.class, "x_remind");

  public static final Property<Integer> priority = new Property<>(Record.class, "priority");

  public static final Property<String> content = new Property<>(Record.class, "content");

  public static final Property<String> recordChangeTag = new Property<>(Record.class, "recordChangeTag");

  public static final Property<Integer> upStatus = new Property<>(Record.class, "upStatus");

  public static final Property<Integer> showStatus = new Property<>(Record.class, "showStatus");

  public static final Property<String> pid = new Property<>(Record.class, "pid");

  /**
   * Thirteen entries in the same order as the creation, insert and save column lists; the getter
   * hands out this shared array itself.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id,rname,true_order,modify,finshed,show_state,x_remind,priority,content,recordChangeTag,upStatus,showStatus,pid};

  public Record_Table(DBFlowDatabase sDatabase) {
    super(sDatabase);
  }

  @Override
  public final Class<Record> getTable() {
    return Record.class;
  }

  @Override
  public final String getTableName() {
    return "`Record`";
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Property getProperty(String columnName) {
    // Bare and backticked names both resolve, for example "pid" and "`pid`". A name that is valid
    // only on another table throws IllegalArgumentException.
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`":
        return id;

      case "`rname`":
        return rname;

      case "`true_order`":
        return true_order;

      case "`modify`":
        return modify;

      case "`finshed`":
        return finshed;

      case "`show_state`":
        return show_state;

      case "`x_remind`":
        return x_remind;

      case "`priority`":
        return priority;

      case "`content`":
        return content;

      case "`recordChangeTag`":
        return recordChangeTag;

      case "`upStatus`":
        return upStatus;

      case "`showStatus`":
        return showStatus;

      case "`pid`":
        return pid;

      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Record model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
    if (model.getRname() != null) {
      sqLiteStatement.bindString(2, model.getRname());
    } else {
      sqLiteStatement.bindString(2, "");
    }
    sqLiteStatement.bindDouble(3, model.getTrue_order());
    sqLiteStatement.bindLong(4, model.getModify());
    sqLiteStatement.bindLong(5, model.getFinshed());
    sqLiteStatement.bindLong(6, model.getShow_state());
    if (model.getX_remind() != null) {
      sqLiteStatement.bindString(7, model.getX_remind());
    } else {
      sqLiteStatement.bindString(7, "");
    }
    sqLiteStatement.bindLong(8, model.getPriority());
    if (model.getContent() != null) {
      sqLiteStatement.bindString(9, model.getContent());
    } else {
      sqLiteStatement.bindString(9, "");
    }
    sqLiteStatement.bindStringOrNull(10, model.getRecordChangeTag());
    sqLiteStatement.bindLong(11, model.getUpStatus());
    sqLiteStatement.bindLong(12, model.getShowStatus());
    sqLiteStatement.bindStringOrNull(13, model.getPid());
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Record model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
    if (model.getRname() != null) {
      sqLiteStatement.bindString(2, model.getRname());
    } else {
      sqLiteStatement.bindString(2, "");
    }
    sqLiteStatement.bindDouble(3, model.getTrue_order());
    sqLiteStatement.bindLong(4, model.getModify());
    sqLiteStatement.bindLong(5, model.getFinshed());
    sqLiteStatement.bindLong(6, model.getShow_state());
    if (model.getX_remind() != null) {
      sqLiteStatement.bindString(7, model.getX_remind());
    } else {
      sqLiteStatement.bindString(7, "");
    }
    sqLiteStatement.bindLong(8, model.getPriority());
    if (model.getContent() != null) {
      sqLiteStatement.bindString(9, model.getContent());
    } else {
      sqLiteStatement.bindString(9, "");
    }
    sqLiteStatement.bindStringOrNull(10, model.getRecordChangeTag());
    sqLiteStatement.bindLong(11, model.getUpStatus());
    sqLiteStatement.bindLong(12, model.getShowStatus());
    sqLiteStatement.bindStringOrNull(13, model.getPid());
    if (model.getId() != null) {
      sqLiteStatement.bindString(14, model.getId());
    } else {
      sqLiteStatement.bindString(14, "");
    }
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Record model) {
    if (model.getId() != null) {
      sqLiteStatement.bindString(1, model.getId());
    } else {
      sqLiteStatement.bindString(1, "");
    }
  }

  @Override
  public final String getCreationQuery() {
    // The pid foreign key points at the zoneName column of whatever table name FlowManager reports
    // for Zone. With ON DELETE CASCADE, deleting that Zone row also deletes its Record rows
    // whenever SQLite enforces foreign keys. ON UPDATE NO ACTION does not carry zoneName changes
    // over to pid.
    return "CREATE TABLE IF NOT EXISTS `Record`(`id` TEXT, `rname` TEXT, `true_order` REAL, `modify` INTEGER, `finshed` INTEGER, `show_state` INTEGER, `x_remind` TEXT, `priority` INTEGER, `content` TEXT, `recordChangeTag` TEXT, `upStatus` INTEGER, `showStatus` INTEGER, `pid` TEXT, PRIMARY KEY(`id`), FOREIGN KEY(`pid`) REFERENCES "
        + FlowManager.getTableName(Zone.class) + "(`zoneName`) ON UPDATE NO ACTION ON DELETE CASCADE);";
  }

  @Override
  public final Record loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    // Reads columns by name, so the cursor's column order does not matter. A column that is
    // missing from the projection or holds NULL falls back to a default: "" for the four text
    // columns given one, null for recordChangeTag and pid, and the cursor's numeric default for
    // the rest.
    Record model = new Record();
    model.setId(cursor.getStringOrDefault("id", ""));
    model.setRname(cursor.getStringOrDefault("rname", ""));
    model.setTrue_order(cursor.getDoubleOrDefault("true_order"));
    model.setModify(cursor.getLongOrDefault("modify"));
    model.setFinshed(cursor.getIntOrDefault("finshed"));
    model.setShow_state(cursor.getIntOrDefault("show_state"));
    model.setX_remind(cursor.getStringOrDefault("x_remind", ""));
    model.setPriority(cursor.getIntOrDefault("priority"));
    model.setContent(cursor.getStringOrDefault("content", ""));
    model.setRecordChangeTag(cursor.getStringOrDefault("recordChangeTag"));
    model.setUpStatus(cursor.getIntOrDefault("upStatus"));
    model.setShowStatus(cursor.getIntOrDefault("showStatus"));
    model.setPid(cursor.getStringOrDefault("pid"));
    return model;
  }
  @Override
  public final boolean exists(Record model, DatabaseWrapper databaseWrapper) {
    // Always issues a count query filtered by id, so a model with an empty-string id is still
    // looked up rather than rejected up front.
    return SQLite.selectCountOf().from(Record.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }
  @Override
  public final OperatorGroup getPrimaryConditionClause(Record model) {
    OperatorGroup clause = OperatorGroup.clause();
    // Identifies a row by id alone; delete, update and exists all rely on this clause.
    clause.and(id.eq((String)model.getId()));
    return clause;
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Record` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `Record`(`id`,`rname`,`true_order`,`modify`,`finshed`,`show_state`,`x_remind`,`priority`,`content`,`recordChangeTag`,`upStatus`,`showStatus`,`pid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    // INSERT OR REPLACE overwrites any row with the same id, so save works whether or not the
    // record is already stored.
    return "INSERT OR REPLACE INTO `Record`(`id`,`rname`,`true_order`,`modify`,`finshed`,`show_state`,`x_remind`,`priority`,`content`,`recordChangeTag`,`upStatus`,`showStatus`,`pid`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Record` SET `id`=?,`rname`=?,`true_order`=?,`modify`=?,`finshed`=?,`show_state`=?,`x_remind`=?,`priority`=?,`content`=?,`recordChangeTag`=?,`upStatus`=?,`showStatus`=?,`pid`=? WHERE `id`=?";
  }
}
