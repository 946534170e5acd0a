/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.annotation.Id (xUtils is not served by any registry),
 * written from the app's calls: @Id and @Id(column = "...") mark the primary-key field of a DbUtils table
 * (SysNotify, UFilePlugin). The column is named by `column`, else by the field. An int/long id is
 * auto-increment: 0 means "not saved yet".
 */
package com.lidroid.xutils.db.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Id {
    String column() default "";
}
