// Stand-in for the cybenia database library's @OneToMany, written for this project; an inert marker
// (the generated Zone_Table does the cascading it describes).
package com.cybenia.annotation;

public @interface OneToMany {
  Method[] methods() default {};

  String variableName() default "";

  enum Method { LOAD, DELETE, SAVE, ALL }
}
