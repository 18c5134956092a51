/*
 * Stands in for the server framework's initializer (own code, not the framework's): readies the
 * database access from conf/database_params.conf and holds the named framework configurations of
 * conf/persistence-configurations.conf ("<name>.<property>" keys).
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PersistenceInitializer
{
    private static final Logger LOGGER = Logger.getLogger(PersistenceInitializer.class.getName());
    private static final String CONFIGURATIONS_FILE = "persistence-configurations.conf";

    private static String confDir;
    private static Properties configurations;

    private PersistenceInitializer()
    {
    }

    /**
     * Reads confDir/database_params.conf, makes it the database of all later calls and checks
     * that the database can be reached.
     */
    public static synchronized void initializeDB(String confDir) throws IOException, SQLException
    {
        RelationalAPI.initialize(confDir);
        PersistenceInitializer.confDir = confDir;
        try (Connection conn = RelationalAPI.getInstance().getConnection())
        {
            LOGGER.log(Level.INFO, "Database reached at {0}", conn.getMetaData().getURL());
        }
    }

    /**
     * Sets the default CryptoUtil instance and readies the database access that DataAccess uses
     * (from server.home when initializeDB was not called). The flag is accepted and not used.
     */
    public static void initializeMickey(boolean flag)
    {
        CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
        RelationalAPI.getInstance();
    }

    /**
     * (Re)reads the framework configurations from the conf folder given to initializeDB, or else
     * server.home/conf. A missing file gives no configurations.
     */
    public static synchronized void loadPersistenceConfigurations() throws IOException
    {
        File file = new File(getConfDir(), CONFIGURATIONS_FILE);
        Properties loaded = new Properties();
        if (file.isFile())
        {
            loaded = FileUtils.readPropertyFile(file);
        }
        else
        {
            LOGGER.log(Level.WARNING, "{0} not found; no framework configurations", file);
        }
        configurations = loaded;
    }

    /**
     * The properties of the named configuration with the "name." prefix removed from their keys,
     * or null when no key has that prefix. Loads the configurations on first use.
     */
    public static synchronized Properties getConfigurationProps(String name)
    {
        if (configurations == null)
        {
            try
            {
                loadPersistenceConfigurations();
            }
            catch (IOException e)
            {
                throw new UncheckedIOException("Cannot read " + CONFIGURATIONS_FILE, e);
            }
        }
        String prefix = name + ".";
        Properties props = new Properties();
        for (String key : configurations.stringPropertyNames())
        {
            if (key.startsWith(prefix))
            {
                props.setProperty(key.substring(prefix.length()), configurations.getProperty(key));
            }
        }
        return props.isEmpty() ? null : props;
    }

    private static String getConfDir()
    {
        if (confDir != null)
        {
            return confDir;
        }
        String home = System.getProperty("server.home");
        if (home == null)
        {
            throw new IllegalStateException("server.home is not set");
        }
        return home + "/conf/";
    }
}
