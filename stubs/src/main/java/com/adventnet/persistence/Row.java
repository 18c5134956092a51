/*
 * Stands in for the server framework's row (own code, not the framework's): the column values of
 * one table row, by case-insensitive column name, remembering which columns were changed since the
 * row was read or last saved.
 */
package com.adventnet.persistence;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class Row
{
    private final String tableName;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final Map<String, Object> savedValues = new HashMap<>();
    private final Set<String> changedColumns = new LinkedHashSet<>();

    Row(String tableName)
    {
        this.tableName = tableName;
    }

    public String getTableName()
    {
        return tableName;
    }

    public Object get(String columnName)
    {
        return values.get(key(columnName));
    }

    public void set(String columnName, Object value)
    {
        values.put(key(columnName), value);
        changedColumns.add(key(columnName));
    }

    /** Sets a value as read from the database. */
    void load(String columnName, Object value)
    {
        values.put(key(columnName), value);
        savedValues.put(key(columnName), value);
    }

    /** The value the database holds, as read or last saved. */
    Object getSavedValue(String columnName)
    {
        return savedValues.get(key(columnName));
    }

    Set<String> getChangedColumns()
    {
        return changedColumns;
    }

    void markSaved()
    {
        savedValues.putAll(values);
        changedColumns.clear();
    }

    private static String key(String columnName)
    {
        return columnName.toUpperCase(Locale.ROOT);
    }

    @Override
    public String toString()
    {
        return tableName + values;
    }
}
