// Stand-in for the cybenia database library's @ForeignKey, written for this project; an inert marker.
package com.cybenia.annotation;

public @interface ForeignKey {
  boolean stubbedRelationship() default false;
}
