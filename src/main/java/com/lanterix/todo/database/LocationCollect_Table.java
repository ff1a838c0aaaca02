/*
 * Maps the LocationCollect model to a SQLite table keyed by the TEXT column id, with REAL lat and
 * lng columns, a TEXT name and an INTEGER noData. The Property fields name the columns for
 * queries. The binders copy getters into the numbered placeholders of the SQL strings at the
 * bottom, and loadFromCursor builds a model from a result row. A null id or name is stored as "",
 * and each binder's index order must follow its query's column list.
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
public final class LocationCollect_Table extends ModelAdapter<LocationCollect> {
  /**
   * Primary Key.
   */
  public static final Property<String> id = new Property<String>(LocationCollect.class, "id");

  /**
   * The column name</br>The type affinity: REAL
   */
  public static final Property<Double> lat = new Property<Double>(LocationCollect.class, "lat");

  /**
   * The column name</br>The type affinity: REAL
   */
  public static final Property<Double> lng = new Property<Double>(LocationCollect.class, "lng");

  /**
   * The column name</br>The type affinity: TEXT
   */
  public static final Property<String> name = new Property<String>(LocationCollect.class, "name");

  /**
   * The column name</br>The type affinity: INTEGER
   */
  public static final Property<Integer> noData = new Property<Integer>(LocationCollect.class, "noData");

  /**
   * Same order as the creation and insert column lists, so entry i corresponds to bind position
   * i+1: id is 1, lat 2, lng 3, name 4 and noData 5.
   */
  public static final IProperty[] ALL_COLUMN_PROPERTIES = new IProperty[]{id, lat, lng, name, noData};

  public LocationCollect_Table(DBFlowDatabase databaseDefinition) {
    super(databaseDefinition);
  }

  @Override
  public final Class<LocationCollect> getTable() {
    return LocationCollect.class;
  }

  /**
   * Backtick-quotes the name before the case-sensitive match, so "lng" and "`lng`" resolve to lng,
   * while "nodata" becomes "`nodata`" and throws IllegalArgumentException.
   */
  @Override
  public final Property getProperty(String columnName) {
    columnName = StringUtils.quoteIfNeeded(columnName);
    switch (columnName) {
      case "`id`": {
        return id;
      }

      case "`lat`": {
        return lat;
      }

      case "`lng`": {
        return lng;
      }

      case "`name`": {
        return name;
      }

      case "`noData`": {
        return noData;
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
   * Positions 1 to 5 follow the insert and save column lists. Id and name become "" when null, so
   * a null id is stored as the key "".
   */
  @Override
  public final void bindToInsertStatement(DatabaseStatement statement, LocationCollect model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }

    // The coordinates are bound as doubles for the REAL columns, and noData is bound as a long at
    // position 5.
    statement.bindDouble(2, model.getLat());
    statement.bindDouble(3, model.getLng());
    if (model.getName() != null) {
      statement.bindString(4, model.getName());
    } else {
      statement.bindString(4, "");
    }

    statement.bindLong(5, model.getNoData());
  }

  /**
   * Binds the five SET values, then the id again at position 6 for WHERE `id`=?. Both come from
   * getId, so the row changed is the one stored under the model's current id.
   */
  @Override
  public final void bindToUpdateStatement(DatabaseStatement statement, LocationCollect model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }

    statement.bindDouble(2, model.getLat());
    statement.bindDouble(3, model.getLng());
    if (model.getName() != null) {
      statement.bindString(4, model.getName());
    } else {
      statement.bindString(4, "");
    }

    statement.bindLong(5, model.getNoData());
    // Left unbound, the WHERE placeholder would be NULL in SQLite; `id`=NULL matches no row, so
    // the update would change nothing.
    if (model.getId() != null) {
      statement.bindString(6, model.getId());
    } else {
      statement.bindString(6, "");
    }
  }

  /**
   * Binds only the id for the delete, using "" for a null id as the insert does.
   */
  @Override
  public final void bindToDeleteStatement(DatabaseStatement statement, LocationCollect model) {
    if (model.getId() != null) {
      statement.bindString(1, model.getId());
    } else {
      statement.bindString(1, "");
    }
  }

  /**
   * Reads each column by name into a new model. Id and name fall back to "", and the numeric
   * columns use the library defaults.
   */
  @Override
  public final LocationCollect loadFromCursor(FlowCursor cursor, DatabaseWrapper wrapper) {
    LocationCollect model = new LocationCollect();
    model.setId(cursor.getStringOrDefault("id", ""));
    model.setLat(cursor.getDoubleOrDefault("lat"));
    model.setLng(cursor.getDoubleOrDefault("lng"));
    model.setName(cursor.getStringOrDefault("name", ""));
    model.setNoData(cursor.getIntOrDefault("noData"));
    return model;
  }

  /**
   * Counts rows that match the id clause, so true means a row with this model's id is already
   * stored.
   */
  @Override
  public final boolean exists(LocationCollect model, DatabaseWrapper wrapper) {
    return SQLite.selectCountOf().from(LocationCollect.class).where(getPrimaryConditionClause(model)).hasData(wrapper);
  }

  @Override
  public final OperatorGroup getPrimaryConditionClause(LocationCollect model) {
    OperatorGroup clause = OperatorGroup.clause();
    clause.and(id.eq(model.getId()));
    return clause;
  }

  /**
   * id is the only primary key, so the save query's INSERT OR REPLACE overwrites a row with the
   * same id, while the plain insert fails with a constraint error.
   */
  @Override
  public final String getCreationQuery() {
    return "CREATE TABLE IF NOT EXISTS `LocationCollect`(`id` TEXT, `lat` REAL, `lng` REAL, `name` TEXT, `noData` INTEGER, PRIMARY KEY(`id`))";
  }

  @Override
  public final String getDeleteStatementQuery() {
    return "DELETE FROM `LocationCollect` WHERE `id`=?";
  }

  @Override
  public final String getInsertStatementQuery() {
    return "INSERT INTO `LocationCollect`(`id`,`lat`,`lng`,`name`,`noData`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getSaveStatementQuery() {
    return "INSERT OR REPLACE INTO `LocationCollect`(`id`,`lat`,`lng`,`name`,`noData`) VALUES (?,?,?,?,?)";
  }

  @Override
  public final String getTableName() {
    return "`LocationCollect`";
  }

  /**
   * Six placeholders: five SET values plus the id in WHERE, filled in that order by
   * bindToUpdateStatement.
   */
  @Override
  public final String getUpdateStatementQuery() {
    return "UPDATE `LocationCollect` SET `id`=?,`lat`=?,`lng`=?,`name`=?,`noData`=? WHERE `id`=?";
  }
}
