/*
 * Maps ZRoot models to the `ZRoot` table, keyed by rname and carrying a name, a numeric order and
 * an optional link to a Zone by its name. The bind methods fill placeholders by position for the
 * SQL strings at the end of the class. loadFromCursor turns a result row back into a ZRoot whose
 * zone is a name-only Zone.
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

/**
 * Table adapter for table ZRoot
 */
public final class ZRoot_Table extends ModelAdapter<ZRoot> {

  /**
   * Primary Key
   */
  public static final Property<String> rname = new Property<String>(ZRoot.class, "rname");

  public static final Property<String> name = new Property<String>(ZRoot.class, "name");

  /**
   * Stored as REAL. The column name is backquoted in every statement because ORDER is a reserved
   * SQL word.
   */
  public static final Property<Double> order = new Property<Double>(ZRoot.class, "order");

  public static final Property<String> zone_zoneName = new Property<String>(ZRoot.class, "zone_zoneName");

  /**
   * Same column order as the insert and save statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{rname,name,order,zone_zoneName};

  public ZRoot_Table(DBFlowDatabase database) {
    super(database);
  }

  @Override
  public Class<ZRoot> getTable() {
    return ZRoot.class;
  }

  @Override
  public Property getProperty(String name) {
    // Names are quoted before matching, so "order" and "`order`" both resolve to the order
    // property; any other name throws.
    final String columnName = StringUtils.quoteIfNeeded(name);
    switch (columnName) {
      case "`zone_zoneName`": {
        return zone_zoneName;
      }
      case "`order`": {
        return order;
      }
      case "`rname`": {
        return rname;
      }
      case "`name`": {
        return ZRoot_Table.name;
      }
      default: {
        throw new IllegalArgumentException("Invalid column name passed. Ensure you are calling the correct table's column");
      }
    }
  }

  @Override
  public IProperty[] getAllColumnProperties() {
    return ALL_COLUMN_PROPERTIES;
  }

  @Override
  public void bindToInsertStatement(DatabaseStatement statement, ZRoot model) {
    // Null strings bind as empty text, so a null rname is stored under an empty key.
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
    if (model.getName() != null) {
      statement.bindString(2, model.getName());
    } else {
      statement.bindString(2, "");
    }
    // order is bound directly, with no null branch.
    statement.bindDouble(3, model.getOrder());
    // A missing zone stores NULL, while a zone whose name is null stores empty text instead.
    if (model.getZone() != null){
      if (model.getZone().getZoneName() != null) {
        statement.bindString(4, model.getZone().getZoneName());
      } else {
        statement.bindString(4, "");
      }
    } else {
      statement.bindNull(4);
    }
  }

  @Override
  public void bindToUpdateStatement(DatabaseStatement statement, ZRoot model) {
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
    if (model.getName() != null) {
      statement.bindString(2, model.getName());
    } else {
      statement.bindString(2, "");
    }
    statement.bindDouble(3, model.getOrder());
    if (model.getZone() != null){
      if (model.getZone().getZoneName() != null) {
        statement.bindString(4, model.getZone().getZoneName());
      } else {
        statement.bindString(4, "");
      }
    } else {
      statement.bindNull(4);
    }
    // Parameter 5 is the WHERE key. With rname "r1", name "Inbox", order 2.0 and no zone, the
    // bindings are ("r1", "Inbox", 2.0, NULL, "r1"). Because the SET and WHERE values both come
    // from the current rname, an update cannot rename a row; it targets whichever row already
    // holds that rname.
    if (model.getRname() != null) {
      statement.bindString(5, model.getRname());
    } else {
      statement.bindString(5, "");
    }
  }

  @Override
  public void bindToDeleteStatement(DatabaseStatement statement, ZRoot model) {
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
  }

  @Override
  public String getCreationQuery() {
    // zone_zoneName references Zone(zoneName), with the Zone table name resolved through
    // FlowManager.
    return "CREATE TABLE IF NOT EXISTS `ZRoot`(`rname` TEXT, `name` TEXT, `order` REAL, `zone_zoneName` TEXT, PRIMARY KEY(`rname`), FOREIGN KEY(`zone_zoneName`) REFERENCES "+ FlowManager.getTableName(Zone.class) + "(`zoneName`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public ZRoot loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    ZRoot model = new ZRoot();
    model.setRname(cursor.getStringOrDefault("rname", ""));
    model.setName(cursor.getStringOrDefault("name", ""));
    // Missing or NULL text columns fall back to empty strings, mirroring how null fields are bound
    // on write.
    model.setOrder(cursor.getDoubleOrDefault("order"));
    // The zone is rebuilt as a stub holding only zoneName, without a query. If the column is
    // absent or NULL, zone stays null.
    int index_zone_zoneName = cursor.getColumnIndex("zone_zoneName");
    if (index_zone_zoneName != -1 && !cursor.isNull(index_zone_zoneName)) {
      model.setZone(new Zone());
      model.getZone().setZoneName(cursor.getString(index_zone_zoneName));
    } else {
      model.setZone(null);
    }
    return model;
  }

  @Override
  public boolean exists(ZRoot model, DatabaseWrapper wrapper) {
    // Reports whether a row with this model's rname is stored, using a count query.
    return SQLite.selectCountOf()
    .from(ZRoot.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public OperatorGroup getPrimaryConditionClause(ZRoot model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(rname.eq(model.getRname()));
    return clause;
  }

  @Override
  public String getDeleteStatementQuery() {
    return "DELETE FROM `ZRoot` WHERE `rname`=?";
  }

  @Override
  public String getInsertStatementQuery() {
    return "INSERT INTO `ZRoot`(`rname`,`name`,`order`,`zone_zoneName`) VALUES (?,?,?,?)";
  }

  @Override
  public String getSaveStatementQuery() {
    // Replacing on conflict makes this statement an upsert keyed on rname.
    return "INSERT OR REPLACE INTO `ZRoot`(`rname`,`name`,`order`,`zone_zoneName`) VALUES (?,?,?,?)";
  }

  @Override
  public String getTableName() {
    return "`ZRoot`";
  }

  @Override
  public String getUpdateStatementQuery() {
    return "UPDATE `ZRoot` SET `rname`=?,`name`=?,`order`=?,`zone_zoneName`=? WHERE `rname`=?";
  }
}
