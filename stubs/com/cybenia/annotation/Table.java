// Stand-in for the cybenia database library's @Table, written for this project. No annotation
// processor runs: the adapters are already generated, so this marker is inert.
package com.cybenia.annotation;

public @interface Table {
  Class<?> database();
}
