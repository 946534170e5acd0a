/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.annotation.Table (xUtils is not served by any registry),
 * written from the app's calls: @Table(name = "...") on the classes DbUtils stores (SysNotify, UFilePlugin).
 * Without it the table is named after the class (its full name with '.' turned into '_').
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Table {
    String name() default "";
}
