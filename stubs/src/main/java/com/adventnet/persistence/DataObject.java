/*
 * Stands in for the server framework's data object (own code, not the framework's): rows read from
 * one or more tables, held by case-insensitive table name in the order they were read.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class DataObject
{
    private final Map<String, List<Row>> rowsByTable = new LinkedHashMap<>();

    DataObject()
    {
    }

    void addRow(Row row)
    {
        rowsByTable.computeIfAbsent(key(row.getTableName()), k -> new ArrayList<>()).add(row);
    }

    /** The number of rows of the table, or -1 when there are none. */
    public int size(String tableName)
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? -1 : rows.size();
    }

    /** The column's value in the table's first row; null when there is no row. */
    public Object getFirstValue(String tableName, String columnName)
    {
        List<Row> rows = rows(tableName);
        return rows.isEmpty() ? null : rows.get(0).get(columnName);
    }

    /** The table's first row that meets the criteria (null criteria: the first row), or null. */
    public Row getRow(String tableName, Criteria criteria)
    {
        for (Row row : rows(tableName))
        {
            if (criteria == null || criteria.matches(row::get))
            {
                return row;
            }
        }
        return null;
    }

    /**
     * Marks a row of this object for DataAccess.update. Changes made with Row.set are kept by the
     * row itself, so this only checks that the row belongs here.
     */
    public void updateRow(Row row)
    {
        for (Row held : rows(row.getTableName()))
        {
            if (held == row)
            {
                return;
            }
        }
        throw new IllegalArgumentException("The row is not held by this DataObject: " + row);
    }

    /** The rows with columns changed since they were read or saved. */
    List<Row> getChangedRows()
    {
        List<Row> changed = new ArrayList<>();
        for (List<Row> rows : rowsByTable.values())
        {
            for (Row row : rows)
            {
                if (!row.getChangedColumns().isEmpty())
                {
                    changed.add(row);
                }
            }
        }
        return changed;
    }

    private List<Row> rows(String tableName)
    {
        return rowsByTable.getOrDefault(key(tableName), Collections.emptyList());
    }

    private static String key(String tableName)
    {
        return tableName.toLowerCase(Locale.ROOT);
    }

    @Override
    public String toString()
    {
        return rowsByTable.toString();
    }
}
