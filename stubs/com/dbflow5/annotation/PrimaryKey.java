// Stand-in for DBFlow 5's @PrimaryKey, written for this project; an inert marker.
package com.dbflow5.annotation;

public @interface PrimaryKey {}
