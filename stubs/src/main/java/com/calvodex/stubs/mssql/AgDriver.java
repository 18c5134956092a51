/*
 * Stand-in for a SQL Server JDBC driver (own code, not a vendor driver). It takes
 * jdbc:sqlserver://HOST[:PORT][;name=value...] URLs and answers, from the availability group
 * description that the system property mssql.ag.file names (see AgGroup), the statements the
 * availability group check sends. The group's listener host reaches the primary replica, a
 * replica's name reaches that replica, and any other host fails to connect.
 */
package com.calvodex.stubs.mssql;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Logger;

public class AgDriver implements Driver
{
    private static final String PREFIX = "jdbc:sqlserver://";

    static
    {
        try
        {
            DriverManager.registerDriver(new AgDriver());
        }
        catch (SQLException e)
        {
            throw new ExceptionInInitializerError(e);
        }
    }

    @Override
    public boolean acceptsURL(String url)
    {
        return url != null && url.regionMatches(true, 0, PREFIX, 0, PREFIX.length());
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException
    {
        if (!acceptsURL(url))
        {
            return null;
        }
        // Settings in the URL first, then those DriverManager passes (user, password); names ignore case.
        String[] parts = url.substring(PREFIX.length()).split(";");
        Map<String, String> props = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        for (int i = 1; i < parts.length; i++)
        {
            int eq = parts[i].indexOf('=');
            if (eq > 0)
            {
                props.put(parts[i].substring(0, eq).trim(), parts[i].substring(eq + 1).trim());
            }
        }
        if (info != null)
        {
            info.forEach((k, v) -> props.put(k.toString(), v.toString()));
        }
        String host = parts[0].split("[:\\\\]")[0];

        AgGroup group = AgGroup.load();
        String replica = group.replicaFor(host);
        if (replica == null)
        {
            throw new SQLException("The TCP/IP connection to the host " + parts[0] + " has failed: unknown host.", "08S01");
        }
        boolean integrated = "true".equalsIgnoreCase(props.get("integratedSecurity"));
        if (!integrated && !group.acceptsLogin(props.get("user"), props.get("password")))
        {
            throw new SQLException("Login failed for user '" + props.get("user") + "'.", "28000");
        }
        String database = props.getOrDefault("databaseName", props.getOrDefault("database", "master"));
        boolean readIntent = "ReadOnly".equalsIgnoreCase(props.get("applicationIntent"));
        return Forwarder.wrap(Connection.class, new AgConnection(url, group, replica, database, readIntent));
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info)
    {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion()
    {
        return 1;
    }

    @Override
    public int getMinorVersion()
    {
        return 0;
    }

    @Override
    public boolean jdbcCompliant()
    {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException
    {
        throw new SQLFeatureNotSupportedException("No parent logger in the SQL Server stand-in");
    }
}
