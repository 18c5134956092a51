/*
 * Stand-in for the server framework's backup handler (own code, not the framework's): dumps the
 * configured PostgreSQL database with pg_dump into the backup folder and packs the dump, the
 * folder's backup_info.xml and backup_files.conf and the files that backup_files.conf lists into
 * one AES-256 encrypted zip archive.
 */
package com.adventnet.db.adapter;

import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import net.lingala.zip4j.io.outputstream.ZipOutputStream;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.EncryptionMethod;

public class BackupHandler
{
    private static final Logger LOGGER = Logger.getLogger(BackupHandler.class.getName());
    private static final String JDBC_PREFIX = "jdbc:postgresql://";
    private static final String FAIL_FLAG = "ON_EXCEPTION_FAIL";
    private static final String[] FOLDER_FILES = { "backup_info.xml", "backup_files.conf" };

    private final DBAdapter adapter;

    BackupHandler(DBAdapter adapter)
    {
        this.adapter = adapter;
    }

    /** True when backup.content.type is binary or dump. */
    public boolean isValid(Properties backupProps)
    {
        Object type = backupProps == null ? null : backupProps.get("backup.content.type");
        return type != null && ("binary".equalsIgnoreCase(type.toString().trim()) || "dump".equalsIgnoreCase(type.toString().trim()));
    }

    /**
     * Takes the backup that params describe. Failures are logged and reported as
     * BACKUP_PROCESS_FAILED; an unfinished archive is removed.
     */
    public BackupResult doBackup(BackupDBParams params)
    {
        long startTime = System.currentTimeMillis();
        List<File> filesToBeCleaned = new ArrayList<File>();
        File archive = null;
        try
        {
            File folder = params.backupFolder;
            if (folder == null || !folder.isDirectory() || !folder.canWrite())
            {
                throw new IOException("Backup folder [" + folder + "] is not a writable folder");
            }
            if (params.archivePassword == null || params.archivePassword.isEmpty())
            {
                throw new IOException("No archive password given");
            }
            File target = new File(folder, params.zipFileName);
            if (target.exists())
            {
                throw new IOException("Archive [" + target + "] already exists");
            }
            boolean binary = params.backupContentType == BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY;
            File dump = new File(folder, binary ? "database.dump" : "database.sql");
            filesToBeCleaned.add(dump);
            status("Dumping the database ...");
            runPgDump(binary, dump);

            Map<String, File> entries = new LinkedHashMap<String, File>();
            entries.put(dump.getName(), dump);
            for (String name : FOLDER_FILES)
            {
                File file = new File(folder, name);
                if (file.isFile())
                {
                    entries.put(name, file);
                }
            }
            addListedFiles(new File(folder, "backup_files.conf"), entries);
            status("Writing the archive " + target.getName() + " ...");
            archive = target;
            writeArchive(archive, entries, params.archivePassword);
            LOGGER.log(Level.INFO, "Backup archive {0} written with {1} entries", new Object[] { archive, String.valueOf(entries.size()) });
            return new BackupResult(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED, startTime, filesToBeCleaned);
        }
        catch (Exception exp)
        {
            LOGGER.log(Level.SEVERE, "Database backup failed", exp);
            status("Database backup failed: " + exp.getMessage());
            if (archive != null && archive.exists() && !archive.delete())
            {
                LOGGER.log(Level.WARNING, "Could not delete the unfinished archive {0}", archive);
            }
            return new BackupResult(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED, startTime, filesToBeCleaned);
        }
    }

    /** Deletes the given files; a null list does nothing. */
    public void doCleanup(List<File> files)
    {
        if (files == null)
        {
            return;
        }
        for (File file : files)
        {
            if (file.exists() && !file.delete())
            {
                LOGGER.log(Level.WARNING, "Could not delete {0}", file);
            }
        }
    }

    private void status(String message)
    {
        LOGGER.log(Level.INFO, message);
        if (BackupDB.SHOW_STATUS)
        {
            ConsoleOut.println(message);
        }
    }

    /**
     * Runs pg_dump (setting pgdump.command, default pg_dump) against the url, username and
     * encrypted password of the database settings: custom format when binary, else plain SQL.
     */
    private void runPgDump(boolean binary, File dump) throws Exception
    {
        Properties dbProps = adapter.getDBProps();
        String url = dbProps.getProperty("url", "").trim();
        if (!url.startsWith(JDBC_PREFIX))
        {
            throw new IOException("Only PostgreSQL can be backed up here, the database url is [" + url + "]");
        }
        // A JDBC url without its JDBC-only parameters is a libpq connection URI.
        String connection = url.substring("jdbc:".length());
        if (connection.indexOf('?') >= 0)
        {
            connection = connection.substring(0, connection.indexOf('?'));
        }
        List<String> command = new ArrayList<String>();
        command.add(dbProps.getProperty("pgdump.command", "pg_dump").trim());
        command.add("--no-password");
        String user = dbProps.getProperty("username");
        if (user != null && !user.trim().isEmpty())
        {
            command.add("--username=" + user.trim());
        }
        command.add("--format=" + (binary ? "c" : "p"));
        command.add("--file=" + dump.getAbsolutePath());
        command.add("--dbname=" + connection);
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        String password = CryptoUtil.decrypt(dbProps.getProperty("password"));
        if (password != null)
        {
            builder.environment().put("PGPASSWORD", password);
        }
        LOGGER.log(Level.INFO, "Running {0}", command);
        Process process = builder.start();
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8)))
        {
            String line;
            while ((line = reader.readLine()) != null)
            {
                LOGGER.log(Level.INFO, "pg_dump: {0}", line);
                output.append(line).append('\n');
            }
        }
        int exitCode = process.waitFor();
        if (exitCode != 0)
        {
            throw new IOException("pg_dump exited with " + exitCode + ": " + output.toString().trim());
        }
    }

    /**
     * Adds the entries of backup_files.conf: keys are paths relative to server.home, a folder
     * brings all its files. A missing entry flagged ON_EXCEPTION_FAIL fails, others are skipped.
     */
    private void addListedFiles(File confFile, Map<String, File> entries) throws IOException
    {
        if (!confFile.isFile())
        {
            return;
        }
        Properties listed = FileUtils.readPropertyFile(confFile);
        Path home = Paths.get(System.getProperty("server.home", ".")).toAbsolutePath().normalize();
        for (String key : new TreeSet<String>(listed.stringPropertyNames()))
        {
            Path path = home.resolve(key).normalize();
            if (!path.startsWith(home))
            {
                throw new IOException("Listed entry [" + key + "] lies outside the server home");
            }
            if (!Files.exists(path))
            {
                if (FAIL_FLAG.equals(listed.getProperty(key).trim()))
                {
                    throw new IOException("Listed entry [" + key + "] is missing");
                }
                LOGGER.log(Level.INFO, "Listed entry {0} is missing, skipped", key);
                continue;
            }
            try (Stream<Path> walk = Files.walk(path))
            {
                Iterator<Path> files = walk.filter(Files::isRegularFile).iterator();
                while (files.hasNext())
                {
                    Path file = files.next();
                    entries.putIfAbsent(home.relativize(file).toString().replace(File.separatorChar, '/'), file.toFile());
                }
            }
        }
    }

    private void writeArchive(File archive, Map<String, File> entries, String password) throws IOException
    {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive), password.toCharArray()))
        {
            for (Map.Entry<String, File> entry : entries.entrySet())
            {
                ZipParameters parameters = new ZipParameters();
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(EncryptionMethod.AES);
                parameters.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                parameters.setFileNameInZip(entry.getKey());
                parameters.setLastModifiedFileTime(entry.getValue().lastModified());
                zip.putNextEntry(parameters);
                Files.copy(entry.getValue().toPath(), zip);
                zip.closeEntry();
            }
        }
    }
}
