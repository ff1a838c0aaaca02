// Stand-in for DBFlow 5's @Column, written for this project; an inert marker.
package com.dbflow5.annotation;

public @interface Column {
  String name() default "";
}
