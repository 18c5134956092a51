/*
 * Stand-in for the server framework's database adapter (own code, not the framework's): holds the
 * database settings (conf/database_params.conf), hands out the backup handler and stops the
 * bundled PostgreSQL server.
 */
package com.adventnet.db.adapter;

import java.io.BufferedReader;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Optional;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DBAdapter
{
    private static final Logger LOGGER = Logger.getLogger(DBAdapter.class.getName());
    private static final long SHUTDOWN_WAIT_SECONDS = 60;

    private final Properties dbProps;
    private final BackupHandler backupHandler;

    public DBAdapter(Properties dbProps)
    {
        this.dbProps = dbProps;
        this.backupHandler = new BackupHandler(this);
    }

    /** The live settings: changes made here are seen by the backup handler. */
    public Properties getDBProps()
    {
        return dbProps;
    }

    /** True when the setting bundled.db is "true": the database server ships with the product. */
    public boolean isBundledDB()
    {
        return Boolean.parseBoolean(dbProps.getProperty("bundled.db", "false").trim());
    }

    public BackupHandler getBackupHandler()
    {
        return backupHandler;
    }

    /**
     * Ends the postmaster whose pid is the first line of db.data.dir/postmaster.pid (db.data.dir
     * relative to server.home unless absolute) and waits for it to exit. Nothing to do when the
     * file is absent or the process is gone.
     */
    public void shutDownDB() throws Exception
    {
        String dataDir = dbProps.getProperty("db.data.dir", "").trim();
        if (dataDir.isEmpty())
        {
            throw new Exception("db.data.dir is not set in the database settings");
        }
        File dir = new File(dataDir);
        if (!dir.isAbsolute())
        {
            dir = new File(System.getProperty("server.home"), dataDir);
        }
        File pidFile = new File(dir, "postmaster.pid");
        if (!pidFile.isFile())
        {
            LOGGER.log(Level.INFO, "No postmaster.pid in {0}: the database server is not running", dir);
            return;
        }
        long pid;
        try (BufferedReader reader = Files.newBufferedReader(pidFile.toPath(), StandardCharsets.US_ASCII))
        {
            String firstLine = reader.readLine();
            pid = Long.parseLong(firstLine == null ? "" : firstLine.trim());
        }
        Optional<ProcessHandle> postmaster = ProcessHandle.of(pid);
        if (postmaster.isEmpty() || !postmaster.get().isAlive())
        {
            LOGGER.log(Level.INFO, "Database server process {0} is not running", String.valueOf(pid));
            return;
        }
        LOGGER.log(Level.INFO, "Stopping database server process {0}", String.valueOf(pid));
        if (!postmaster.get().destroy())
        {
            throw new Exception("Could not signal database server process " + pid);
        }
        try
        {
            postmaster.get().onExit().get(SHUTDOWN_WAIT_SECONDS, TimeUnit.SECONDS);
        }
        catch (TimeoutException exp)
        {
            throw new Exception("Database server process " + pid + " did not stop within " + SHUTDOWN_WAIT_SECONDS + " s", exp);
        }
        LOGGER.log(Level.INFO, "Database server process {0} stopped", String.valueOf(pid));
    }
}
