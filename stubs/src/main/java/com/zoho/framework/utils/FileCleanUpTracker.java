/*
 * Stand-in for the server framework's clean-up tracker (own code, not the framework's): keeps, in
 * <server.home>/conf/cleanup_on_startup.list (one absolute path a line), what the next server
 * start is to delete, so that an interrupted backup leaves nothing behind.
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileCleanUpTracker
{
    private static final Logger LOGGER = Logger.getLogger(FileCleanUpTracker.class.getName());
    private static FileCleanUpTracker instance = null;

    private final Path listFile;

    private FileCleanUpTracker()
    {
        listFile = new File(System.getProperty("server.home", "."), "conf" + File.separator + "cleanup_on_startup.list").toPath();
    }

    public static synchronized FileCleanUpTracker getInstance()
    {
        if (instance == null)
        {
            instance = new FileCleanUpTracker();
        }
        return instance;
    }

    /** Records the path; a failure to record it is only logged. */
    public synchronized void addToCleanupOnStartup(Path path)
    {
        try
        {
            Set<String> paths = read();
            if (paths.add(key(path)))
            {
                write(paths);
            }
        }
        catch (IOException exp)
        {
            LOGGER.log(Level.WARNING, "Cannot record " + path + " for clean-up on startup", exp);
        }
    }

    /** Forgets the path; fails when the list cannot be rewritten, as the path would otherwise be deleted. */
    public synchronized void removeFromCleanupOnStartup(Path path) throws IOException
    {
        Set<String> paths = read();
        if (paths.remove(key(path)))
        {
            write(paths);
        }
    }

    private static String key(Path path)
    {
        return path.toAbsolutePath().normalize().toString();
    }

    private Set<String> read() throws IOException
    {
        Set<String> paths = new LinkedHashSet<String>();
        if (Files.exists(listFile))
        {
            for (String line : Files.readAllLines(listFile, StandardCharsets.UTF_8))
            {
                if (!line.isEmpty())
                {
                    paths.add(line);
                }
            }
        }
        return paths;
    }

    private void write(Set<String> paths) throws IOException
    {
        Files.createDirectories(listFile.getParent());
        Files.write(listFile, new ArrayList<String>(paths), StandardCharsets.UTF_8);
    }
}
