/*
 * Maps Share_Participants link rows to a table with an auto-increment _id and two foreign keys,
 * participants_id and share_rname, through DBFlow's ModelAdapter. On write, the bind methods store
 * only the key of each related object (Participants.getId, Share.getRname). On read,
 * loadFromCursor runs one extra query for each non-NULL key to load the full Participants and
 * Share objects. An insert with _id 0 lets SQLite choose the key, which updateAutoIncrement then
 * copies into the model.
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

public final class Share_Participants_Table extends ModelAdapter<Share_Participants> {
  public static final Property<Long> _id = new Property<>(Share_Participants.class, "_id");

  public static final Property<String> participants_id = new Property<>(Share_Participants.class, "participants_id");

  public static final Property<String> share_rname = new Property<>(Share_Participants.class, "share_rname");

  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{_id,participants_id,share_rname};

  public Share_Participants_Table(DBFlowDatabase sDatabase) {
    super(sDatabase);
  }

  @Override
  public final Class<Share_Participants> getTable() {
    return Share_Participants.class;
  }

  @Override
  public final String getTableName() {
    return "`Share_Participants`";
  }

  @SuppressWarnings("unchecked")
  @Override
  public final Property getProperty(String columnName) {
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`_id`":
        return _id;

      case "`participants_id`":
        return participants_id;

      case "`share_rname`":
        return share_rname;

      default:
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
    }
  }

  @Override
  public final IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  @SuppressWarnings("unchecked")
  public final void updateAutoIncrement(Share_Participants model, Number id) {
    model._id = id.longValue();
  }

  @Override
  public final void bindToInsertStatement(DatabaseStatement sqLiteStatement, Share_Participants model) {
    sqLiteStatement.bindLong(1, (long)model._id);
    if (model.participants != null) {
      if (model.participants.getId() != null) {
        sqLiteStatement.bindString(2, model.participants.getId());
      } else {
        sqLiteStatement.bindString(2, "");
      }
    } else {
      sqLiteStatement.bindNull(2);
    }
    if (model.share != null) {
      if (model.share.getRname() != null) {
        sqLiteStatement.bindString(3, model.share.getRname());
      } else {
        sqLiteStatement.bindString(3, "");
      }
    } else {
      sqLiteStatement.bindNull(3);
    }
  }

  @Override
  public final void bindToUpdateStatement(DatabaseStatement sqLiteStatement, Share_Participants model) {
    sqLiteStatement.bindLong(1, (long)model._id);
    if (model.participants != null) {
      if (model.participants.getId() != null) {
        sqLiteStatement.bindString(2, model.participants.getId());
      } else {
        sqLiteStatement.bindString(2, "");
      }
    } else {
      sqLiteStatement.bindNull(2);
    }
    if (model.share != null) {
      if (model.share.getRname() != null) {
        sqLiteStatement.bindString(3, model.share.getRname());
      } else {
        sqLiteStatement.bindString(3, "");
      }
    } else {
      sqLiteStatement.bindNull(3);
    }
    sqLiteStatement.bindLong(4, (long)model._id);
  }

  @Override
  public final void bindToDeleteStatement(DatabaseStatement sqLiteStatement, Share_Participants model) {
    sqLiteStatement.bindLong(1, (long)model._id);
  }

  @Override
  public final String getCreationQuery() {
    // Both foreign keys use ON DELETE NO ACTION. With foreign key enforcement on, a Participants
    // or Share row that a link still references cannot be deleted, so the links must be removed
    // first.
    return "CREATE TABLE IF NOT EXISTS `Share_Participants`(`_id` INTEGER PRIMARY KEY AUTOINCREMENT, `participants_id` TEXT, `share_rname` TEXT, FOREIGN KEY(`participants_id`) REFERENCES "
        + FlowManager.getTableName(Participants.class) + "(`id`) ON UPDATE NO ACTION ON DELETE NO ACTION, FOREIGN KEY(`share_rname`) REFERENCES "
        + FlowManager.getTableName(Share.class) + "(`rname`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public final Share_Participants loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    Share_Participants model = new Share_Participants();
    model._id = cursor.getLongOrDefault("_id");
    // getColumnIndex returns -1 when the projection omits the column; then, as with SQL NULL, the
    // reference is left null without a query. Otherwise the stored key drives a single-row select,
    // so loading N links costs up to 2N extra queries.
    int index_participants_id = cursor.getColumnIndex("participants_id");
    if(index_participants_id != -1 && !cursor.isNull(index_participants_id)) {
      model.participants = SQLite.select()
          .from(Participants.class)
          .where()
          .and(Participants_Table.id.eq(cursor.getString(index_participants_id)))
          .querySingle(databaseWrapper);
    } else {
      model.participants = null;
    }
    int index_share_rname = cursor.getColumnIndex("share_rname");
    if(index_share_rname != -1 && !cursor.isNull(index_share_rname)) {
      model.share = SQLite.select()
          .from(Share.class)
          .where()
          .and(Share_Table.rname.eq(cursor.getString(index_share_rname)))
          .querySingle(databaseWrapper);
    } else {
      model.share = null;
    }
    return model;
  }
  @Override
  public final boolean exists(Share_Participants model, DatabaseWrapper databaseWrapper) {
    // The inserts never store a key of 0 or below, so such a model answers false without a query;
    // only a positive key is counted.
    return model._id > 0 && SQLite.selectCountOf().from(Share_Participants.class).where(getPrimaryConditionClause(model)).hasData(databaseWrapper);
  }
  @Override
  public final OperatorGroup getPrimaryConditionClause(Share_Participants model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(_id.eq((Long)model._id));
    return clause;
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `Share_Participants` WHERE `_id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    // nullif(?, 0) turns a bound 0 into NULL, and a NULL INTEGER PRIMARY KEY AUTOINCREMENT makes
    // SQLite pick a new key above any used before. A nonzero _id is inserted as given.
    return "INSERT INTO `Share_Participants`(`_id`,`participants_id`,`share_rname`) VALUES (nullif(?, 0),?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    // With a nonzero _id, INSERT OR REPLACE overwrites the row holding that key; with 0 it always
    // adds a new row.
    return "INSERT OR REPLACE INTO `Share_Participants`(`_id`,`participants_id`,`share_rname`) VALUES (nullif(?, 0),?,?)";
  }

  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `Share_Participants` SET `_id`=?,`participants_id`=?,`share_rname`=? WHERE `_id`=?";
  }
}
