/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.sqlite.Selector (xUtils is not served by any registry),
 * written from the app's calls: Selector.from(Class).where(column, op, value) or .where(WhereBuilder),
 * .and(column, op, value)..., .orderBy(column, desc), given to DbUtils.findFirst/findAll/count
 * (the DAOs, MessageLoader, ClassUserLoader, UserLoader, MyClassLoader, UFilePlugin).
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class Selector {

    private final Class<?> entityType;
    private WhereBuilder whereBuilder;
    private final List<String> orderBy = new ArrayList<String>();

    private Selector(Class<?> entityType) {
        this.entityType = entityType;
    }

    public static Selector from(Class<?> entityType) {
        return new Selector(entityType);
    }

    public Selector where(WhereBuilder whereBuilder) {
        this.whereBuilder = whereBuilder;
        return this;
    }

    public Selector where(String columnName, String op, Object value) {
        this.whereBuilder = WhereBuilder.b(columnName, op, value);
        return this;
    }

    public Selector and(String columnName, String op, Object value) {
        if (whereBuilder == null) {
            return where(columnName, op, value);
        }
        whereBuilder.and(columnName, op, value);
        return this;
    }

    public Selector orderBy(String columnName, boolean desc) {
        orderBy.add(columnName + (desc ? " DESC" : " ASC"));
        return this;
    }

    public Class<?> getEntityType() {
        return entityType;
    }

    /** The condition, or null when none was given. */
    public WhereBuilder getWhereBuilder() {
        return whereBuilder;
    }

    /** "col DESC, col2 ASC", or "" when no order was given. */
    public String getOrderBy() {
        StringBuilder sb = new StringBuilder();
        for (String item : orderBy) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(item);
        }
        return sb.toString();
    }
}
