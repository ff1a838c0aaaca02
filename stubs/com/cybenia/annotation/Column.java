// Stand-in for the cybenia database library's @Column, written for this project; an inert marker.
package com.cybenia.annotation;

public @interface Column {
  String name() default "";
}
