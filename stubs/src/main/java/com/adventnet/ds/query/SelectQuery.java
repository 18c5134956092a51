/*
 * Stands in for the server framework's select query (own code, not the framework's): the
 * columns, joins and criteria of a query on one table.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery
{
    void addSelectColumn(Column column);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    /** The table the query reads (its FROM table). */
    Table getTable();

    /**
     * The query as SQL. With a parameter list, values are written as ? placeholders and added to
     * the list in order; with null, they are written as SQL literals.
     */
    String toSQL(List<Object> parameters);
}
