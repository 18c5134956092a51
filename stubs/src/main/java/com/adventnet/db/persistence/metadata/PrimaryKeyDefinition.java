/*
 * Stands in for the server framework's primary key definition (own code, not the framework's):
 * the key's column names in key order.
 */
package com.adventnet.db.persistence.metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PrimaryKeyDefinition
{
    private final List<String> columnList;

    public PrimaryKeyDefinition(List<String> columnList)
    {
        this.columnList = Collections.unmodifiableList(new ArrayList<>(columnList));
    }

    /** The column names, e.g. [ID, NAME] when printed. */
    public List<String> getColumnList()
    {
        return columnList;
    }

    @Override
    public String toString()
    {
        return columnList.toString();
    }
}
