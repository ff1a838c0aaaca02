// Stand-in for DBFlow 5's @OneToMany, written for this project; an inert marker
// (the generated Zone_Table does the cascading it describes).
package com.dbflow5.annotation;

public @interface OneToMany {
  Method[] methods() default {};

  String variableName() default "";

  enum Method { LOAD, DELETE, SAVE, ALL }
}
