/*
 * Stand-in for the server framework's file utilities (own code, not the framework's).
 */
package com.zoho.framework.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Properties;
import java.util.stream.Stream;

public class FileUtils
{
    public static Properties readPropertyFile(File file) throws IOException
    {
        Properties props = new Properties();
        try (InputStream in = new FileInputStream(file))
        {
            props.load(in);
        }
        return props;
    }

    /** Deletes the folder (or file) and everything below it; links are removed, not followed. */
    public static void deleteDir(String path) throws IOException
    {
        Path root = Paths.get(path);
        if (!Files.exists(root))
        {
            return;
        }
        try (Stream<Path> walk = Files.walk(root))
        {
            Iterator<Path> deepestFirst = walk.sorted(Comparator.reverseOrder()).iterator();
            while (deepestFirst.hasNext())
            {
                Files.delete(deepestFirst.next());
            }
        }
    }
}
