/*
 * Stand-in for the server framework's database backup task (own code, not the framework's): takes
 * the backup that the configured properties describe through the database adapter's backup
 * handler, the archive protected with the password of the configured password provider.
 *
 * Properties: backup.directory (working folder, required), backupname.suffix (archive
 * "backup_<suffix>.ezip", default the folder's name), backup.content.type (binary or dump,
 * default dump), framework.online.backup ("true" for an online backup).
 */
package com.adventnet.taskengine.backup;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.TaskContext;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DbBackupTask
{
    private static final Logger LOGGER = Logger.getLogger(DbBackupTask.class.getName());

    private static Properties backupConfigurations = null;

    public static synchronized void setBackupConfigurations(Properties props) throws BackupRestoreException
    {
        if (props == null || value(props, "backup.directory") == null)
        {
            throw new BackupRestoreException("backup.directory is not set in the backup configurations");
        }
        String type = value(props, "backup.content.type");
        if (type != null && !"binary".equalsIgnoreCase(type) && !"dump".equalsIgnoreCase(type))
        {
            throw new BackupRestoreException("Unknown backup.content.type [" + type + "]");
        }
        Properties copy = new Properties();
        copy.putAll(props);
        if (type == null)
        {
            copy.setProperty("backup.content.type", "dump");
        }
        backupConfigurations = copy;
    }

    public static synchronized Properties getBackupConfigurations()
    {
        return backupConfigurations;
    }

    public void executeTask(TaskContext context) throws BackupRestoreException
    {
        Properties props = getBackupConfigurations();
        if (props == null)
        {
            throw new BackupRestoreException("The backup configurations are not set");
        }
        File folder = new File(value(props, "backup.directory"));
        String suffix = value(props, "backupname.suffix");
        BackupDBParams params = new BackupDBParams();
        params.backupStartTime = System.currentTimeMillis();
        params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
        params.backupContentType = "binary".equalsIgnoreCase(value(props, "backup.content.type")) ? BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.BINARY
                : BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.DUMP;
        params.backupMode = "true".equalsIgnoreCase(value(props, "framework.online.backup")) ? BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP
                : BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP;
        params.backupFolder = folder;
        params.zipFileName = "backup_" + (suffix == null ? folder.getName() : suffix) + ".ezip";
        params.archivePassword = getPassword(params);

        BackupHandler handler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
        if (!handler.isValid(props))
        {
            throw new BackupRestoreException("The backup configurations are not valid for this database");
        }
        LOGGER.log(Level.INFO, "Scheduled database backup into {0}", new File(folder, params.zipFileName));
        BackupResult result = handler.doBackup(params);
        handler.doCleanup(result.getFilesToBeCleaned());
        if (result.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED)
        {
            throw new BackupRestoreException("Database backup failed with status " + result.getBackupStatus());
        }
    }

    /**
     * Asks the class that the framework configuration "backup" names in password.provider for the
     * backup password (its String getPassword(BackupDBParams)).
     */
    private static String getPassword(BackupDBParams params) throws BackupRestoreException
    {
        String password;
        try
        {
            Properties backupConf = PersistenceInitializer.getConfigurationProps("backup");
            String providerName = backupConf == null ? null : backupConf.getProperty("password.provider");
            if (providerName == null || providerName.trim().isEmpty())
            {
                throw new BackupRestoreException("No backup password provider is configured (backup.password.provider)");
            }
            Object provider = Class.forName(providerName.trim()).getDeclaredConstructor().newInstance();
            password = (String) provider.getClass().getMethod("getPassword", BackupDBParams.class).invoke(provider, params);
        }
        catch (BackupRestoreException exp)
        {
            throw exp;
        }
        catch (InvocationTargetException exp)
        {
            throw new BackupRestoreException("The backup password provider failed", exp.getCause());
        }
        catch (Exception exp)
        {
            throw new BackupRestoreException("Cannot ask the backup password provider", exp);
        }
        if (password == null || password.isEmpty())
        {
            throw new BackupRestoreException("No backup password is set");
        }
        return password;
    }

    /** A setting as trimmed text (values may be any object, e.g. a Boolean), null when absent or blank. */
    private static String value(Properties props, String key)
    {
        Object value = props.get(key);
        String text = value == null ? null : value.toString().trim();
        return text == null || text.isEmpty() ? null : text;
    }
}
