// Stand-in for DBFlow 5's Model, written for this project: a stored model.
package com.dbflow5.structure;

public interface Model {
  boolean save();
}
