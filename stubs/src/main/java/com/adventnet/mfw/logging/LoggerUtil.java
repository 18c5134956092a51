/*
 * Stand-in for the server framework's logging set-up (own code, not the framework's): sends the
 * java.util.logging output to rotating files under <server.home>/logs/.
 */
package com.adventnet.mfw.logging;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class LoggerUtil
{
    private static final int FILE_COUNT = 5;

    private static FileHandler handler = null;

    /**
     * Logs to <server.home>/logs/<prefix>0.txt, rotating at sizeLimit bytes over FILE_COUNT files.
     * Later calls keep the first set-up.
     */
    public static synchronized void initLog(String prefix, long sizeLimit, boolean append) throws IOException
    {
        if (handler != null)
        {
            return;
        }
        File logDir = new File(System.getProperty("server.home", "."), "logs");
        if (!logDir.isDirectory() && !logDir.mkdirs())
        {
            throw new IOException("Cannot create the log folder " + logDir);
        }
        int limit = (int) Math.min(Math.max(sizeLimit, 0), Integer.MAX_VALUE);
        String pattern = logDir.getAbsolutePath().replace("%", "%%") + File.separator + prefix + "%g.txt";
        FileHandler fileHandler = new FileHandler(pattern, limit, FILE_COUNT, append);
        fileHandler.setFormatter(new SimpleFormatter());
        fileHandler.setLevel(Level.ALL);
        Logger.getLogger("").addHandler(fileHandler);
        handler = fileHandler;
    }
}
