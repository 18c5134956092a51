/*
 * Builds the file part of a backup as a zip archive, tracks a scheduled-backup in-progress flag in
 * GlobalConfig, and clears leftover backup items from the server's temp folder. doFileBackup
 * collects entries through getBackupEntries: the loose files in the backup folder plus the paths
 * listed in its backup_files.conf, resolved under the server home. It then streams each entry into
 * the archive, encrypted with the password held by BackUp when asked. Failures reach callers
 * through the static errorMsg and a false result rather than exceptions.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.zoho.framework.utils.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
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

public class BackupUtil
{
    private static final Logger logger = Logger.getLogger(BackupUtil.class.getName());
    private static final String STATUS_CATEGORY = "Backup";
    private static final String STATUS_PARAMETER = "SCHEDULED_BACKUP_IN_PROGRESS";
    private static BackupUtil instance = null;
    /**
     * Static and shared; set here only on failure and never cleared on success, so it can still
     * hold an earlier error.
     */
    public static String errorMsg = null;
    /**
     * Set to the archive path only after a successful doFileBackup; a failure leaves it unchanged.
     */
    public List<String> backupFiles = null;

    public static synchronized BackupUtil getInstance()
    {
        if (instance == null)
        {
            instance = new BackupUtil();
        }
        return instance;
    }

    public boolean getCurrentBackupStatus(String backupType) throws SQLException
    {
        // The backupType argument is not used. Only the exact text "true" counts as in progress,
        // and a missing row means not in progress.
        return "true".equals(GlobalConfigUtil.getInstance().getGlobalConfigValue(STATUS_PARAMETER, STATUS_CATEGORY));
    }

    public void setScheduledBackupStatus(boolean inProgress) throws SQLException
    {
        // Stored as "true" or "false" through update-then-insert, so the first call creates the
        // row.
        GlobalConfigUtil.getInstance().updateGlobalConfigValue(STATUS_PARAMETER, STATUS_CATEGORY, Boolean.toString(inProgress));
    }

    public boolean doFileBackup(String dir, String archiveName, boolean encrypt)
    {
        File archive = new File(dir, archiveName);
        try
        {
            Map<String, File> entries = getBackupEntries(dir, archiveName);
            String password = BackUp.getInstance().backupFilePassword;
            // An encrypted backup without a password fails here, before the archive file is
            // opened.
            if (encrypt && (password == null || password.isEmpty()))
            {
                throw new IOException("No backup password is set");
            }
            // The password is read only when encrypt is true, so the null check above covers it; a
            // plain archive gets a null password.
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(archive), encrypt ? password.toCharArray() : null))
            {
                for (Map.Entry<String, File> entry : entries.entrySet())
                {
                    ZipParameters params = new ZipParameters();
                    params.setFileNameInZip(entry.getKey());
                    params.setLastModifiedFileTime(entry.getValue().lastModified());
                    if (encrypt)
                    {
                        params.setEncryptFiles(true);
                        params.setEncryptionMethod(EncryptionMethod.AES);
                        // Each entry is encrypted on its own with 256-bit AES; without encrypt the
                        // entries use the default parameters.
                        params.setAesKeyStrength(AesKeyStrength.KEY_STRENGTH_256);
                    }
                    out.putNextEntry(params);
                    // The file's bytes go into the open entry, which must be closed before the
                    // next putNextEntry.
                    Files.copy(entry.getValue().toPath(), out);
                    out.closeEntry();
                }
            }
            backupFiles = List.of(archive.getPath());
            logger.log(Level.INFO, "File backup {0} written with {1} entries", new Object[] { archiveName, entries.size() });
            return true;
        }
        catch (Exception e)
        {
            errorMsg = "File backup failed: " + e.getMessage();
            logger.log(Level.SEVERE, errorMsg, e);
            // The partly written archive is removed so no incomplete zip stays in the backup
            // folder.
            archive.delete();
            return false;
        }
    }

    private Map<String, File> getBackupEntries(String dir, String archiveName) throws IOException
    {
        // Insertion order is archive order. A later key with the same name overwrites an earlier
        // one, so a listed path equal to a loose file's name replaces it in place.
        Map<String, File> entries = new LinkedHashMap<String, File>();
        // Only plain files directly in the folder are taken. The archive's own name is skipped so
        // that an existing file of that name is not packed into itself.
        File[] dirFiles = new File(dir).listFiles(File::isFile);
        if (dirFiles == null)
        {
            throw new IOException("Cannot list the backup folder " + dir);
        }
        for (File file : dirFiles)
        {
            if (!file.getName().equals(archiveName))
            {
                entries.put(file.getName(), file);
            }
        }
        // Keys are paths relative to the server home; the value ON_EXCEPTION_FAIL marks entries
        // that must exist.
        Properties conf = FileUtils.readPropertyFile(new File(dir, "backup_files.conf"));
        Path root = Paths.get(SDDataManager.getInstance().getRootDir());
        // Sorting the keys gives listed paths a stable alphabetical order in the archive.
        for (String key : new TreeSet<String>(conf.stringPropertyNames()))
        {
            // Normalizing before startsWith catches escapes: a key of "../etc" resolves outside
            // the home and is handled like a missing entry.
            Path path = root.resolve(key.trim()).normalize();
            if (!path.startsWith(root) || !Files.exists(path))
            {
                // Only ON_EXCEPTION_FAIL aborts the backup; any other value logs a warning and
                // skips the entry.
                if ("ON_EXCEPTION_FAIL".equals(conf.getProperty(key).trim()))
                {
                    throw new IOException("Backup entry " + key + " is not found in the server home");
                }
                logger.log(Level.WARNING, "Backup entry {0} is not found in the server home, skipped", key);
                continue;
            }
            // Folders are walked recursively, following symbolic links; a single file path walks
            // to just itself.
            try (Stream<Path> files = Files.walk(path, FileVisitOption.FOLLOW_LINKS))
            {
                for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
                {
                    // Names are relative to the home with forward slashes, so <home>/conf/a.conf
                    // becomes conf/a.conf.
                    entries.put(root.relativize(file).toString().replace(File.separatorChar, '/'), file.toFile());
                }
            }
        }
        return entries;
    }

    public void cleanupTempFiles()
    {
        // Takes any file or folder in <home>/temp whose name starts with "backup"; a missing temp
        // folder gives null and nothing to remove.
        File[] leftovers = new File(SDDataManager.getInstance().getRootDir() + "temp").listFiles((File file) -> file.getName().startsWith("backup"));
        if (leftovers == null)
        {
            return;
        }
        for (File leftover : leftovers)
        {
            try
            {
                // A failed removal is logged and skipped, so the remaining items are still tried.
                FileUtils.deleteDir(leftover.getPath());
                logger.log(Level.INFO, "Removed {0} from the temporary folder", leftover.getName());
            }
            catch (IOException e)
            {
                logger.log(Level.WARNING, "Cannot remove " + leftover.getName() + " from the temporary folder", e);
            }
        }
    }
}
