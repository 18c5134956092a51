/*
 * Reads and writes single PARAMVALUE entries keyed by PARAMETER and CATEGORY. Each call opens a
 * fresh connection through ConnectionUtil, so the configured server type must be one it accepts,
 * and closes the connection afterwards. Writes go through updateValue, which
 * StabilityGlobalConfigUtil also uses for its own table.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.tools.ConnectionUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class GlobalConfigUtil
{
    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance()
    {
        return INSTANCE;
    }

    public String getGlobalConfigValue(String parameter, String category) throws SQLException
    {
        try (Connection conn = ConnectionUtil.getConnectionNewImpl();
             PreparedStatement stmt = conn.prepareStatement("select PARAMVALUE from GlobalConfig where PARAMETER = ? and CATEGORY = ?"))
        {
            stmt.setString(1, parameter);
            stmt.setString(2, category);
            try (ResultSet rs = stmt.executeQuery())
            {
                // Only the first matching row counts; no row gives null, the same as a stored
                // null.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    public void updateGlobalConfigValue(String parameter, String category, String value) throws SQLException
    {
        updateValue("GlobalConfig", parameter, category, value);
    }

    /** Updates the value of a parameter in GlobalConfig or StabilityGlobalConfig, or inserts it when absent. */
    static void updateValue(String table, String parameter, String category, String value) throws SQLException
    {
        // The table name goes into the SQL text rather than a bound parameter; the callers shown
        // pass only the fixed names GlobalConfig and StabilityGlobalConfig.
        try (Connection conn = ConnectionUtil.getConnectionNewImpl();
             PreparedStatement update = conn.prepareStatement("update " + table + " set PARAMVALUE = ? where PARAMETER = ? and CATEGORY = ?"))
        {
            update.setString(1, value);
            update.setString(2, parameter);
            update.setString(3, category);
            // Any updated row means the entry exists, so the insert runs only when nothing
            // matched: a first write creates the row and later writes replace its value.
            if (update.executeUpdate() > 0)
            {
                return;
            }
            try (PreparedStatement insert = conn.prepareStatement("insert into " + table + " (CATEGORY, PARAMETER, PARAMVALUE) values (?, ?, ?)"))
            {
                insert.setString(1, category);
                insert.setString(2, parameter);
                insert.setString(3, value);
                insert.executeUpdate();
            }
        }
    }
}
