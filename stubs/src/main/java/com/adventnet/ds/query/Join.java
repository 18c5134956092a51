/*
 * Stands in for the server framework's query join (own code, not the framework's): a left join
 * of a reference table on pairs of columns.
 */
package com.adventnet.ds.query;

import java.util.StringJoiner;

public class Join
{
    public static final int LEFT_JOIN = 1;

    private final String tableName;
    private final String referenceTableName;
    private final String[] columns;
    private final String[] referenceColumns;

    /**
     * Joins referenceTableName on tableName.columns[i] = referenceTableName.referenceColumns[i]
     * for every i. Only LEFT_JOIN is supported.
     */
    public Join(String tableName, String referenceTableName, String[] columns, String[] referenceColumns, int joinType)
    {
        if (joinType != LEFT_JOIN)
        {
            throw new IllegalArgumentException("Unsupported join type: " + joinType);
        }
        if (columns.length == 0 || columns.length != referenceColumns.length)
        {
            throw new IllegalArgumentException("A join needs as many reference columns as columns, at least one");
        }
        this.tableName = Column.checkName(tableName);
        this.referenceTableName = Column.checkName(referenceTableName);
        this.columns = columns.clone();
        this.referenceColumns = referenceColumns.clone();
    }

    /** LEFT JOIN REF ON TABLE.C1 = REF.R1 AND ... */
    public String toSQL()
    {
        StringJoiner on = new StringJoiner(" AND ");
        for (int i = 0; i < columns.length; i++)
        {
            on.add(new Column(tableName, columns[i]).toSQL() + " = " + new Column(referenceTableName, referenceColumns[i]).toSQL());
        }
        return "LEFT JOIN " + referenceTableName + " ON " + on;
    }

    @Override
    public String toString()
    {
        return toSQL();
    }
}
