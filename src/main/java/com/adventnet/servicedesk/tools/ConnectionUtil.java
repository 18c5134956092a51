/*
 * Reads the database settings held by the persistence framework's adapter and derives the server
 * type, database name and credentials from them. Connections are handed out only when the caller
 * names the configured server type. The class also lists table names from TableDetails and stops a
 * bundled database on request. Every lookup rereads the adapter's properties, so the framework
 * must be initialized before any call. The public stopDBServer flag gates shutDownDB and has to be
 * set to true beforehand.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ConnectionUtil
{
    private static final Logger logger = Logger.getLogger(ConnectionUtil.class.getName());
    /**
     * Static and shared by all callers; while it is false, shutDownDB returns without doing
     * anything.
     */
    public static boolean stopDBServer = false;

    /** The database settings of conf/database_params.conf, as the framework holds them. */
    private static Properties getDBParams()
    {
        return RelationalAPI.getInstance().getDBAdapter().getDBProps();
    }

    public static String getConnectionURL()
    {
        // A missing url yields "", which getActiveDBServer then rejects.
        return getDBParams().getProperty("url", "").trim();
    }

    public static String getUserName()
    {
        return getDBParams().getProperty("username", "").trim();
    }

    public static String getPassword()
    {
        try
        {
            // The stored value is encrypted and is decrypted on each call; a failure becomes an
            // unchecked IllegalStateException that keeps the cause.
            return CryptoUtil.decrypt(getDBParams().getProperty("password"));
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot decrypt the database password", e);
        }
    }

    public static String getActiveDBServer()
    {
        String url = getConnectionURL();
        // Only these two prefixes are recognized; any other url, the empty one included, throws.
        if (url.startsWith("jdbc:postgresql:"))
        {
            return "postgres";
        }
        if (url.startsWith("jdbc:sqlserver:"))
        {
            return "mssql";
        }
        throw new IllegalStateException("Unsupported database url: " + url);
    }

    public static String getDBName()
    {
        String url = getConnectionURL();
        if ("mssql".equals(getActiveDBServer()))
        {
            for (String part : url.split(";"))
            {
                String[] pair = part.split("=", 2);
                if (pair.length == 2 && (pair[0].trim().equalsIgnoreCase("databaseName") || pair[0].trim().equalsIgnoreCase("database")))
                {
                    return pair[1].trim();
                }
            }
            return null;
        }
        String path = url.split("\\?", 2)[0];
        return path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf(':')) + 1);
    }

    public static String getDataBase()
    {
        return getDBName();
    }

    public static Connection getConnection(String dbserver) throws SQLException
    {
        // The check runs first, so a mismatched server type throws IllegalArgumentException before
        // any connection is taken.
        checkDBServer(dbserver);
        return RelationalAPI.getInstance().getConnection();
    }

    public static Connection getConnectionNewImpl() throws SQLException
    {
        return getConnection(getActiveDBServer());
    }

    public static List<String> getTbLstFrTDetails() throws SQLException
    {
        // This overload closes the connection it opens; the overload that takes a Connection
        // leaves closing to its caller.
        try (Connection conn = getConnectionNewImpl())
        {
            return getTbLstFrTDetails(conn);
        }
    }

    public static List<String> getTbLstFrTDetails(Connection conn) throws SQLException
    {
        List<String> tables = new ArrayList<String>();
        // Names come back in TABLE_ID order; an empty table gives an empty list.
        try (PreparedStatement stmt = conn.prepareStatement("select TABLE_NAME from TableDetails order by TABLE_ID");
             ResultSet rs = stmt.executeQuery())
        {
            while (rs.next())
            {
                tables.add(rs.getString(1));
            }
        }
        return tables;
    }

    public static DBAdapter getDBAdapter(String dbserver)
    {
        checkDBServer(dbserver);
        return RelationalAPI.getInstance().getDBAdapter();
    }

    public static void shutDownDB() throws Exception
    {
        if (!stopDBServer)
        {
            return;
        }
        DBAdapter adapter = getDBAdapter(getActiveDBServer());
        // Only a bundled database is stopped; an external server keeps running.
        if (adapter.isBundledDB())
        {
            logger.log(Level.INFO, "Stopping the bundled database server");
            adapter.shutDownDB();
        }
        else
        {
            logger.log(Level.INFO, "The database server is not the bundled one, it is left running");
        }
    }

    private static void checkDBServer(String dbserver)
    {
        // The argument must match exactly "postgres" or "mssql", the two values getActiveDBServer
        // returns.
        if (!getActiveDBServer().equals(dbserver))
        {
            throw new IllegalArgumentException("The configured database server is not " + dbserver);
        }
    }
}
