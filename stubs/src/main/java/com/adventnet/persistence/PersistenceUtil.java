/*
 * Stands in for the server framework's persistence utilities (own code, not the framework's):
 * removes the child rows of a foreign key that have no parent row.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.ds.query.Column;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceUtil
{
    private static final Logger LOGGER = Logger.getLogger(PersistenceUtil.class.getName());

    private PersistenceUtil()
    {
    }

    /**
     * Deletes the rows of the key's child (slave) table whose key columns are all non-null and
     * match no row of the parent (master) table. Returns how many were deleted.
     */
    public static int removeOrphanRows(ForeignKeyDefinition foreignKey) throws DataAccessException
    {
        List<String> childColumns = foreignKey.getSlaveColumns();
        List<String> parentColumns = foreignKey.getMasterColumns();
        StringJoiner notNull = new StringJoiner(" AND ");
        StringJoiner matches = new StringJoiner(" AND ");
        for (int i = 0; i < childColumns.size(); i++)
        {
            String childColumn = "c." + Column.checkName(childColumns.get(i));
            notNull.add(childColumn + " IS NOT NULL");
            matches.add("p." + Column.checkName(parentColumns.get(i)) + " = " + childColumn);
        }
        String sql = "DELETE FROM " + Column.checkName(foreignKey.getSlaveTableName()) + " c WHERE " + notNull
                + " AND NOT EXISTS (SELECT 1 FROM " + Column.checkName(foreignKey.getMasterTableName()) + " p WHERE " + matches + ")";
        LOGGER.log(Level.FINE, "Executing {0}", sql);
        try (Connection conn = RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement())
        {
            int deleted = stmt.executeUpdate(sql);
            LOGGER.log(Level.INFO, "Removed {0} rows of {1} without a parent in {2}",
                    new Object[] {deleted, foreignKey.getSlaveTableName(), foreignKey.getMasterTableName()});
            return deleted;
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot remove the orphan rows of " + foreignKey, e);
        }
    }
}
