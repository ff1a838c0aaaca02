// Stand-in for DBFlow 5's @ForeignKey, written for this project; an inert marker.
package com.dbflow5.annotation;

public @interface ForeignKey {
  boolean stubbedRelationship() default false;
}
