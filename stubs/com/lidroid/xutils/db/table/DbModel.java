/*
 * Stands in for xUtils 2.x com.lidroid.xutils.db.table.DbModel (xUtils is not served by any registry),
 * written from the app's calls: one row of DbUtils.findDbModelAll(SqlInfo), read by result column name
 * (getInt, getString) in StudyRecordDao and UserLoader.
 */
package com.lidroid.xutils.db.table;

import java.util.HashMap;

public class DbModel {

    private final HashMap<String, String> dataMap = new HashMap<String, String>();

    public void add(String columnName, String valueStr) {
        dataMap.put(columnName, valueStr);
    }

    /** The column's value; a NULL (or absent) column reads as null. */
    public String getString(String columnName) {
        return dataMap.get(columnName);
    }

    /** The column's value as an int; a NULL (or absent) column reads as 0. */
    public int getInt(String columnName) {
        String value = dataMap.get(columnName);
        return value == null ? 0 : Integer.parseInt(value);
    }
}
