/*
 * Stands in for the server framework's foreign key definition (own code, not the framework's): a
 * key of the child (slave) table whose columns refer to columns of the parent (master) table,
 * paired by position.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForeignKeyDefinition
{
    private final String name;
    private final String slaveTableName;
    private final String masterTableName;
    private final List<String> slaveColumns;
    private final List<String> masterColumns;

    public ForeignKeyDefinition(String name, String slaveTableName, String masterTableName, List<String> slaveColumns, List<String> masterColumns)
    {
        if (slaveColumns.isEmpty() || slaveColumns.size() != masterColumns.size())
        {
            throw new IllegalArgumentException("Foreign key " + name + " needs as many parent columns as child columns, at least one");
        }
        this.name = name;
        this.slaveTableName = slaveTableName;
        this.masterTableName = masterTableName;
        this.slaveColumns = Collections.unmodifiableList(new ArrayList<>(slaveColumns));
        this.masterColumns = Collections.unmodifiableList(new ArrayList<>(masterColumns));
    }

    public String getName()
    {
        return name;
    }

    public String getSlaveTableName()
    {
        return slaveTableName;
    }

    public String getMasterTableName()
    {
        return masterTableName;
    }

    /** The child table's key columns. */
    public List<String> getSlaveColumns()
    {
        return slaveColumns;
    }

    /** The parent table's columns, in the order of the child columns they match. */
    public List<String> getMasterColumns()
    {
        return masterColumns;
    }

    @Override
    public String toString()
    {
        return name + ": " + slaveTableName + slaveColumns + " -> " + masterTableName + masterColumns;
    }
}
