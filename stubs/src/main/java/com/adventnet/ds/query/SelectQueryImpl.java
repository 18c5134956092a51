/*
 * Stands in for the server framework's select query (own code, not the framework's). Without
 * select columns the query selects every column of its table.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public class SelectQueryImpl implements SelectQuery
{
    private final Table table;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private Criteria criteria;

    public SelectQueryImpl(Table table)
    {
        this.table = table;
    }

    @Override
    public void addSelectColumn(Column column)
    {
        selectColumns.add(column);
    }

    @Override
    public void setCriteria(Criteria criteria)
    {
        this.criteria = criteria;
    }

    @Override
    public void addJoin(Join join)
    {
        joins.add(join);
    }

    @Override
    public Table getTable()
    {
        return table;
    }

    @Override
    public String toSQL(List<Object> parameters)
    {
        StringJoiner columns = new StringJoiner(", ");
        for (Column column : selectColumns)
        {
            columns.add(column.toSQL());
        }
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append(selectColumns.isEmpty() ? "*" : columns.toString());
        sql.append(" FROM ").append(table.getTableName());
        for (Join join : joins)
        {
            sql.append(' ').append(join.toSQL());
        }
        if (criteria != null)
        {
            sql.append(" WHERE ").append(criteria.toSQL(parameters));
        }
        return sql.toString();
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
