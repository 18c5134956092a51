/*
 * Part of a stand-in for SQL Server (own code): a result set held in memory, read forward only.
 * Column labels ignore case; getInt reads NULL as 0.
 */
package com.calvodex.stubs.mssql;

import java.sql.SQLException;
import java.util.List;

/**
 * Holds rows in memory behind a cursor that starts before the first row and stops one past the
 * last. Unlike a JDBC ResultSet, it implements no interface and offers only these getters. getInt
 * parses text with Integer.parseInt, so non-numeric text throws NumberFormatException, not
 * SQLException.
 */
final class AgResultSet
{
    private final String[] labels;
    private final List<Object[]> rows;
    private int row = -1;
    private boolean closed;
    private boolean wasNull;

    AgResultSet(String[] labels, List<Object[]> rows)
    {
        this.labels = labels;
        this.rows = rows;
    }

    public boolean next() throws SQLException
    {
        check();
        row = Math.min(row + 1, rows.size());
        return row < rows.size();
    }

    public int findColumn(String label) throws SQLException
    {
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i].equalsIgnoreCase(label))
            {
                return i + 1;
            }
        }
        throw new SQLException("The column name " + label + " is not valid.", "S1093");
    }

    public Object getObject(int column) throws SQLException
    {
        check();
        if (row < 0 || row >= rows.size())
        {
            throw new SQLException("The result set has no current row.", "S1109");
        }
        if (column < 1 || column > labels.length)
        {
            throw new SQLException("The index " + column + " is out of range.", "S1093");
        }
        Object value = rows.get(row)[column - 1];
        wasNull = value == null;
        return value;
    }

    public Object getObject(String label) throws SQLException
    {
        return getObject(findColumn(label));
    }

    public String getString(int column) throws SQLException
    {
        Object value = getObject(column);
        return value == null ? null : value.toString();
    }

    public String getString(String label) throws SQLException
    {
        return getString(findColumn(label));
    }

    public int getInt(int column) throws SQLException
    {
        Object value = getObject(column);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString().trim());
    }

    public int getInt(String label) throws SQLException
    {
        return getInt(findColumn(label));
    }

    public boolean wasNull()
    {
        return wasNull;
    }

    public void close()
    {
        closed = true;
    }

    public boolean isClosed()
    {
        return closed;
    }

    private void check() throws SQLException
    {
        if (closed)
        {
            throw new SQLException("The result set is closed.", "S1000");
        }
    }
}
