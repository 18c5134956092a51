/*
 * Stands in for the server framework's table definition (own code, not the framework's): a
 * table's name as the metadata lists it, its primary key and the foreign keys it is the child of.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TableDefinition
{
    private final String tableName;
    private final PrimaryKeyDefinition primaryKey;
    private final List<ForeignKeyDefinition> foreignKeyList;

    public TableDefinition(String tableName, PrimaryKeyDefinition primaryKey, List<ForeignKeyDefinition> foreignKeyList)
    {
        this.tableName = tableName;
        this.primaryKey = primaryKey;
        this.foreignKeyList = Collections.unmodifiableList(new ArrayList<>(foreignKeyList));
    }

    public String getTableName()
    {
        return tableName;
    }

    /** The primary key, or null when the table has none. */
    public PrimaryKeyDefinition getPrimaryKey()
    {
        return primaryKey;
    }

    /** The foreign keys whose child is this table; empty when there are none. */
    public List<ForeignKeyDefinition> getForeignKeyList()
    {
        return foreignKeyList;
    }

    @Override
    public String toString()
    {
        return tableName + " " + primaryKey + " " + foreignKeyList;
    }
}
