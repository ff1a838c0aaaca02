/*
 * Maps Zone models to the `Zone` table, keyed by zoneName. Each row holds an owner, a type, a sync
 * token, three integer fields and optional links to one ZRoot and one Share by their rname.
 * Loading a Zone fetches the linked ZRoot and Share rows in full, unlike those tables' adapters,
 * which rebuild their zone as a name-only stub. The save, insert, update and delete overrides
 * first write the Zone row through the base adapter, then apply the same operation to the Zone's
 * Record contents through the Record adapter.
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
 * Table adapter for table Zone
 */
public final class Zone_Table extends ModelAdapter<Zone> {

  /**
   * Primary Key
   */
  public static final Property<String> zoneName = new Property<String>(Zone.class, "zoneName");

  public static final Property<String> ownerRecordName = new Property<String>(Zone.class, "ownerRecordName");

  public static final Property<String> zoneType = new Property<String>(Zone.class, "zoneType");

  public static final Property<String> syncToken = new Property<String>(Zone.class, "syncToken");

  public static final Property<Integer> others = new Property<Integer>(Zone.class, "others");

  public static final Property<Integer> initiaZone = new Property<Integer>(Zone.class, "initiaZone");

  public static final Property<Integer> upStatus = new Property<Integer>(Zone.class, "upStatus");

  public static final Property<String> root_rname = new Property<String>(Zone.class, "root_rname");

  public static final Property<String> share_rname = new Property<String>(Zone.class, "share_rname");

  /**
   * Order matches the nine columns of the insert and save statements and parameters 1 to 9 of the
   * binders.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{zoneName,ownerRecordName,zoneType,syncToken,others,initiaZone,upStatus,root_rname,share_rname};

  public Zone_Table(DBFlowDatabase database) {
    super(database);
  }

  @Override
  public Class<Zone> getTable() {
    return Zone.class;
  }

  @Override
  public Property getProperty(String name) {
    // Column names are quoted before the switch, so "share_rname" and "`share_rname`" both return
    // share_rname; unknown names throw.
    final String columnName = StringUtils.quoteIfNeeded(name);
    switch (columnName) {
      case "`others`": {
        return others;
      }
      case "`zoneName`": {
        return zoneName;
      }
      case "`zoneType`": {
        return zoneType;
      }
      case "`upStatus`": {
        return upStatus;
      }
      case "`root_rname`": {
        return root_rname;
      }
      case "`ownerRecordName`": {
        return ownerRecordName;
      }
      case "`initiaZone`": {
        return initiaZone;
      }
      case "`syncToken`": {
        return syncToken;
      }
      case "`share_rname`": {
        return share_rname;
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
  public void bindToInsertStatement(DatabaseStatement statement, Zone model) {
    // zoneName, zoneType and syncToken bind null as empty text. ownerRecordName alone keeps NULL,
    // through bindStringOrNull.
    if (model.getZoneName() != null) {
      statement.bindString(1, model.getZoneName());
    } else {
      statement.bindString(1, "");
    }
    statement.bindStringOrNull(2, model.getOwnerRecordName());
    if (model.getZoneType() != null) {
      statement.bindString(3, model.getZoneType());
    } else {
      statement.bindString(3, "");
    }
    if (model.getSyncToken() != null) {
      statement.bindString(4, model.getSyncToken());
    } else {
      statement.bindString(4, "");
    }
    // The three integer fields are bound as longs, with no null branch.
    statement.bindLong(5, model.getOthers());
    statement.bindLong(6, model.getInitiaZone());
    statement.bindLong(7, model.getUpStatus());
    // Links store only the referenced rname. A missing root or share gives NULL, and a linked one
    // with a null rname gives empty text.
    if (model.getRoot() != null){
      if (model.getRoot().getRname() != null) {
        statement.bindString(8, model.getRoot().getRname());
      } else {
        statement.bindString(8, "");
      }
    } else {
      statement.bindNull(8);
    }
    if (model.getShare() != null){
      if (model.getShare().getRname() != null) {
        statement.bindString(9, model.getShare().getRname());
      } else {
        statement.bindString(9, "");
      }
    } else {
      statement.bindNull(9);
    }
  }

  @Override
  public void bindToUpdateStatement(DatabaseStatement statement, Zone model) {
    if (model.getZoneName() != null) {
      statement.bindString(1, model.getZoneName());
    } else {
      statement.bindString(1, "");
    }
    statement.bindStringOrNull(2, model.getOwnerRecordName());
    if (model.getZoneType() != null) {
      statement.bindString(3, model.getZoneType());
    } else {
      statement.bindString(3, "");
    }
    if (model.getSyncToken() != null) {
      statement.bindString(4, model.getSyncToken());
    } else {
      statement.bindString(4, "");
    }
    statement.bindLong(5, model.getOthers());
    statement.bindLong(6, model.getInitiaZone());
    statement.bindLong(7, model.getUpStatus());
    if (model.getRoot() != null){
      if (model.getRoot().getRname() != null) {
        statement.bindString(8, model.getRoot().getRname());
      } else {
        statement.bindString(8, "");
      }
    } else {
      statement.bindNull(8);
    }
    if (model.getShare() != null){
      if (model.getShare().getRname() != null) {
        statement.bindString(9, model.getShare().getRname());
      } else {
        statement.bindString(9, "");
      }
    } else {
      statement.bindNull(9);
    }
    // Parameter 10 is the WHERE key and repeats the current zoneName. So a Zone named "z1" updates
    // the row keyed "z1" and cannot move that row to a new key.
    if (model.getZoneName() != null) {
      statement.bindString(10, model.getZoneName());
    } else {
      statement.bindString(10, "");
    }
  }

  @Override
  public void bindToDeleteStatement(DatabaseStatement statement, Zone model) {
    if (model.getZoneName() != null) {
      statement.bindString(1, model.getZoneName());
    } else {
      statement.bindString(1, "");
    }
  }

  @Override
  public String getCreationQuery() {
    // Two foreign keys point at ZRoot(rname) and Share(rname), with both table names looked up
    // through FlowManager.
    return "CREATE TABLE IF NOT EXISTS `Zone`(`zoneName` TEXT, `ownerRecordName` TEXT, `zoneType` TEXT, `syncToken` TEXT, `others` INTEGER, `initiaZone` INTEGER, `upStatus` INTEGER, `root_rname` TEXT, `share_rname` TEXT, PRIMARY KEY(`zoneName`), FOREIGN KEY(`root_rname`) REFERENCES "+ FlowManager.getTableName(ZRoot.class) + "(`rname`) ON UPDATE NO ACTION ON DELETE NO ACTION, FOREIGN KEY(`share_rname`) REFERENCES "+ FlowManager.getTableName(Share.class) + "(`rname`) ON UPDATE NO ACTION ON DELETE NO ACTION);";
  }

  @Override
  public Zone loadFromCursor(FlowCursor cursor, DatabaseWrapper databaseWrapper) {
    Zone model = new Zone();
    model.setZoneName(cursor.getStringOrDefault("zoneName", ""));
    // ownerRecordName is read without an explicit default, pairing with the null-keeping bind on
    // write.
    model.setOwnerRecordName(cursor.getStringOrDefault("ownerRecordName"));
    model.setZoneType(cursor.getStringOrDefault("zoneType", ""));
    model.setSyncToken(cursor.getStringOrDefault("syncToken", ""));
    model.setOthers(cursor.getIntOrDefault("others"));
    model.setInitiaZone(cursor.getIntOrDefault("initiaZone"));
    model.setUpStatus(cursor.getIntOrDefault("upStatus"));
    // Each non-NULL link runs a separate select on the same databaseWrapper, so loading one Zone
    // can issue two extra queries. querySingle leaves the field null when no row matches.
    int index_root_rname = cursor.getColumnIndex("root_rname");
    if (index_root_rname != -1 && !cursor.isNull(index_root_rname)) {
      model.setRoot(SQLite.select()
      .from(ZRoot.class)
      .where()
      .and(ZRoot_Table.rname.eq(cursor.getString(index_root_rname)))
      .querySingle(databaseWrapper));
    } else {
      model.setRoot(null);
    }
    int index_share_rname = cursor.getColumnIndex("share_rname");
    // The Share fetched here rebuilds its own zone as a name-only stub, so this lookup does not
    // recurse back into Zone loading.
    if (index_share_rname != -1 && !cursor.isNull(index_share_rname)) {
      model.setShare(SQLite.select()
      .from(Share.class)
      .where()
      .and(Share_Table.rname.eq(cursor.getString(index_share_rname)))
      .querySingle(databaseWrapper));
    } else {
      model.setShare(null);
    }
    model.getContents();
    return model;
  }

  @Override
  public boolean exists(Zone model, DatabaseWrapper wrapper) {
    // Count query on the zoneName clause; it reports whether that key is already stored.
    return SQLite.selectCountOf()
    .from(Zone.class)
    .where(getPrimaryConditionClause(model))
    .hasData(wrapper);
  }

  @Override
  public OperatorGroup getPrimaryConditionClause(Zone model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(zoneName.eq(model.getZoneName()));
    return clause;
  }

  @Override
  public boolean delete(Zone model, DatabaseWrapper wrapper) {
    // The Zone row is deleted before its contents. The returned flag reflects only the Zone
    // delete, and the results of the Record deletes are ignored.
    boolean successful =  super.delete(model, wrapper);
    if(model.getContents() != null) {
      ModelAdapter<Record> contentsAdapter = (ModelAdapter<Record>)FlowManager.getModelAdapter(Record.class);;
      contentsAdapter.deleteAll(model.getContents(), wrapper);
    }
    // contents is set to null whether or not the Zone delete succeeded.
    model.setContents(null);
    return successful;
  }

  @Override
  public boolean save(Zone model, DatabaseWrapper wrapper) {
    // The base save runs first. A null contents list skips the Record cascade, and the returned
    // flag reflects the Zone only.
    boolean successful =  super.save(model, wrapper);
    if(model.getContents() != null) {
      ModelAdapter<Record> contentsAdapter = (ModelAdapter<Record>)FlowManager.getModelAdapter(Record.class);;
      contentsAdapter.saveAll(model.getContents(), wrapper);
    }
    return successful;
  }

  @Override
  public long insert(Zone model, DatabaseWrapper wrapper) {
    // The returned id comes from the Zone insert. Records are inserted afterwards and do not
    // affect it.
    long id =   super.insert(model, wrapper);
    if(model.getContents() != null) {
      ModelAdapter<Record> contentsAdapter = (ModelAdapter<Record>)FlowManager.getModelAdapter(Record.class);;
      contentsAdapter.insertAll(model.getContents(), wrapper);
    }
    return id;
  }

  @Override
  public boolean update(Zone model, DatabaseWrapper wrapper) {
    // Records are updated even when the Zone update reports failure.
    boolean successful =  super.update(model, wrapper);
    if(model.getContents() != null) {
      ModelAdapter<Record> contentsAdapter = (ModelAdapter<Record>)FlowManager.getModelAdapter(Record.class);;
      contentsAdapter.updateAll(model.getContents(), wrapper);
    }
    return successful;
  }

  @Override
  public String getDeleteStatementQuery() {
    return "DELETE FROM `Zone` WHERE `zoneName`=?";
  }

  @Override
  public String getInsertStatementQuery() {
    return "INSERT INTO `Zone`(`zoneName`,`ownerRecordName`,`zoneType`,`syncToken`,`others`,`initiaZone`,`upStatus`,`root_rname`,`share_rname`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public String getSaveStatementQuery() {
    // INSERT OR REPLACE makes this statement an upsert on zoneName.
    return "INSERT OR REPLACE INTO `Zone`(`zoneName`,`ownerRecordName`,`zoneType`,`syncToken`,`others`,`initiaZone`,`upStatus`,`root_rname`,`share_rname`) VALUES (?,?,?,?,?,?,?,?,?)";
  }

  @Override
  public String getTableName() {
    return "`Zone`";
  }

  @Override
  public String getUpdateStatementQuery() {
    // All nine columns are rewritten, including both links, so an update with a null root sets
    // root_rname to NULL.
    return "UPDATE `Zone` SET `zoneName`=?,`ownerRecordName`=?,`zoneType`=?,`syncToken`=?,`others`=?,`initiaZone`=?,`upStatus`=?,`root_rname`=?,`share_rname`=? WHERE `zoneName`=?";
  }
}
