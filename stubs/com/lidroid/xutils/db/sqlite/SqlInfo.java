/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.sqlite.SqlInfo (xUtils is not served by any registry),
 * written from the app's calls: new SqlInfo(sql) and new SqlInfo(sql, args...) given to
 * DbUtils.findDbModelAll (StudyRecordDao, UserLoader); the args fill the sql's '?' in order.
 */
package com.lidroid.xutils.db.sqlite;

public class SqlInfo {

    private final String sql;
    private final Object[] bindArgs;

    public SqlInfo(String sql) {
        this(sql, new Object[0]);
    }

    public SqlInfo(String sql, Object... bindArgs) {
        this.sql = sql;
        this.bindArgs = bindArgs == null ? new Object[0] : bindArgs;
    }

    public String getSql() {
        return sql;
    }

    public Object[] getBindArgs() {
        return bindArgs;
    }
}
