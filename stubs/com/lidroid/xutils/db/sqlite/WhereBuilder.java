/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.sqlite.WhereBuilder (xUtils is not served by any registry),
 * written from the app's calls: WhereBuilder.b(column, op, value).and(column, op, value)... given to
 * DbUtils.delete/update and Selector.where (NoteDao, StudyRecordDao, SyncRecordDao, MessageLoader,
 * ClassUserLoader). Values are bound as SQL arguments; "!=" is SQL's "<>"; a null value makes
 * "= null" into "IS NULL" and "<> null" into "IS NOT NULL".
 */
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

public class WhereBuilder {

    private final StringBuilder clause = new StringBuilder();
    private final List<Object> args = new ArrayList<Object>();

    private WhereBuilder() {
    }

    public static WhereBuilder b(String columnName, String op, Object value) {
        return new WhereBuilder().append(null, columnName, op, value);
    }

    public WhereBuilder and(String columnName, String op, Object value) {
        return append("AND", columnName, op, value);
    }

    private WhereBuilder append(String logic, String columnName, String op, Object value) {
        if (logic != null && clause.length() > 0) {
            clause.append(' ').append(logic).append(' ');
        }
        if ("!=".equals(op)) {
            op = "<>";
        }
        clause.append(columnName);
        if (value == null) {
            if ("=".equals(op)) {
                clause.append(" IS NULL");
            } else if ("<>".equals(op)) {
                clause.append(" IS NOT NULL");
            } else {
                clause.append(' ').append(op).append(" NULL");
            }
        } else {
            // The value is bound as a '?' argument, whereas xUtils 2.x writes it into the clause
            // text itself.
            clause.append(' ').append(op).append(" ?");
            args.add(value);
        }
        return this;
    }

    /** The condition, with '?' for each value of getArgs(). */
    @Override
    public String toString() {
        return clause.toString();
    }

    public List<Object> getArgs() {
        return args;
    }
}
