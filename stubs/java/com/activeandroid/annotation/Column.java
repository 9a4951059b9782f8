// Stand-in for ActiveAndroid 3.1 API (not served here): only the members this app calls.
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A Model field stored as a table column (named after the field when no name is given). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";

    /** Whether the column gets an index. */
    boolean index() default false;
}
