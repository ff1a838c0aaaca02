// Stand-in for DBFlow 5's BaseModel, written for this project: the models'
// save() and delete() go through the generated adapter of their class. No fields, and no members
// beyond these two, so that nothing clashes with the models' own.
package com.dbflow5.structure;

import com.dbflow5.adapter.ModelAdapter;
import com.dbflow5.config.FlowManager;

public class BaseModel implements Model {
  /** Writes this model (an existing row is updated in place). */
  @Override
  public boolean save() {
    return adapterOfThis().save(this, FlowManager.getDatabaseForTable(getClass()));
  }

  /** Deletes this model's row; true when a row was deleted. */
  public boolean delete() {
    return adapterOfThis().delete(this, FlowManager.getDatabaseForTable(getClass()));
  }

  @SuppressWarnings("unchecked")
  private ModelAdapter<BaseModel> adapterOfThis() {
    return (ModelAdapter<BaseModel>) (ModelAdapter<?>) FlowManager.getModelAdapter(getClass());
  }
}
