/*
 * Stands in for the server framework's metadata lookup (own code, not the framework's): tables as
 * TableDetails lists them, primary keys from the PostgreSQL catalog, and foreign keys from the
 * FKDefinition, FKColumnDefinition, ColumnDetails and TableDetails metadata tables.
 */
package com.adventnet.db.persistence.metadata.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.persistence.DataAccessException;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MetaDataUtil
{
    private static final String TABLE_SQL = "SELECT TABLE_ID, TABLE_NAME FROM TableDetails"
            + " WHERE lower(TABLE_NAME) = lower(?) ORDER BY TABLE_ID";

    private static final String PRIMARY_KEY_SQL = "SELECT a.attname FROM pg_index i"
            + " JOIN pg_class c ON c.oid = i.indrelid"
            + " JOIN pg_attribute a ON a.attrelid = c.oid AND a.attnum = ANY (i.indkey)"
            + " WHERE i.indisprimary AND c.relname = lower(?) AND pg_table_is_visible(c.oid)"
            + " ORDER BY array_position(i.indkey::int2[], a.attnum)";

    private static final String FOREIGN_KEYS_SQL = "SELECT fk.FK_CONSTRAINT_ID, fk.CONSTRAINT_NAME, lt.TABLE_NAME, rt.TABLE_NAME,"
            + " lc.COLUMN_NAME, rc.COLUMN_NAME"
            + " FROM FKDefinition fk"
            + " JOIN TableDetails lt ON lt.TABLE_ID = fk.FK_LOCAL_TABLE_ID"
            + " JOIN TableDetails rt ON rt.TABLE_ID = fk.FK_REF_TABLE_ID"
            + " JOIN FKColumnDefinition fc ON fc.FK_CONSTRAINT_ID = fk.FK_CONSTRAINT_ID"
            + " JOIN ColumnDetails lc ON lc.COLUMN_ID = fc.FK_LOCAL_COL_ID"
            + " JOIN ColumnDetails rc ON rc.COLUMN_ID = fc.FK_REF_COL_ID"
            + " WHERE fk.FK_LOCAL_TABLE_ID = ?"
            + " ORDER BY fk.FK_CONSTRAINT_ID, fc.FK_LOCAL_COL_ID";

    private MetaDataUtil()
    {
    }

    /**
     * The definition of the table TableDetails lists under that name (any case), or null when it
     * lists none.
     */
    public static TableDefinition getTableDefinitionByName(String tableName) throws DataAccessException
    {
        try (Connection conn = RelationalAPI.getInstance().getConnection())
        {
            long tableId;
            String listedName;
            try (PreparedStatement stmt = conn.prepareStatement(TABLE_SQL))
            {
                stmt.setString(1, tableName);
                try (ResultSet rs = stmt.executeQuery())
                {
                    if (!rs.next())
                    {
                        return null;
                    }
                    tableId = rs.getLong(1);
                    listedName = rs.getString(2);
                }
            }
            return new TableDefinition(listedName, readPrimaryKey(conn, listedName), readForeignKeys(conn, tableId));
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot read the definition of table " + tableName, e);
        }
    }

    /** Column names in upper case, as the product writes them; null when there is no key. */
    private static PrimaryKeyDefinition readPrimaryKey(Connection conn, String tableName) throws SQLException
    {
        List<String> columns = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(PRIMARY_KEY_SQL))
        {
            stmt.setString(1, tableName);
            try (ResultSet rs = stmt.executeQuery())
            {
                while (rs.next())
                {
                    columns.add(rs.getString(1).toUpperCase(Locale.ROOT));
                }
            }
        }
        return columns.isEmpty() ? null : new PrimaryKeyDefinition(columns);
    }

    private static List<ForeignKeyDefinition> readForeignKeys(Connection conn, long tableId) throws SQLException
    {
        List<ForeignKeyDefinition> keys = new ArrayList<>();
        try (PreparedStatement stmt = conn.prepareStatement(FOREIGN_KEYS_SQL))
        {
            stmt.setLong(1, tableId);
            try (ResultSet rs = stmt.executeQuery())
            {
                Long currentId = null;
                String name = null;
                String slaveTable = null;
                String masterTable = null;
                List<String> slaveColumns = new ArrayList<>();
                List<String> masterColumns = new ArrayList<>();
                while (rs.next())
                {
                    if (currentId != null && rs.getLong(1) != currentId)
                    {
                        keys.add(new ForeignKeyDefinition(name, slaveTable, masterTable, slaveColumns, masterColumns));
                        slaveColumns.clear();
                        masterColumns.clear();
                    }
                    currentId = rs.getLong(1);
                    name = rs.getString(2);
                    slaveTable = rs.getString(3);
                    masterTable = rs.getString(4);
                    slaveColumns.add(rs.getString(5));
                    masterColumns.add(rs.getString(6));
                }
                if (currentId != null)
                {
                    keys.add(new ForeignKeyDefinition(name, slaveTable, masterTable, slaveColumns, masterColumns));
                }
            }
        }
        return keys;
    }
}
