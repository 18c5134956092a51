/*
 * Stands in for the server framework's derived column (own code, not the framework's): a named
 * sub-query, used as the value of a Criteria to test a column against the sub-query's rows.
 */
package com.adventnet.ds.query;

public class DerivedColumn
{
    private final String columnName;
    private final SelectQuery subQuery;

    public DerivedColumn(String columnName, SelectQuery subQuery)
    {
        this.columnName = columnName;
        this.subQuery = subQuery;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public SelectQuery getSubQuery()
    {
        return subQuery;
    }

    @Override
    public String toString()
    {
        return columnName + " (" + subQuery + ")";
    }
}
