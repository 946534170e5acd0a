/*
 * Stands in for xUtils 2.x com.lidroid.xutils.DbUtils (xUtils is not served by any registry), written from the
 * app's calls (record/dao, course/bookmark and course/note DAOs, MessageLoader, ClassUserLoader, UserLoader,
 * MyClassLoader, cordova UFilePlugin): a small ORM over android.database.sqlite.
 *
 * How a class becomes a table:
 * - table name: @Table(name = "..."), else the class's full name with '.' turned into '_';
 * - id column: the field marked @Id (column named by @Id(column = "..."), else by the field), else the field
 *   named "id"; an int/Integer/long/Long id is INTEGER PRIMARY KEY AUTOINCREMENT and 0 means "not saved yet";
 * - other columns: every non-static, non-transient, non-synthetic field of the class and its superclasses whose
 *   type is int, long, boolean, double, float (or their boxes), String or java.util.Date, named by the field's
 *   name (INTEGER for whole numbers, booleans (1/0) and Dates (milliseconds), REAL, TEXT); fields of other types
 *   are not stored.
 * Rows are read back into a new instance made with the class's no-argument constructor; a class without one
 * (e.g. a non-static inner class) reads back as null, as in xUtils.
 * Finding in, counting in, updating or deleting from a table that was never created gives null / 0 / nothing.
 */
package com.lidroid.xutils;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import com.lidroid.xutils.db.annotation.Id;
import com.lidroid.xutils.db.annotation.Table;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.SqlInfo;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.db.table.DbModel;
import com.lidroid.xutils.exception.DbException;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Maps plain Java classes to SQLite tables by reflection. create and getInstance keep one open
 * database per file path, and TableInfo.get builds each class's table description once and caches
 * it. Each public call first checks for the table, or creates it, and then either turns entities
 * into bound SQL (INSERT, REPLACE, UPDATE, DELETE) or turns query rows back into new instances.
 * Every bound value passes through toDbValue, so booleans and Dates are written and compared as
 * numbers. Read and delete calls on a missing table return early instead of failing.
 */
public class DbUtils {

    private static final String TAG = "DbUtils";

    /**
     * Instances are keyed by the database file's absolute path, unlike xUtils, which keys them by
     * database name. So the same dbName in two folders gives two separate databases here.
     */
    private static final HashMap<String, DbUtils> daoMap = new HashMap<String, DbUtils>();
    private static final HashMap<Class<?>, TableInfo> tableMap = new HashMap<Class<?>, TableInfo>();

    private final SQLiteDatabase database;
    private final Set<String> existingTables = Collections.synchronizedSet(new HashSet<String>());

    private DbUtils(SQLiteDatabase database) {
        this.database = database;
    }

    /** The database dbName in the app's databases folder. */
    public static DbUtils create(Context context, String dbName) {
        return getInstance(context.getDatabasePath(dbName));
    }

    /** The database dbName in the folder dbDir (made when missing). */
    public static DbUtils create(Context context, String dbDir, String dbName) {
        return getInstance(new File(dbDir, dbName));
    }

    private static synchronized DbUtils getInstance(File dbFile) {
        String key = dbFile.getAbsolutePath();
        DbUtils dao = daoMap.get(key);
        if (dao == null || !dao.database.isOpen()) {
            File dir = dbFile.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            dao = new DbUtils(SQLiteDatabase.openOrCreateDatabase(dbFile, null));
            daoMap.put(key, dao);
        }
        return dao;
    }

    // ------------------------------------------------------------------ tables

    public void createTableIfNotExist(Class<?> entityType) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (tableIsExist(table)) {
            return;
        }
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table.name).append(" (");
        sql.append(table.idColumn).append(table.autoIncrement ? " INTEGER PRIMARY KEY AUTOINCREMENT"
                : " " + sqlType(table.idField.getType()) + " PRIMARY KEY");
        for (int i = 0; i < table.fields.size(); i++) {
            sql.append(", ").append(table.columns.get(i)).append(' ').append(sqlType(table.fields.get(i).getType()));
        }
        sql.append(')');
        execNonQuery(sql.toString());
        existingTables.add(table.name);
    }

    private boolean tableIsExist(TableInfo table) throws DbException {
        if (existingTables.contains(table.name)) {
            return true;
        }
        Cursor cursor = query("SELECT COUNT(*) FROM sqlite_master WHERE type = 'table' AND name = ?",
                Collections.<Object>singletonList(table.name));
        try {
            if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
                existingTables.add(table.name);
                return true;
            }
            return false;
        } finally {
            cursor.close();
        }
    }

    // ------------------------------------------------------------------ writing

    /** Inserts the entity; a not-yet-saved auto-increment id is filled in with the new row's id. */
    public void save(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        // Unlike xUtils, whose save leaves the entity's id untouched (saveBindingId is the call
        // that fills it in), this stub's save writes the new row id back into an unsaved
        // auto-increment id.
        createTableIfNotExist(entity.getClass());
        insert(table, entity, false);
    }

    public void saveAll(List<?> entities) throws DbException {
        for (Object entity : entities) {
            save(entity);
        }
    }

    /**
     * An entity whose id is set replaces the row with that id (inserted when there is none); one whose
     * auto-increment id is 0 is inserted and given the new row's id.
     */
    public void saveOrUpdate(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        createTableIfNotExist(entity.getClass());
        insert(table, entity, !table.isEmptyId(table.getValue(table.idField, entity)));
    }

    /** Updates the row with the entity's id: the named columns, or all of them when none are named. */
    public void update(Object entity, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableIsExist(table)) {
            return;
        }
        Object idValue = table.getValue(table.idField, entity);
        if (table.isEmptyId(idValue)) {
            throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
        }
        updateWhere(table, entity, WhereBuilder.b(table.idColumn, "=", idValue), updateColumnNames);
    }

    /** Updates the rows matching whereBuilder with the entity's values of the named columns (all when none). */
    public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableIsExist(table)) {
            return;
        }
        updateWhere(table, entity, whereBuilder, updateColumnNames);
    }

    public void updateAll(List<?> entities, String... updateColumnNames) throws DbException {
        for (Object entity : entities) {
            update(entity, updateColumnNames);
        }
    }

    /** Deletes the row with the entity's id. */
    public void delete(Object entity) throws DbException {
        TableInfo table = TableInfo.get(entity.getClass());
        if (!tableIsExist(table)) {
            return;
        }
        Object idValue = table.getValue(table.idField, entity);
        if (table.isEmptyId(idValue)) {
            throw new DbException("this entity[" + entity.getClass() + "]'s id value is null");
        }
        deleteWhere(table, WhereBuilder.b(table.idColumn, "=", idValue));
    }

    /** Deletes every row of the class's table. */
    public void delete(Class<?> entityType) throws DbException {
        delete(entityType, null);
    }

    /** Deletes the rows matching whereBuilder (every row when it is null). */
    public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) {
            return;
        }
        deleteWhere(table, whereBuilder);
    }

    public void deleteAll(List<?> entities) throws DbException {
        for (Object entity : entities) {
            delete(entity);
        }
    }

    public void execNonQuery(String sql) throws DbException {
        try {
            database.execSQL(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    // ------------------------------------------------------------------ reading

    public <T> T findById(Class<T> entityType, Object idValue) throws DbException {
        TableInfo table = TableInfo.get(entityType);
        if (!tableIsExist(table)) {
            return null;
        }
        WhereBuilder where = WhereBuilder.b(table.idColumn, "=", idValue);
        List<T> result = findAll(table, entityType, where, "", 1);
        return result.isEmpty() ? null : result.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> T findFirst(Selector selector) throws DbException {
        TableInfo table = TableInfo.get(selector.getEntityType());
        if (!tableIsExist(table)) {
            return null;
        }
        List<Object> result = findAll(table, (Class<Object>) selector.getEntityType(),
                selector.getWhereBuilder(), selector.getOrderBy(), 1);
        return result.isEmpty() ? null : (T) result.get(0);
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> findAll(Selector selector) throws DbException {
        TableInfo table = TableInfo.get(selector.getEntityType());
        if (!tableIsExist(table)) {
            return null;
        }
        return (List<T>) findAll(table, (Class<Object>) selector.getEntityType(),
                selector.getWhereBuilder(), selector.getOrderBy(), 0);
    }

    public <T> List<T> findAll(Class<T> entityType) throws DbException {
        return findAll(Selector.from(entityType));
    }

    public long count(Selector selector) throws DbException {
        TableInfo table = TableInfo.get(selector.getEntityType());
        if (!tableIsExist(table)) {
            return 0;
        }
        WhereBuilder where = selector.getWhereBuilder();
        String sql = "SELECT COUNT(*) FROM " + table.name + (where == null ? "" : " WHERE " + where);
        Cursor cursor = query(sql, where == null ? null : where.getArgs());
        try {
            return cursor.moveToFirst() ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    /** Each row of the query as a DbModel keyed by result column name. */
    public List<DbModel> findDbModelAll(SqlInfo sqlInfo) throws DbException {
        List<DbModel> result = new ArrayList<DbModel>();
        Cursor cursor = query(sqlInfo.getSql(), Arrays.asList(sqlInfo.getBindArgs()));
        try {
            while (cursor.moveToNext()) {
                DbModel model = new DbModel();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    model.add(cursor.getColumnName(i), cursor.getString(i));
                }
                result.add(model);
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    // ------------------------------------------------------------------ SQL

    private void insert(TableInfo table, Object entity, boolean replace) throws DbException {
        List<String> columns = new ArrayList<String>();
        List<Object> values = new ArrayList<Object>();
        Object idValue = table.getValue(table.idField, entity);
        boolean newId = table.autoIncrement && table.isEmptyId(idValue);
        if (!newId) {
            columns.add(table.idColumn);
            values.add(idValue);
        }
        for (int i = 0; i < table.fields.size(); i++) {
            columns.add(table.columns.get(i));
            values.add(table.getValue(table.fields.get(i), entity));
        }
        StringBuilder sql = new StringBuilder(replace ? "REPLACE INTO " : "INSERT INTO ").append(table.name);
        if (columns.isEmpty()) {
            sql.append(" DEFAULT VALUES");
        } else {
            StringBuilder marks = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                marks.append(i == 0 ? "?" : ", ?");
            }
            sql.append(" (").append(join(columns)).append(") VALUES (").append(marks).append(')');
        }
        long rowId;
        SQLiteStatement statement = compile(sql.toString(), values);
        try {
            rowId = statement.executeInsert();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            statement.close();
        }
        if (rowId == -1) {
            throw new DbException("insert into " + table.name + " failed");
        }
        if (newId) {
            Class<?> idType = table.idField.getType();
            table.setValue(table.idField, entity,
                    (idType == int.class || idType == Integer.class) ? (Object) (int) rowId : (Object) rowId);
        }
    }

    private void updateWhere(TableInfo table, Object entity, WhereBuilder where, String... updateColumnNames)
            throws DbException {
        List<String> names = updateColumnNames == null || updateColumnNames.length == 0
                ? table.columns : Arrays.asList(updateColumnNames);
        StringBuilder sets = new StringBuilder();
        List<Object> values = new ArrayList<Object>();
        for (String name : names) {
            Field field = table.fieldOf(name);
            if (field == null) {
                continue;
            }
            sets.append(sets.length() == 0 ? "" : ", ").append(name).append(" = ?");
            values.add(table.getValue(field, entity));
        }
        if (sets.length() == 0) {
            throw new DbException("no column of " + table.name + " in " + names);
        }
        String sql = "UPDATE " + table.name + " SET " + sets;
        if (where != null) {
            sql += " WHERE " + where;
            values.addAll(where.getArgs());
        }
        executeUpdateDelete(sql, values);
    }

    private void deleteWhere(TableInfo table, WhereBuilder where) throws DbException {
        String sql = "DELETE FROM " + table.name;
        List<Object> values = new ArrayList<Object>();
        if (where != null) {
            sql += " WHERE " + where;
            values.addAll(where.getArgs());
        }
        executeUpdateDelete(sql, values);
    }

    private void executeUpdateDelete(String sql, List<Object> values) throws DbException {
        SQLiteStatement statement = compile(sql, values);
        try {
            statement.executeUpdateDelete();
        } catch (SQLException e) {
            throw new DbException(e);
        } finally {
            statement.close();
        }
    }

    private SQLiteStatement compile(String sql, List<Object> values) throws DbException {
        SQLiteStatement statement;
        try {
            statement = database.compileStatement(sql);
        } catch (SQLException e) {
            throw new DbException(e);
        }
        for (int i = 0; i < values.size(); i++) {
            Object value = toDbValue(values.get(i));
            int index = i + 1;
            if (value == null) {
                statement.bindNull(index);
            } else if (value instanceof String) {
                statement.bindString(index, (String) value);
            } else if (value instanceof Double || value instanceof Float) {
                statement.bindDouble(index, ((Number) value).doubleValue());
            } else {
                statement.bindLong(index, ((Number) value).longValue());
            }
        }
        return statement;
    }

    private <T> List<T> findAll(TableInfo table, Class<T> entityType, WhereBuilder where, String orderBy, int limit)
            throws DbException {
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.name);
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null && orderBy.length() > 0) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit > 0) {
            sql.append(" LIMIT ").append(limit);
        }
        List<T> result = new ArrayList<T>();
        Cursor cursor = query(sql.toString(), where == null ? null : where.getArgs());
        try {
            while (cursor.moveToNext()) {
                result.add(table.newEntity(entityType, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /** A query; the values are given to SQLite as text and take the compared column's type. */
    private Cursor query(String sql, List<Object> values) throws DbException {
        String[] args = null;
        if (values != null && !values.isEmpty()) {
            args = new String[values.size()];
            for (int i = 0; i < args.length; i++) {
                Object value = toDbValue(values.get(i));
                args[i] = value == null ? null : value.toString();
            }
        }
        try {
            return database.rawQuery(sql, args);
        } catch (SQLException e) {
            throw new DbException(e);
        }
    }

    /** A field value as stored: booleans as 1/0, Dates as milliseconds, numbers and strings as they are. */
    private static Object toDbValue(Object value) {
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1 : 0;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value == null || value instanceof Number || value instanceof String) {
            return value;
        }
        return value.toString();
    }

    private static String sqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        }
        if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }

    private static String join(List<String> items) {
        StringBuilder sb = new StringBuilder();
        for (String item : items) {
            sb.append(sb.length() == 0 ? "" : ", ").append(item);
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------ class <-> table

    private static final class TableInfo {
        final String name;
        final Field idField;
        final String idColumn;
        final boolean autoIncrement;
        final List<Field> fields = new ArrayList<Field>();     // without the id
        final List<String> columns = new ArrayList<String>();  // same order as fields

        static TableInfo get(Class<?> entityType) throws DbException {
            synchronized (tableMap) {
                TableInfo table = tableMap.get(entityType);
                if (table == null) {
                    table = new TableInfo(entityType);
                    tableMap.put(entityType, table);
                }
                return table;
            }
        }

        private TableInfo(Class<?> entityType) throws DbException {
            Table tableAnnotation = entityType.getAnnotation(Table.class);
            name = tableAnnotation != null && tableAnnotation.name().length() > 0
                    ? tableAnnotation.name() : entityType.getName().replace('.', '_');

            // Only the Java transient modifier keeps a field out, and each column is named after
            // its field. xUtils' own @Column and @Transient annotations are not read here, so a
            // class relying on them gets different columns than in xUtils.
            List<Field> all = new ArrayList<Field>();
            for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    int modifiers = field.getModifiers();
                    if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || field.isSynthetic()
                            || !isColumnType(field.getType())) {
                        continue;
                    }
                    field.setAccessible(true);
                    all.add(field);
                }
            }
            Field id = null;
            for (Field field : all) {
                if (field.getAnnotation(Id.class) != null) {
                    id = field;
                    break;
                }
            }
            // xUtils also falls back to a field named "_id" after "id". This stub does not, so
            // such a class throws here instead of being mapped.
            if (id == null) {
                for (Field field : all) {
                    if (field.getName().equals("id")) {
                        id = field;
                        break;
                    }
                }
            }
            if (id == null) {
                throw new DbException("the class[" + entityType + "]'s id field not found");
            }
            idField = id;
            Id idAnnotation = id.getAnnotation(Id.class);
            idColumn = idAnnotation != null && idAnnotation.column().length() > 0 ? idAnnotation.column() : id.getName();
            Class<?> idType = id.getType();
            autoIncrement = idType == int.class || idType == Integer.class || idType == long.class || idType == Long.class;
            for (Field field : all) {
                if (field != id && !columns.contains(field.getName()) && !field.getName().equals(idColumn)) {
                    fields.add(field);
                    columns.add(field.getName());
                }
            }
        }

        /**
         * xUtils also stores byte, short, char, byte[] and java.sql.Date fields (and their boxes).
         * This stub drops fields of those types from the table, so their values are neither saved
         * nor read back.
         */
        static boolean isColumnType(Class<?> type) {
            return type == int.class || type == Integer.class || type == long.class || type == Long.class
                    || type == boolean.class || type == Boolean.class || type == double.class || type == Double.class
                    || type == float.class || type == Float.class || type == String.class || type == Date.class;
        }

        boolean isEmptyId(Object idValue) {
            return idValue == null || (autoIncrement && ((Number) idValue).longValue() == 0);
        }

        Field fieldOf(String column) {
            if (column.equals(idColumn)) {
                return idField;
            }
            int index = columns.indexOf(column);
            return index < 0 ? null : fields.get(index);
        }

        Object getValue(Field field, Object entity) throws DbException {
            try {
                return field.get(entity);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        void setValue(Field field, Object entity, Object value) throws DbException {
            try {
                field.set(entity, value);
            } catch (IllegalAccessException e) {
                throw new DbException(e);
            }
        }

        /** A new entity filled from the cursor's row, or null when the class can't be made. */
        <T> T newEntity(Class<T> entityType, Cursor cursor) throws DbException {
            T entity;
            try {
                Constructor<T> constructor = entityType.getDeclaredConstructor();
                constructor.setAccessible(true);
                entity = constructor.newInstance();
            } catch (ReflectiveOperationException e) {
                Log.e(TAG, "can't make " + entityType + " from a row of " + name, e);
                return null;
            }
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Field field = fieldOf(cursor.getColumnName(i));
                if (field == null || cursor.isNull(i)) {
                    continue;
                }
                Class<?> type = field.getType();
                Object value;
                if (type == int.class || type == Integer.class) {
                    value = cursor.getInt(i);
                } else if (type == long.class || type == Long.class) {
                    value = cursor.getLong(i);
                } else if (type == boolean.class || type == Boolean.class) {
                    value = cursor.getInt(i) == 1;
                } else if (type == double.class || type == Double.class) {
                    value = cursor.getDouble(i);
                } else if (type == float.class || type == Float.class) {
                    value = cursor.getFloat(i);
                } else if (type == Date.class) {
                    value = new Date(cursor.getLong(i));
                } else {
                    value = cursor.getString(i);
                }
                setValue(field, entity, value);
            }
            return entity;
        }
    }
}
