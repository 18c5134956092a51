/*
 * Stands in for the server framework's query column (own code, not the framework's): a column of
 * a table, or the count of its values, written as an unquoted SQL name so that PostgreSQL folds
 * mixed-case names to lower case.
 */
package com.adventnet.ds.query;

import java.util.regex.Pattern;

public class Column
{
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

    private final String tableName;
    private final String columnName;
    private final boolean counted;

    /** A column name of "*" stands for all columns of the table. */
    public Column(String tableName, String columnName)
    {
        this(tableName, columnName, false);
    }

    private Column(String tableName, String columnName, boolean counted)
    {
        this.tableName = checkName(tableName);
        this.columnName = "*".equals(columnName) ? columnName : checkName(columnName);
        this.counted = counted;
    }

    public static Column getColumn(String tableName, String columnName)
    {
        return new Column(tableName, columnName);
    }

    /** The number of rows in which this column is not null. */
    public Column count()
    {
        return new Column(tableName, columnName, true);
    }

    public String getTableName()
    {
        return tableName;
    }

    public String getColumnName()
    {
        return columnName;
    }

    /** TABLE.COLUMN, TABLE.* or count(TABLE.COLUMN). */
    public String toSQL()
    {
        String name = tableName + "." + columnName;
        return counted ? "count(" + name + ")" : name;
    }

    /**
     * Returns the name when it is a plain SQL name (letters, digits, underscores), the only kind
     * that may be written into a statement unquoted; throws IllegalArgumentException otherwise.
     */
    public static String checkName(String name)
    {
        if (name == null || !PLAIN_NAME.matcher(name).matches())
        {
            throw new IllegalArgumentException("Not a plain SQL name: " + name);
        }
        return name;
    }

    @Override
    public String toString()
    {
        return toSQL();
    }
}
