/*
 * Stands in for the server framework's query table (own code, not the framework's): the table a
 * select query reads, named without quotes.
 */
package com.adventnet.ds.query;

public class Table
{
    private final String tableName;

    public Table(String tableName)
    {
        this.tableName = Column.checkName(tableName);
    }

    public static Table getTable(String tableName)
    {
        return new Table(tableName);
    }

    public String getTableName()
    {
        return tableName;
    }

    @Override
    public String toString()
    {
        return tableName;
    }
}
