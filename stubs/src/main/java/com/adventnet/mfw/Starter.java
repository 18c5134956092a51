/*
 * Stand-in for the server framework's starter (own code, not the framework's): only the loading of
 * <server.home>/conf/system_properties.conf into the system properties.
 */
package com.adventnet.mfw;

import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Starter
{
    private static final Logger LOGGER = Logger.getLogger(Starter.class.getName());

    /** A missing file loads nothing; a file that cannot be read is logged. */
    public static void loadSystemProperties()
    {
        File file = new File(System.getProperty("server.home", "."), "conf" + File.separator + "system_properties.conf");
        if (!file.isFile())
        {
            LOGGER.log(Level.INFO, "No system properties file {0}", file);
            return;
        }
        Properties props;
        try
        {
            props = FileUtils.readPropertyFile(file);
        }
        catch (IOException exp)
        {
            LOGGER.log(Level.WARNING, "Cannot read " + file, exp);
            return;
        }
        for (String name : props.stringPropertyNames())
        {
            System.setProperty(name, props.getProperty(name).trim());
        }
    }
}
