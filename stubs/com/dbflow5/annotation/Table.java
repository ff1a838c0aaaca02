// Stand-in for DBFlow 5's @Table, written for this project. No annotation
// processor runs: the adapters are already generated, so this marker is inert.
package com.dbflow5.annotation;

public @interface Table {
  Class<?> database();
}
