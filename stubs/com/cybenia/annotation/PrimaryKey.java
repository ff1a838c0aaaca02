// Stand-in for the cybenia database library's @PrimaryKey, written for this project; an inert marker.
package com.cybenia.annotation;

public @interface PrimaryKey {}
