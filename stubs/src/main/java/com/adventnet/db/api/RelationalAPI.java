/*
 * Stands in for the server framework's relational API (own code, not the framework's): holds the
 * database settings of conf/database_params.conf (url, username, CryptoUtil-encrypted password),
 * opens JDBC connections with them and writes select queries as SQL.
 */
package com.adventnet.db.api;

import com.adventnet.db.adapter.DBAdapter;
import com.adventnet.ds.query.SelectQuery;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RelationalAPI
{
    private static final Logger LOGGER = Logger.getLogger(RelationalAPI.class.getName());
    private static final String PARAMS_FILE = "database_params.conf";

    private static RelationalAPI instance;

    private final Properties dbProps;
    private final DBAdapter dbAdapter;

    private RelationalAPI(Properties dbProps)
    {
        this.dbProps = dbProps;
        this.dbAdapter = new DBAdapter(dbProps);
    }

    /** Reads confDir/database_params.conf; every later call uses that database. */
    public static synchronized void initialize(String confDir) throws IOException
    {
        File file = new File(confDir, PARAMS_FILE);
        Properties props = FileUtils.readPropertyFile(file);
        if (props.getProperty("url") == null)
        {
            throw new IOException("No url in " + file);
        }
        instance = new RelationalAPI(props);
        LOGGER.log(Level.INFO, "Database settings read from {0}", file);
    }

    /** The API on the initialized database; on first use without initialize, server.home/conf's. */
    public static synchronized RelationalAPI getInstance()
    {
        if (instance == null)
        {
            String home = System.getProperty("server.home");
            if (home == null)
            {
                throw new IllegalStateException("The database is not initialized and server.home is not set");
            }
            try
            {
                initialize(home + "/conf/");
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot read the database settings under " + home, e);
            }
        }
        return instance;
    }

    /** The adapter of the database, built on the live settings. */
    public DBAdapter getDBAdapter()
    {
        return dbAdapter;
    }

    /** A new connection; the caller closes it. */
    public Connection getConnection() throws SQLException
    {
        String password = dbProps.getProperty("password", "").trim();
        if (!password.isEmpty())
        {
            try
            {
                password = CryptoUtil.decrypt(password);
            }
            catch (Exception e)
            {
                throw new SQLException("Cannot decrypt the database password", e);
            }
        }
        return DriverManager.getConnection(dbProps.getProperty("url").trim(), dbProps.getProperty("username", "").trim(), password);
    }

    /** The query as SQL text with its values written as literals, to be run as it is. */
    public String getSelectSQL(SelectQuery query)
    {
        return query.toSQL(null);
    }
}
