/*
 * Maps Share models to and from the `Share` table. rname is the primary key, and zone_zoneName
 * holds the name of a linked Zone row. The bind methods fill the placeholders of the SQL strings
 * returned at the end of the class by position, so their parameter order must stay aligned with
 * those strings. loadFromCursor rebuilds a Share from one result row.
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
 * Table adapter for table Share
 */
public final class Share_Table extends ModelAdapter<Share> {

  /**
   * Primary Key
   */
  public static final Property<String> rname = new Property<String>(Share.class, "rname");

  public static final Property<String> zone_zoneName = new Property<String>(Share.class, "zone_zoneName");

  /**
   * Column order here matches the column order of the insert and save statements.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{rname,zone_zoneName};

  public Share_Table(DBFlowDatabase database) {
    super(database);
  }

  @Override
  public Class<Share> getTable() {
    return Share.class;
  }

  @Override
  public Property getProperty(String name) {
    // Quoting lets callers pass either rname or `rname`. For example, getProperty("rname") becomes
    // "`rname`" and returns rname, while an unknown name such as "zone" falls through to the
    // exception.
    final String columnName = StringUtils.quoteIfNeeded(name);
    switch (columnName) {
      case "`rname`": {
        return rname;
      }
      case "`zone_zoneName`": {
        return zone_zoneName;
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
  public void bindToInsertStatement(DatabaseStatement statement, Share model) {
    // A null rname is written as empty text rather than NULL, so every Share with a null rname
    // binds the same key.
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
    // Only the zone's name is stored. A missing zone becomes NULL, but a zone whose name is null
    // becomes empty text.
    if (model.getZone() != null){
      if (model.getZone().getZoneName() != null) {
        statement.bindString(2, model.getZone().getZoneName());
      } else {
        statement.bindString(2, "");
      }
    } else {
      statement.bindNull(2);
    }
  }

  @Override
  public void bindToUpdateStatement(DatabaseStatement statement, Share model) {
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
    if (model.getZone() != null){
      if (model.getZone().getZoneName() != null) {
        statement.bindString(2, model.getZone().getZoneName());
      } else {
        statement.bindString(2, "");
      }
    } else {
      statement.bindNull(2);
    }
    // Parameter 3 feeds the WHERE clause, so a Share with rname "a" and no zone binds ("a", NULL,
    // "a").
    if (model.getRname() != null) {
      statement.bindString(3, model.getRname());
    } else {
      statement.bindString(3, "");
    }
  }

  @Override
  public void bindToDeleteStatement(DatabaseStatement statement, Share model) {
    if (model.getRname() != null) {
      statement.bindString(1, model.getRname());
    } else {
      statement.bindString(1, "");
    }
  }

  @Override
  public String getCreationQuery() {
    // The foreign key names the Zone table through FlowManager rather than a fixed string.
    return "CREATE TABLE IF NOT EXISTS `Share`(`rname` TEXT, `zone_zoneName` TEXT, PRIMARY KEY(`rname`), FOREIGN KEY(`zone_zoneName`) REFERENCES "+ FlowManager.getTableName(Zone.class) + "(`zoneName`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public Share loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    Share model = new Share();
    model.setRname(cursor.getStringOrDefault("rname", ""));
    // The zone is rebuilt as a bare Zone holding only its name, with no query for its other
    // columns. If the column is absent or NULL, zone is left null.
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
  public boolean exists(Share model, DatabaseWrapper wrapper) {
    // Counts rows matching the rname clause to report whether this Share is already stored.
    return SQLite.selectCountOf()
    .from(Share.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public OperatorGroup getPrimaryConditionClause(Share model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(rname.eq(model.getRname()));
    return clause;
  }

  @Override
  public String getDeleteStatementQuery() {
    return "DELETE FROM `Share` WHERE `rname`=?";
  }

  @Override
  public String getInsertStatementQuery() {
    return "INSERT INTO `Share`(`rname`,`zone_zoneName`) VALUES (?,?)";
  }

  @Override
  public String getSaveStatementQuery() {
    // INSERT OR REPLACE overwrites any row with the same rname, so this statement covers both new
    // and existing Shares.
    return "INSERT OR REPLACE INTO `Share`(`rname`,`zone_zoneName`) VALUES (?,?)";
  }

  @Override
  public String getTableName() {
    return "`Share`";
  }

  @Override
  public String getUpdateStatementQuery() {
    return "UPDATE `Share` SET `rname`=?,`zone_zoneName`=? WHERE `rname`=?";
  }
}
