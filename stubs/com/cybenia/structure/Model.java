// Stand-in for the cybenia database library's Model, written for this project: a stored model.
package com.cybenia.structure;

public interface Model {
  boolean save();
}
