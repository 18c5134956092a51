/*
 * Resolves the server home folder and reads single values out of its conf/backupinfo.xml.
 * getRootDir takes the folder from the server.home system property. When that property is unset,
 * it falls back to the parent of the working folder, but only if setStandAlone(true) was called
 * first. The two value getters build the file path from that folder and return the text of the
 * first matching tag. getInstance creates a single instance lazily and hands it out.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.iam.security.SecurityUtil;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SDDataManager
{
    private static final Logger logger = Logger.getLogger(SDDataManager.class.getName());
    /**
     * Created on the first getInstance call; the method is synchronized so concurrent first calls
     * get the same object.
     */
    private static SDDataManager instance = null;
    /**
     * Static, so it holds for every caller, and it must be set before getRootDir runs for the
     * fallback to apply.
     */
    private static boolean standAlone = false;

    public static synchronized SDDataManager getInstance()
    {
        if (instance == null)
        {
            instance = new SDDataManager();
        }
        return instance;
    }

    public static void setStandAlone(boolean isStandAlone)
    {
        standAlone = isStandAlone;
    }

    public String getRootDir()
    {
        String home = System.getProperty("server.home");
        Path root = null;
        // A blank or whitespace-only property counts as unset; "/opt/sd " becomes "/opt/sd/" after
        // trimming and the separator step below.
        if (home != null && !home.trim().isEmpty())
        {
            root = Paths.get(home.trim()).toAbsolutePath().normalize();
        }
        else if (standAlone)
        {
            // A working folder of /opt/sd/bin yields /opt/sd/.
            root = Paths.get(System.getProperty("user.dir")).toAbsolutePath().normalize().getParent();
        }
        if (root == null)
        {
            // Neither source is available, so null is returned.
            return null;
        }
        String path = root.toString();
        // The trailing separator lets callers append "conf" or "temp" directly.
        return path.endsWith(File.separator) ? path : path + File.separator;
    }

    public String getBuildNumber()
    {
        return getBackupInfoValue("build-number");
    }

    public String getProductName()
    {
        return getBackupInfoValue("product-name");
    }

    private String getBackupInfoValue(String tagName)
    {
        File infoFile = new File(getRootDir() + "conf" + File.separator + "backupinfo.xml");
        try
        {
            Document document = SecurityUtil.getDocumentBuilder().parse(infoFile);
            NodeList nodes = document.getElementsByTagName(tagName);
            // Only the first element with the tag counts, trimmed; a missing tag gives null.
            return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
        }
        catch (Exception e)
        {
            // Read and parse failures, such as a missing file, are logged and also give null, so
            // callers cannot tell them from a missing tag.
            logger.log(Level.SEVERE, "Cannot read " + tagName + " from " + infoFile, e);
            return null;
        }
    }
}
