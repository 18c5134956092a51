/*
 * Takes database and file backups, either from the command line through main or in-process through
 * scheduledBackup, backupDuringUpgrade and dbMigrationFileBackup. main runs a fixed chain of
 * preflight checks, parses -D argument pairs, builds a timestamped archive name and dispatches to
 * a trimmed, attachment-only or full backup, and each branch ends the process. Every backup first
 * creates a working folder named after the archive without its _part_1.ezip suffix. It then writes
 * backup_files.conf, built from sections of conf/backUp_files.xml, and backup_info.xml into that
 * folder, and hands off to the DB adapter's backup handler, DbBackupTask or BackupUtil's file
 * backup. A failed backup has its folder renamed to partialBackup beside it. Static flags
 * (isScheduledBackup, isAttachmentBackup, isOnlineBackup, dbserver, backupFile) and the
 * singleton's fields steer the archive name and file sections, so they must be set before
 * getBackupFileName and configureCommonFilePathForConf run.
 */
package com.calvodex.servicedesk.tools;

import com.adventnet.db.adapter.BackupDBParams;
import com.adventnet.db.adapter.BackupHandler;
import com.adventnet.db.adapter.BackupRestoreConfigurations;
import com.adventnet.db.adapter.BackupRestoreException;
import com.adventnet.db.adapter.BackupResult;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mfw.BackupDB;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.backup.DbBackupTask;
import com.calvodex.servicedesk.security.SecurityUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;
import com.zoho.framework.utils.FileCleanUpTracker;
import com.zoho.framework.utils.FileUtils;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.mickey.exception.PasswordException;
import com.zoho.net.handshake.HandShakeUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class BackUp
{
    private static Logger logger = Logger.getLogger(BackUp.class.getName());
    /**
     * Ends with a separator, so backupDir + backupFile in backupDB and attachmentBackUp forms a
     * child path directly. main uses it when -D is empty, and backupDuringUpgrade and the default
     * scheduled branch always use it.
     */
    private final String defaultBackupDirectory = System.getProperty("server.home") + File.separator + "backup" + File.separator;
    /**
     * Resolved once when the class loads; the constructor retries in standalone mode when this
     * lookup gave null. Used to locate conf/ for DB initialization, the cleanup properties file
     * and the directories searched by regex file entries.
     */
    private static String serverPath = SDDataManager.getInstance().getRootDir();
    /**
     * Static across instances. Once it holds a name, getBackupFileName returns the fullbackup form
     * regardless of other flags; setBackupConfiguration resets it to null when given a full
     * configuration map.
     */
    private static String backupFile = null;
    /**
     * Selects the scheduled file-list sections in configureCommonFilePathForConf and gates the
     * informational message in main. Set by setBackupConfiguration and scheduledBackup; cleared by
     * main before its password step and by backupDuringUpgrade.
     */
    public static boolean isScheduledBackup = false;
    private boolean isFullBackup = false;
    /**
     * Set only by trimmedBackUp, before backupDB runs, so configureCommonFilePathForConf picks the
     * trimmed sections.
     */
    private boolean isTrimmedBackup = false;
    /**
     * This flag and isOnlineBackup are set only in main from sdp.backup.type; they decide which
     * preflight checks run and, for attachment, which file sections are written.
     */
    public static boolean isAttachmentBackup = false;
    public static boolean isOnlineBackup = false;
    /**
     * Holds the last path accepted by checkAndCreateBackupDir, canonical and ending in a
     * separator, or inside scheduledBackup a directory with the archive name appended.
     * setScheduledBackupProperties turns it into the backup.directory property, and the
     * MandatoryBackup substring tests read it.
     */
    public String schedule_backdir = null;
    /**
     * This field and attachment hold "true", "false" or null. setBackupConfiguration fills them
     * from a schedule map; null in both, also restored by setDefault, sends scheduledBackup down
     * its default-directory branch.
     */
    private String database = null;
    private String attachment = null;
    /**
     * Filled by getPassword and by the scheduled, upgrade and migration paths; main keeps its own
     * local copy instead.
     */
    public String backupFilePassword = null;
    /**
     * Cleared when the backup step in main throws, just before the process exits.
     */
    public static boolean dbhealthstatus = true;
    /**
     * Static database server type, compared against "mssql" and "postgres" and embedded in archive
     * names. Several methods refresh it from ConnectionUtil, so the most recent call wins.
     */
    private static String dbserver = null;
    /**
     * Set by backupDuringUpgrade; it gives the archive name its _upgrade form and stops
     * backupDatabase from turning on BackupDB.SHOW_STATUS.
     */
    private boolean update = false;
    /**
     * Collects path=action strings from fetchTagValues; configureCommonFilePathForConf replaces it
     * with a new list before each build, so entries never carry over between backups.
     */
    private List<String> fileList = new ArrayList<String>();
    /**
     * Shared instance used by main and the static helpers; the public constructor still allows
     * other instances, which see the same static fields but keep their own instance fields.
     */
    private static BackUp backup = null;
    /**
     * Starts at 3, the one status checkServerStatus accepts, and is overwritten with the
     * ServerStatus row value; main reads it to pick the failure message.
     */
    public int serverstatus = 3;
    /**
     * True whenever sdp.backup.type is set at all, even to a value that matches no backup type.
     */
    public static boolean isFromPrompt = false;
    private static final String UEM_PRODUCT = "UEM Product";
    
    /**
     * Synchronized so concurrent first calls create a single instance.
     */
    public static synchronized BackUp getInstance()
    {
        if (backup == null)
        {
            backup = new BackUp();
        }
        return backup;
    }
    
    /**
     * Repeats the root directory lookup in standalone mode when the class-load lookup gave null,
     * since serverPath feeds every path built from the install root.
     */
    public BackUp()
    {
        if (serverPath == null)
        {
            SDDataManager.setStandAlone(true);
            serverPath = SDDataManager.getInstance().getRootDir();
        }
    }
    
    /**
     * Command-line entry point. Checks run in a fixed order, and any failing one ends the process
     * with status 1. The logger must be set up before anything is logged, and persistence must be
     * initialized before the build number, server status, corruption and password lookups query
     * the database. Arguments are read as flag and value pairs.
     */
    public static void main(String args[])
    {
        // Whether the server answers decides two things below: online mode is only granted while
        // it runs, and a plain offline backup is refused while it runs.
        boolean isServerUp = HandShakeUtil.isServerListening();
        String backupType = System.getProperty("sdp.backup.type");
        // Substring tests, so a value such as "--online --attachment" sets both flags; with the
        // server down, --online is dropped and the run becomes offline.
        isAttachmentBackup = backupType != null && backupType.indexOf("--attachment") >= 0;
        isOnlineBackup = backupType != null && (backupType.indexOf("--online") >= 0) && isServerUp;
        // Loads system properties before the logger and DB settings below read them.
        Starter.loadSystemProperties();
        try
        {
            // The size argument evaluates to 10,000,000, in whatever unit initLog uses; a logger
            // failure exits at once because nothing later could be reported.
            LoggerUtil.initLog("BackUp_", 10 * 1000000L, true);
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while initializing the logger", exp);
            System.exit(1);
        }
        String backupDir = BackUp.getInstance().defaultBackupDirectory;
        // Passed down to backupDatabase, which uses it as a one-based index into
        // BACKUP_CONTENT_TYPE.values(), so 2 picks the second constant and 1 the first.
        int backupContentType = 2;
        try
        {
            // The server type is needed for the archive name, the content type choice and the
            // postgres-only checks, so a failure here exits.
            dbserver = ConnectionUtil.getActiveDBServer();
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Unable to fetch dbserver", exp);
            System.exit(1);
        }
        
        if (System.getProperty("sdp.backup.type") != null)
        {
            isFromPrompt = true;
        }
        
        // Full and trimmed backups run offline and need the server stopped; attachment and online
        // backups may run beside it.
        if ((!isAttachmentBackup && !isOnlineBackup) && isServerUp)
        {
            logger.log(Level.SEVERE, "Server seems to be running. Please shutdown server and try invoking the script.");
            ConsoleOut.println("Server seems to be running. Please shutdown server and try invoking the script.");
            System.exit(1);
        }
        
        String confFileDir = serverPath + "/conf/";
        try
        {
            // Persistence must be up before the RelationalAPI, GlobalConfig and DataAccess calls
            // below; initializeDB runs before initializeMickey, which builds on it.
            PersistenceInitializer.initializeDB(confFileDir);
            PersistenceInitializer.initializeMickey(true);
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Cannot initialize DB.");
            ConsoleOut.println("SEVERE : Cannot initialize DB.");
            logger.log(Level.SEVERE, exp.getMessage(), exp);
            System.exit(1);
        }
        
        // Switches to the first content type when dbserver is mssql, and for online backups of the
        // bundled database; every other case keeps the second.
        if (dbserver.equals("mssql") || (isOnlineBackup && RelationalAPI.getInstance().getDBAdapter().isBundledDB()))
        {
            backupContentType = 1;
        }
        
        try
        {
            // Compares the installed build number with NEW_BUILD_NO stored in GlobalConfig; only a
            // clear mismatch exits. A parse or lookup error lands in the catch below, is logged,
            // and the backup continues.
            int buildInfoBuildNumber = Integer.parseInt(SDDataManager.getInstance().getBuildNumber());
            int dbBuildNumber = Integer.parseInt(GlobalConfigUtil.getInstance().getGlobalConfigValue("NEW_BUILD_NO", "BuildNumber"));
            if (buildInfoBuildNumber != dbBuildNumber)
            {
                logger.log(Level.SEVERE, "Incompatible backupinfo Build number : {0} : when compared with Database Build Number : {1} : ", new Object[]
                { buildInfoBuildNumber, dbBuildNumber });
                ConsoleOut.println("**************************************************************************************");
                ConsoleOut.println("SEVERE : Build Number mismatch found in DB and backupinfo.xml...please contact support");
                ConsoleOut.println("**************************************************************************************");
                System.exit(1);
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while Validating the BuildNumber", exp);
        }
        
        try
        {
            // The in-progress check only applies when this run could overlap a scheduled one: an
            // attachment backup with the server up, or an online backup. A failure of the check
            // itself is logged and ignored.
            if ((isAttachmentBackup && isServerUp) || isOnlineBackup)
            {
                boolean isBackupInProgress = BackupUtil.getInstance().getCurrentBackupStatus(backupType);
                if (isBackupInProgress)
                {
                    logger.log(Level.SEVERE, "Schedule Backup Currently in Progress");
                    ConsoleOut.println("**************************************************************************************");
                    ConsoleOut.println("SEVERE : Schedule Backup Currently in Progress. Kindly invoke " + backupType + " backup after schedule backup completion");
                    ConsoleOut.println("**************************************************************************************");
                    System.exit(1);
                }
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while checking the schedule backup status", exp);
        }
        
        try
        {
            // checkServerStatus stores the row value in serverstatus before returning false, and
            // that value picks the message: 6 gives the migration text, 2 or 7 the start-and-stop
            // text, anything else the stop-the-server text. When it fails with an exception it
            // returns false without storing, so the default 3 leads to the last message.
            if (!isAttachmentBackup && !isOnlineBackup && !BackUp.getInstance().checkServerStatus())
            {
                if(BackUp.getInstance().serverstatus == 6)
                {
                    logger.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is migration failed setup...please contact support.");
                    ConsoleOut.println("*****************************************************************************************");
                    ConsoleOut.println("SEVERE : ServerStatus indicates server is migration failed setup...please contact support");
                    ConsoleOut.println("*****************************************************************************************");
                }
                else if(BackUp.getInstance().serverstatus == 2 || BackUp.getInstance().serverstatus == 7)
                {
                    logger.log(Level.SEVERE, "SEVERE : Please start and stop the application service once before proceeding backup.");
                    ConsoleOut.println("*************************************************************************************");
                    ConsoleOut.println("SEVERE : Please start and stop the application service once before proceeding backup.");
                    ConsoleOut.println("*************************************************************************************");
                }
                else
                {
                    logger.log(Level.SEVERE, "SEVERE : ServerStatus indicates server is not down...please stop the server.");
                    ConsoleOut.println("***************************************************************************");
                    ConsoleOut.println("SEVERE : ServerStatus indicates server is running....please stop the server");
                    ConsoleOut.println("***************************************************************************");
                }
                System.exit(1);
            }
        }
        catch (Exception exp)
        {
            ConsoleOut.println("SEVERE : Cannot obtain serverstatus from DB.");
            logger.log(Level.SEVERE, "Cannot obtain serverstatus from DB.", exp);
            System.exit(1);
        }
        // Corruption and consistency checks run only for postgres and only when database data is
        // part of the backup; calculateDataConsistency may itself exit, and may delete orphan rows
        // before the backup.
        if (!isAttachmentBackup && dbserver.equals("postgres"))
        {
            try
            {
                boolean isCorrupted = BackUp.getInstance().checkIsDbCorrupted();
                if (isCorrupted)
                {
                    logger.log(Level.SEVERE, "Backup failed as DB is corrupted");
                    ConsoleOut.println("SEVERE : Backup failed as DB is corrupted");
                    System.exit(1);
                }
                BackUp.getInstance().calculateDataConsistency();
            }
            catch (Exception exp)
            {
                ConsoleOut.println("SEVERE : Error while Calculating DB Consistency.");
                logger.log(Level.SEVERE, "Error while Calculating DB Consistency.", exp);
                System.exit(1);
            }
        }
        // Only prints a notice for interactive runs with the integration configured; it does not
        // change what is backed up.
        if (!isScheduledBackup && isFromPrompt && isUEMProductConfiguredAtDB())
        {
            String productName = SDDataManager.getInstance().getProductName();
            String message = null;
            if (productName != null && productName.toLowerCase().contains("assetexplorer"))
            {
                message = "Data backup of AssetExplorer application alone will be taken here."
                        + "Data backup or restore for " + UEM_PRODUCT + " has to be performed separately.\n\nPlease refer product help documentation for more details.";
            }
            else
                message = "Data backup of Servicedeskplus application alone will be taken here."
                        + "Data backup or restore for " + UEM_PRODUCT + " has to be performed separately.\n\nPlease refer product help documentation for more details.";
            try
            {
                ConsoleOut.println("\n\n" + message);
            }
            catch (Exception exp)
            {
                logger.log(Level.SEVERE, "Exception while writing the message to ConsoleOut", exp);
            }
        }
        else
            logger.log(Level.INFO, "\n\nDC is not configured");
        // Cleared here so configureCommonFilePathForConf chooses the trimmed, attachment or full
        // sections instead of the scheduled ones.
        isScheduledBackup = false;
        // This local shadows the instance field of the same name; getPassword also stores its
        // result in that field.
        String backupFilePassword = BackUp.getInstance().getPassword();
        // Reads the IsRemoteServer entry in GlobalConfig; any lookup error counts as not remote.
        boolean isRemoteServer = BackUp.getInstance().checkIsRemoteServer();
        // getPassword falls back to the stored default password when none is set. The gate rejects
        // that default, or no password at all, unless the server is marked remote.
        if (!isRemoteServer && ("".equals(backupFilePassword) || (backupFilePassword == null) || backupFilePassword.equals(BackUp.getInstance().getDefaultBackupPassword())))
        {
            ConsoleOut.println("Kindly change the default backup password to proceed backup");
            logger.log(Level.SEVERE, "Kindly change the default backup password to proceed backup");
            System.exit(1);
        }
        Properties argprop = new Properties();
        
        // Expects an even number of arguments; each key is upper-cased in the English locale, so
        // "-d /backups/" is stored under "-D".
        for (int i = 0; i < args.length; i += 2)
        {
            argprop.setProperty(args[i].toUpperCase(Locale.ENGLISH), args[i + 1]);
        }
        
        // An empty -D keeps the default directory. A non-empty value must pass
        // checkAndCreateBackupDir, which also creates it; the raw value, not its canonical form,
        // is then used as the prefix for the archive folder.
        if (!(argprop.getProperty("-D").equals("")))
        {
            backupDir = argprop.getProperty("-D");
            boolean isCorrectPath = BackUp.getInstance().checkAndCreateBackupDir(backupDir);
            if (!isCorrectPath)
            {
                ConsoleOut.println("Invalid Backup Path");
                logger.log(Level.SEVERE, "Invalid Backup Path");
                System.exit(1);
            }
        }
        
        // backupFile is still null on this path, so the name follows sdp.backup.type.
        backupFile = BackUp.getInstance().getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        
        // The working folder is the archive name without _part_1.ezip under backupDir. It is
        // registered for cleanup on the next startup and only taken off that list after a
        // successful backup, so an interrupted run leaves it to be cleaned later.
        FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
        
        try
        {
            ConsoleOut.println("ServerHome ::: " + System.getProperty("server.home"));
            
            // trim is tested before --attachment, so a value containing both gives a trimmed
            // database backup.
            if (backupType != null && backupType.indexOf("trim") >= 0)
            {
                BackUp.getInstance().trimmedBackUp(backupDir, backupFile, backupContentType, backupFilePassword);
                FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
                System.exit(0);
            }
            else if (isAttachmentBackup)
            {
                BackUp.getInstance().attachmentBackUp(backupDir, backupFile, backupFilePassword);
                FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
                System.exit(0);
            }
            else
            {
                BackUp.getInstance().fullBackUp(backupDir, backupFile, backupContentType, backupFilePassword);
                FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir + backupFile.replace("_part_1.ezip", "")).toPath());
                System.exit(0);
            }
        }
        catch (Exception exp)
        {
            // Any exception from the chosen backup marks DB health false and exits with status 1;
            // the working folder stays registered for startup cleanup.
            dbhealthstatus = false;
            logger.log(Level.SEVERE, "Problem while BackingUp DB.", exp);
            System.exit(1);
        }
    }
    
    /**
     * Same database backup as fullBackUp; the only difference is isTrimmedBackup, which must be
     * set before backupDB so the trimmed file sections go into backup_files.conf.
     */
    private void trimmedBackUp(String backupDir, String backupFile, int backupContentType, String password) throws Exception
    {
        isTrimmedBackup = true;
        ConsoleOut.println("\n---------------------------------------------------------------");
        ConsoleOut.println("     Going to take Trimmed backup without file attachments     ");
        ConsoleOut.println("---------------------------------------------------------------\n");
        
        backupDB(backupDir, backupFile, backupContentType, password);
        
        ConsoleOut.println("Trimmed Backup Completed Successfully");
    }
    
    /**
     * Builds the same working folder, file list and backup_info.xml as backupDB, then runs only
     * BackupUtil's file backup. A false result is turned into an exception so both outcomes share
     * the failure path, which moves the folder aside and rethrows for main to exit 1.
     */
    private void attachmentBackUp(String backupDir, String backupFile, String password) throws Exception
    {
        ConsoleOut.println("\n---------------------------------------------------------------");
        ConsoleOut.println("     Going to take FileBackup without DB     ");
        ConsoleOut.println("---------------------------------------------------------------\n");
        // For backupDir "/bk/" and "backup_postgres_B_attachment_T_part_1.ezip", with B the build
        // number and T the timestamp, the folder becomes "/bk/backup_postgres_B_attachment_T".
        backupDir = backupDir + backupFile;
        backupDir = backupDir.replace("_part_1.ezip", "");
        checkAndCreateBackupDir(backupDir);
        configureCommonFilePathForConf(backupDir);
        createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), backupDir);
        try
        {
            boolean isSuccess = BackupUtil.getInstance().doFileBackup(backupDir, backupFile, true);
            if (!isSuccess)
            {
                throw new Exception("Backup failed");
            }
        }
        catch (Exception exc)
        {
            printBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue());
            logger.log(Level.SEVERE, "Exception while taking Backup", exc);
            try
            {
                // failureHandler renames the folder to partialBackup beside it; its own errors are
                // only logged, so the original exception is the one rethrown.
                boolean moveStatus = failureHandler(backupDir);
                if (moveStatus)
                {
                    logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
                }
                else
                {
                    logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception occured while moving partial backups {0}", e.getMessage());
            }
            throw exc;
        }
        ConsoleOut.println("Trimmed File Backup Completed Successfully");
    }
    
    /**
     * Runs backupDB with no flag of its own for section choice, so configureCommonFilePathForConf
     * falls through to its full sections unless the migration, scheduled or attachment flags are
     * set.
     */
    private void fullBackUp(String backupDir, String backupFile, int backupContentType, String password) throws Exception
    {
        isFullBackup = true;
        ConsoleOut.println("\n-------------------------------------------------------------");
        ConsoleOut.println("       Going to take full backup with file attachments       ");
        ConsoleOut.println("-------------------------------------------------------------\n");
        
        backupDB(backupDir, backupFile, backupContentType, password);
        
        ConsoleOut.println("Full Backup Completed Successfully");
    }
    
    
    /**
     * Accepts null as a no-op success. Otherwise it resolves a symbolic link one level,
     * canonicalizes the path and appends a separator. It then allows any path outside the install
     * root, plus paths under the root's backup or trimmedbackup folders. With root /app: /data/bk
     * gives true, /app/backup/x gives true, /app/conf gives false. An accepted path is created if
     * missing and stored in schedule_backdir; errors give false.
     */
    public boolean checkAndCreateBackupDir(String backupDir)
    {
        try
        {
            if (backupDir == null)
            {
                return true;
            }
            
            Path backupPath = Paths.get(backupDir);
            Path targetPath = null;
            
            // readSymbolicLink throws when the path is not a link, and the path itself is then
            // used.
            try
            {
                targetPath = Files.readSymbolicLink(Paths.get(backupDir));
            }
            catch (Exception e)
            {
                targetPath = backupPath;
            }
            String orgBackupDirPath = targetPath.toFile().getCanonicalPath();
            String rootDir = new File(SDDataManager.getInstance().getRootDir()).getCanonicalPath();
            // The trailing separator lets the contains tests below match the backup folder itself:
            // /app/backup becomes /app/backup/, which contains /app/backup/.
            if(!orgBackupDirPath.endsWith(File.separator))
            {
                orgBackupDirPath = orgBackupDirPath+File.separator;
            }
            if ((!orgBackupDirPath.startsWith(rootDir)) || (orgBackupDirPath.contains(rootDir + File.separator + "backup" + File.separator))
                    || (orgBackupDirPath.contains(rootDir + File.separator + "backup" + File.separator+"MandatoryBackup"+File.separator)) || (orgBackupDirPath.contains(rootDir + File.separator + "trimmedbackup" + File.separator)))
            {
                File file = new File(orgBackupDirPath);
                if (!file.exists())
                {
                    file.mkdirs();
                }
                schedule_backdir = orgBackupDirPath;
                return true;
            }
            return false;
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while Creating the Backup Directory", exp);
            return false;
        }
    }
    
    /**
     * Order matters: the working folder must exist before backup_files.conf is opened for writing,
     * and both control files are written into the same folder that backupDatabase then passes as
     * the backup folder. checkAndCreateBackupDir also resets schedule_backdir to this folder.
     */
    private void backupDB(String backupDir, String backupFile, int backupContentType, String password) throws Exception
    {
        backupDir = backupDir + backupFile;
        backupDir = backupDir.replace("_part_1.ezip", "");
        checkAndCreateBackupDir(backupDir);
        configureCommonFilePathForConf(backupDir);
        logger.log(Level.INFO, "BackingUp DB Started");
        createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(),backupDir);
        backupDatabase(backupDir, backupFile, backupContentType, password);
        logger.log(Level.INFO, "BackingUp DB Completed");
    }
    
    
    /**
     * Refuses an archive name already present in the folder, turns on BackupDB script mode (and
     * status output unless upgrading), fills BackupDBParams, and validates the content type with
     * the adapter's handler. It then runs the backup, cleans the handler's temporary files, and
     * only after that checks the status. Any failure moves the folder to partialBackup and
     * rethrows; the finally block always switches both BackupDB flags off.
     */
    private BackupResult backupDatabase(String backupDir, String backupFile, int backupContentType, String archivePassword) throws Exception
    {
        try
        {
            BackupResult backupResult = null;
            // This exception also goes through the catch below, so even an existing archive causes
            // the folder to be moved to partialBackup.
            if (new File(backupDir + File.separator + backupFile).exists())
            {
                throw new IllegalArgumentException("Backup File [" + backupFile + "] already exists at [" + backupDir + "]");
            }
            
            BackupDB.BACKUP_DB_USING_SCRIPTS = true;
            
            if (!update)
            {
                BackupDB.SHOW_STATUS = true;
            }
   
            backupDir = backupDir.replace("_part_1.ezip", "");
            
            ConsoleOut.println("");
            ConsoleOut.println("Backup Directory : " + backupDir);
            ConsoleOut.println("Backup File Name : " + backupFile);
            BackupDBParams params = new BackupDBParams();
            params.incrementalBackupEnabled = false;
            params.backupStartTime = System.currentTimeMillis();
            // One-based: 1 maps to values()[0] and 2 to values()[1]; an out-of-range value throws
            // here and takes the failure path.
            params.backupContentType = BackupRestoreConfigurations.BACKUP_CONTENT_TYPE.values()[backupContentType - 1];
            params.backupType = BackupRestoreConfigurations.BACKUP_TYPE.FULL_BACKUP;
            params.backupFolder = new File(backupDir);
            params.backupLabelWaitDuration = 20;
            // Offline by default; online only when main granted --online because the server was
            // listening.
            params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.OFFLINE_BACKUP;
            
            if(isOnlineBackup)
            {
                params.backupMode = BackupRestoreConfigurations.BACKUP_MODE.ONLINE_BACKUP;
            }
            params.zipFileName = backupFile;
            params.archivePassword = archivePassword;
            
            BackupHandler backupHandler = RelationalAPI.getInstance().getDBAdapter().getBackupHandler();
            
            logger.log(Level.FINE,"backupParams :: {0}",params);
            Properties backupProps = new Properties();
            // The handler is validated with only the content type, given as the lower-cased
            // constant name.
            backupProps.setProperty("backup.content.type", params.backupContentType.name().toLowerCase());
            if (!backupHandler.isValid(backupProps))
            {
                throw new Exception("Backup failed");
            }
            logger.log(Level.INFO, "Inside backup #######");
            backupResult = backupHandler.doBackup(params);
            
            // Cleanup runs before the status check, so the handler's temporary files are released
            // whether or not the backup succeeded.
            backupHandler.doCleanup(backupResult.getFilesToBeCleaned());
            
            if (backupResult.getBackupStatus() != BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED)
            {
                throw new Exception("Backup failed");
            }
            
            // End time is taken here, after cleanup, so the printed duration includes the cleanup
            // step and is measured from the handler's reported start.
            long currentDateTime = System.currentTimeMillis();
            Date currentDate = new Date(currentDateTime);
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            ConsoleOut.println("Backup Start Time : " + new Timestamp(backupResult.getStartTime()));
            ConsoleOut.println("Backup End Time   : " + df.format(currentDate));
            ConsoleOut.println("Backup Duration   : " + (currentDateTime - backupResult.getStartTime()) + " ms");
            ConsoleOut.println("");
            logger.log(Level.INFO, "BackedUp Successfully");
            return backupResult;
        }
        catch (Exception exp)
        {
            // The folder moved is the working folder, which holds the control files and any
            // partial output.
            printBackupStatus(BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue());
            logger.log(Level.SEVERE, "Exception while taking Backup", exp);
            try
            {
                boolean moveStatus = failureHandler(backupDir);
                if (moveStatus)
                {
                    logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
                }
                else
                {
                    logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO, "Exception occured while moving partial backups {0}", e.getMessage());
            }
            throw exp;
        }
        finally
        {
            // Both flags are static, so resetting them here keeps a later in-process backup from
            // inheriting script mode or status output.
            BackupDB.SHOW_STATUS = false;
            BackupDB.BACKUP_DB_USING_SCRIPTS = false;
        }
    }
    
    /**
     * Returns null rather than an empty Properties when the folder has no backup_files.conf.
     */
    public Properties loadBackupConfFile(String backupDir) throws Exception
    {
        String fileName = "backup_files.conf";
        File identifierFile = new File(backupDir + File.separator + fileName);
        Properties props = null;
        if (identifierFile.exists())
        {
            props = FileUtils.readPropertyFile(identifierFile);
        }
        else
        {
            logger.log(Level.WARNING, "Identifier [{0}] file not exist for this database", fileName);
        }
        return props;
    }
    
    /**
     * Values other than the three known statuses print nothing.
     */
    private void printBackupStatus(int backUpStatus)
    {
        if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_SUCCESSFULLY_COMPLETED.getValue())
        {
            ConsoleOut.println("\nBackedUp Files Successfully.");
        }
        else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_FAILED.getValue())
        {
            ConsoleOut.println("\nProblem while taking backUp");
        }
        else if (backUpStatus == BackupRestoreConfigurations.BACKUP_STATUS.BACKUP_PROCESS_IN_PROGRESS.getValue())
        {
            ConsoleOut.println("\nAlready a backup / restore process is started, so please try again after some time.");
        }
        
    }
    
    /**
     * Names follow backup_<dbserver>_<build>_<kind>_<MM_dd_yyyy_HH_mm>_part_1.ezip. A non-null
     * backupFile forces kind fullbackup. Otherwise the first match wins: trim gives database,
     * --attachment gives attachment, an upgrade gives fullbackup_upgrade, then the schedule flags
     * give fullbackup, attachment or database, and anything else gives fullbackup. For postgres,
     * build B and a trimmed run the result is backup_postgres_B_database_<stamp>_part_1.ezip; the
     * stamp has minute resolution.
     */
    private String getBackupFileName(String build_number)
    {
        String backupType = System.getProperty("sdp.backup.type");
        String date = new SimpleDateFormat("MM_dd_yyyy_HH_mm").format(new Date());
        if (backupFile == null)
        {
            if (backupType != null && backupType.indexOf("trim") >= 0)
            {
                return "backup_" + dbserver + "_" + build_number + "_database_" + date + "_part_1.ezip";
            }
            else if (backupType != null && backupType.indexOf("--attachment") >= 0)
            {
                return "backup_" + dbserver + "_" + build_number + "_attachment_" + date + "_part_1.ezip";
            }
            else if (update)
            {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_upgrade_" + date + "_part_1.ezip";
            }
            else if ("true".equalsIgnoreCase(attachment) && "true".equalsIgnoreCase(database))
            {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
            }
            else if ("true".equalsIgnoreCase(attachment))
            {
                return "backup_" + dbserver + "_" + build_number + "_attachment_" + date + "_part_1.ezip";
            }
            else if ("true".equalsIgnoreCase(database))
            {
                return "backup_" + dbserver + "_" + build_number + "_database_" + date + "_part_1.ezip";
            }
            else
            {
                return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
            }
        }
        else
        {
            return "backup_" + dbserver + "_" + build_number + "_fullbackup_" + date + "_part_1.ezip";
        }
            
    }
    
    /**
     * Marks the run as scheduled in every case, but reads the map only when it has more than four
     * entries; then BACKUPDIR, ATTACHMENT and DATABASE must all be present. Each flag becomes
     * "true" only for an exact, trimmed "true", and backupFile is reset so the next name follows
     * these flags.
     */
    public void setBackupConfiguration(HashMap hash)
    {
        isScheduledBackup = true;
        if (hash.size() > 4)
        {
            schedule_backdir = hash.get("BACKUPDIR").toString();
            attachment = "false";
            database = "false";
            backupFile = null; // Set default file name as null while scheduled
                               // backup.
            if ("true".equals(hash.get("ATTACHMENT").toString().trim()))
            {
                attachment = "true";
            }
            if ("true".equals(hash.get("DATABASE").toString().trim()))
            {
                database = "true";
            }
        }
    }
    
    /**
     * Writes backup_files.conf into the backup folder from sections of conf/backUp_files.xml. The
     * section pair is picked in priority order: DB migration, then scheduled (scheduled lists
     * unless attachment is "false", then trimmed lists), then trimmed, then attachment, and full
     * otherwise. Each entry is split at its last '=', so "conf/a.xml=ON_EXCEPTION_FAIL" becomes
     * key conf/a.xml with value ON_EXCEPTION_FAIL. Parse or split errors are only logged, and the
     * file is then left empty.
     */
    private void configureCommonFilePathForConf(String backupDir) throws IOException
    {
        fileList = new ArrayList<String>();
        String confFilePath = backupDir + File.separator + "backup_files.conf";
        Properties prop = new Properties();
        // Opened before the try, so a missing folder throws to the caller, while any later error
        // still leaves a created, empty file.
        FileOutputStream outputStream = new FileOutputStream(confFilePath);
        try
        {
            String ConfigFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backUp_files.xml";
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
            Document doc = docBuilder.parse(ConfigFile);
            if (MigrationRestoreUtil.isdbMigration)
            {
                NodeList connector = doc.getElementsByTagName("includeindbMigration");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("dbMigrationfiles");
                fetchTagValues(connector);
            }
            else if (isScheduledBackup)
            {
                // A null attachment, as in the default scheduled branch, also takes the scheduled
                // lists; only an explicit "false" switches to the trimmed ones.
                if (!((("false").equals(attachment))))
                {
                    NodeList connector = doc.getElementsByTagName("includeinscheduled");
                    fetchTagValues(connector);
                    connector = doc.getElementsByTagName("scheduledfiles");
                    fetchTagValues(connector);
                }
                else
                {
                    NodeList connector = doc.getElementsByTagName("includeintrimmed");
                    fetchTagValues(connector);
                    connector = doc.getElementsByTagName("trimmedfiles");
                    fetchTagValues(connector);
                }
            }
            else if (isTrimmedBackup)
            {
                NodeList connector = doc.getElementsByTagName("includeintrimmed");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("trimmedfiles");
                fetchTagValues(connector);
            }
            else if (isAttachmentBackup)
            {
                NodeList connector = doc.getElementsByTagName("includeinscheduled");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("scheduledfiles");
                fetchTagValues(connector);
            }
            
            else
            {
                NodeList connector = doc.getElementsByTagName("includeinfull");
                fetchTagValues(connector);
                connector = doc.getElementsByTagName("fullfiles");
                fetchTagValues(connector);
            }

            // An entry without '=' makes lastIndexOf return -1 and substring throw, which ends the
            // loop in the catch before anything is stored.
            for (String filepath : fileList)
            {
                int index = filepath.lastIndexOf("=");
                String key = filepath.substring(0, index);
                String value = filepath.substring(index + 1);
                prop.setProperty(key, value);
            }
            prop.store(outputStream, null);
        }
        catch (Exception ioe)
        {
            logger.log(Level.SEVERE, "Exception while setting the configurations for the backup_files.conf", ioe);
        }
        finally
        {
            if (outputStream != null)
            {
                outputStream.close();
            }
        }
    }
    
    /**
     * Runs from the task engine. It marks the run scheduled, picks a password with the default as
     * fallback, computes the archive name, prepares the DB adapter, and raises BackupUtil's
     * scheduled status, which the finally block always clears. With no schedule flags it backs up
     * to the default directory through DbBackupTask. Otherwise it validates the configured
     * directory and runs the database task, a file-only backup, or neither, as the flags say.
     * Failures are recorded in BackupUtil.errorMsg and the folder is moved aside, except under
     * MandatoryBackup, where the exception is rethrown.
     */
    public void scheduledBackup(TaskContext context) throws Exception
    {
        String backupDir = null;
        logger.log(Level.INFO,"scheduled directory is : {0}",SecurityUtil.getInstance().getMaskedContent(schedule_backdir, SecurityUtil.MASKING_TYPE.PREFIX, 2));
        isScheduledBackup = true;
        BackupUtil.getInstance().backupFiles = null; // set the backupfiles as null
        dbserver = ConnectionUtil.getActiveDBServer();
        backupFilePassword = backup.getPassword();
        if ("".equals(backupFilePassword) || null == backupFilePassword)
        {
            backupFilePassword = getDefaultBackupPassword();
        }
        // backupFile keeps its value from earlier runs unless setBackupConfiguration reset it, and
        // a non-null value forces the fullbackup name.
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        if (dbserver.equals("mssql"))
        {
            RelationalAPI.getInstance().getDBAdapter().getDBProps().setProperty("DBName", ConnectionUtil.getDBName());
        }
        else if (RelationalAPI.getInstance().getDBAdapter().isBundledDB())
        {
            BackupUtil.getInstance().cleanupTempFiles();
        }
        BackupUtil.getInstance().setScheduledBackupStatus(true);
        try
        {
            if ((database == null) && (attachment == null))
            {
                // Each checkAndCreateBackupDir call rewrites schedule_backdir to its canonical
                // path with a trailing separator, so after the second call it names the working
                // folder itself, which setScheduledBackupProperties then reports as
                // backup.directory.
                schedule_backdir = defaultBackupDirectory;
                checkAndCreateBackupDir(schedule_backdir);
                schedule_backdir = schedule_backdir + File.separator + backupFile;
                backupDir = schedule_backdir.replace("_part_1.ezip", "");
                // Registered for startup cleanup and removed only after success, so a crash leaves
                // the folder to be cleared on the next start.
                FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir).toPath());
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", ""));
                createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(),schedule_backdir.replace("_part_1.ezip", ""));
                configureCommonFilePathForConf(backupDir);
                setScheduledBackupProperties();            
                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());
                DbBackupTask dbbackuptask = new DbBackupTask();
                dbbackuptask.executeTask(context);
            }
            else
            {
                // The configured directory must pass the same root rule as a -D path; its
                // canonical form already ends with a separator, so the archive name is appended
                // without one.
                boolean isCorrectPath = BackUp.getInstance().checkAndCreateBackupDir(schedule_backdir);
                if (!isCorrectPath)
                {
                    throw new Exception("Invalid backup Location");
                }
                
                schedule_backdir = schedule_backdir + backupFile;
                backupDir = schedule_backdir.replace("_part_1.ezip", "");
                FileCleanUpTracker.getInstance().addToCleanupOnStartup(new File(backupDir).toPath());
                checkAndCreateBackupDir(schedule_backdir.replace("_part_1.ezip", ""));
                createBuildInfoXml(SDDataManager.getInstance().getBuildNumber(), schedule_backdir.replace("_part_1.ezip", ""));
                setScheduledBackupProperties();
                RelationalAPI.getInstance().getDBAdapter().getBackupHandler().isValid(DbBackupTask.getBackupConfigurations());
                // With attachment "true", a database flag of "true" runs the database task and any
                // other value runs only the file backup; with attachment not "true", the database
                // task runs only when database is "true".
                if ("true".equals(attachment))
                {
                    configureCommonFilePathForConf(backupDir);
                    DbBackupTask dbbackuptask = new DbBackupTask();
                    if ("true".equalsIgnoreCase(database))
                    {
                        dbbackuptask.executeTask(context);
                    }
                    else
                    {
                        BackupUtil.getInstance().doFileBackup(schedule_backdir.replace("_part_1.ezip", ""),backupFile, true);
                    }
                }
                else
                {
                    configureCommonFilePathForConf(backupDir);
                    DbBackupTask dbbackuptask = new DbBackupTask();
                    if ("true".equalsIgnoreCase(database))
                    {
                        dbbackuptask.executeTask(context);
                    }
                }
            }
            // A non-null BackupUtil.errorMsg after the work is treated as a failure even though no
            // exception was thrown.
            if (BackupUtil.errorMsg != null)
            {
                throw new Exception(BackupUtil.errorMsg);
            }
            FileCleanUpTracker.getInstance().removeFromCleanupOnStartup(new File(backupDir).toPath());
        }
        catch (Exception exp)
        {      
            // Under a MandatoryBackup path the exception goes straight to the caller, without
            // recording errorMsg or moving the folder; the finally block still clears the
            // scheduled status.
            if(schedule_backdir.contains("MandatoryBackup"))
            {
                throw exp;
            }
            // Otherwise the message is stored in the static field and the exception is not
            // rethrown, so the caller sees a normal return.
            BackupUtil.errorMsg = exp.getMessage();
           
            // backupDir stays null when the failure happens before the folder is known, for
            // example an invalid configured location, and then nothing is moved.
            if (backupDir != null)
            {
                boolean moveStatus = failureHandler(backupDir);
                if (moveStatus)
                {
                    logger.log(Level.INFO, "Failed backup moved to PartialBackup folder.");
                }
                else
                {
                    logger.log(Level.INFO, "Failed to move failed backup to PartialBackup folder.");
                }
            }
            logger.log(Level.SEVERE, "Backup Failed", exp);
        }
        finally
        {
            BackupUtil.getInstance().setScheduledBackupStatus(false);
        }
    }
    
    /**
     * Sets the stored task input framework.online.backup to "true" and saves it. It then gives
     * DbBackupTask a configuration: the target directory, -1 for retain count and interval, a name
     * suffix and the content type. For postgres and build B the suffix is
     * postgres_B_ScheduledBackup_part_1. Persistence and configuration errors are logged, not
     * rethrown, so scheduledBackup carries on.
     */
    private void setScheduledBackupProperties()
    {
        DataObject backupDO = null;
        Row r = null;
        try
        {
            backupDO = getTaskInputDO();
            r = backupDO.getRow("Default_Task_Input", new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", Criteria.EQUAL));
            
            if (r != null)
            {
                r.set("VARIABLE_VALUE", "true");
                backupDO.updateRow(r);
            }
            
            DataAccess.update(backupDO);
            
            Properties prop = new Properties();
            String suffix = dbserver + "_" + SDDataManager.getInstance().getBuildNumber() + "_ScheduledBackup_part_1";
            prop.put("backup.directory", schedule_backdir.replace("_part_1.ezip", ""));
            prop.put("fullbackup.retaincount", "-1");
            prop.put("fullbackup.interval", "-1");
            prop.put("backupname.suffix", suffix);
            
            // mssql always gets binary; other servers get binary only for the bundled database
            // outside MandatoryBackup paths, and dump otherwise.
            if (dbserver.equals("mssql"))
            {
                prop.put("backup.content.type", "binary");
            }
            else
            {
                prop.put("framework.online.backup", true);
                if(RelationalAPI.getInstance().getDBAdapter().isBundledDB() && (!schedule_backdir.contains("MandatoryBackup")))
                {
                    prop.put("backup.content.type", "binary");
                }
                else
                {
                    prop.put("backup.content.type", "dump");
                }
            }     
            
            DbBackupTask.setBackupConfigurations(prop);
            DbBackupTask.getBackupConfigurations();
        }
        catch (DataAccessException | BackupRestoreException exp)
        {
            logger.log(Level.SEVERE, "Exception while setting ScheduledBackup Properties", exp);
        }
    }
    
    /**
     * Fetches the TaskEngine_Task, Scheduled_Task, Task_Input and Default_Task_Input rows for task
     * inputs whose INSTANCE_ID matches a Default_Task_Input row named framework.online.backup. The
     * match uses a subquery on INSTANCE_ID, so every task instance holding that variable is
     * included.
     */
    private DataObject getTaskInputDO() throws DataAccessException
    {
        List<String> list = new ArrayList<String>();
        list.add("TaskEngine_Task");
        list.add("Scheduled_Task");
        list.add("Task_Input");
        list.add("Default_Task_Input");
        SelectQuery sqWhere = new SelectQueryImpl(Table.getTable("Default_Task_Input"));
        sqWhere.addSelectColumn(Column.getColumn("Default_Task_Input", "INSTANCE_ID"));
        sqWhere.setCriteria(new Criteria(Column.getColumn("Default_Task_Input", "VARIABLE_NAME"), "framework.online.backup", Criteria.EQUAL));
        Criteria c = new Criteria(new Column("Task_Input", "INSTANCE_ID"), new DerivedColumn("INSTANCE_ID", sqWhere), Criteria.EQUAL);
        DataObject taskInputDO = DataAccess.get(list, c);
        logger.log(Level.FINE, "taskInputDO :: {0}",taskInputDO);
        return taskInputDO;
    }
    
    /**
     * In-process full backup to the default directory, used around an upgrade. Setting update
     * first gives the name its _upgrade form and keeps status output off; mssql takes the first
     * content type. Persistence is initialized here after the directory check and before the
     * backup runs.
     */
    public void backupDuringUpgrade() throws Exception
    {
        int backupContentType = 2;
        isScheduledBackup = false;
        update = true;
        dbserver = ConnectionUtil.getActiveDBServer();
        logger.log(Level.INFO, " dbserver value {0} ", dbserver);
        if ("mssql".equalsIgnoreCase(dbserver))
        {
            backupContentType = 1;
        }
        // Uses the static singleton's getPassword, which stores into the singleton's field; the
        // default password fills in when the result is empty.
        backupFilePassword = backup.getPassword();
        if ("".equals(backupFilePassword) || (backupFilePassword == null))
        {
            backupFilePassword = getDefaultBackupPassword();
        }
        backupFile = getBackupFileName(SDDataManager.getInstance().getBuildNumber());
        String backupDir = defaultBackupDirectory;
        boolean isCorrectPath = BackUp.getInstance().checkAndCreateBackupDir(backupDir);
        if (!isCorrectPath)
        {
            throw new Exception("Invalid Backup Path");
        }
        String confFileDir = serverPath + "/conf/";
        PersistenceInitializer.initializeDB(confFileDir);
        PersistenceInitializer.initializeMickey(true);
        fullBackUp(backupDir, backupFile, backupContentType, backupFilePassword);  
    }
    
    /**
     * Writes backup_info.xml into the backup folder with the current date, database name,
     * refreshed server type, build number, table count, lower-cased OS name, the FIPS flag, and a
     * backup id equal to that same date in milliseconds. The connection opened at the start is
     * closed in finally together with the output stream.
     */
    private void createBuildInfoXml(String build_number, String backupDir) throws Exception
    {
        Connection conn = ConnectionUtil.getConnection(dbserver);
        FileOutputStream fout = null;
        try
        {
            Document document = com.adventnet.iam.security.SecurityUtil.getDocumentBuilder().newDocument();
        
            Element root = document.createElement("backup-info");
            document.appendChild(root);
        
            Date dateObj = new Date();// Current Date and time
            Element backup_date = document.createElement("backup-date");
            backup_date.appendChild(document.createTextNode(dateObj.toString()));
            root.appendChild(backup_date);
        
            String dbname = ConnectionUtil.getDataBase();// database name
            Element db = document.createElement("database");
            db.appendChild(document.createTextNode(dbname));
            root.appendChild(db);
        
            // Overwrites the static dbserver as a side effect.
            dbserver = ConnectionUtil.getActiveDBServer();// database server found
            Element dbtype = document.createElement("db-server");
            dbtype.appendChild(document.createTextNode(dbserver));
            root.appendChild(dbtype);
        
            Element build_num = document.createElement("build-number");
            build_num.appendChild(document.createTextNode(build_number));
            root.appendChild(build_num);
        
            Element number_of_table = document.createElement("number-of-table");
            number_of_table.appendChild(document.createTextNode("" + getAllTables().size()));
            root.appendChild(number_of_table);
        
            Element current_OS = document.createElement("backup-os");// OS
            current_OS.appendChild(document.createTextNode(System.getProperty("os.name").trim().toLowerCase(Locale.ENGLISH)));
            root.appendChild(current_OS);
        
            Element backupid = document.createElement("backupid");// unique backup id
            backupid.appendChild(document.createTextNode(Long.toString(dateObj.getTime())));
            root.appendChild(backupid);
        
            Element fips = document.createElement("fips");
            fips.appendChild(document.createTextNode(Boolean.toString(FIPSUtil.isFIPSModeEnabled())));
            root.appendChild(fips);

            String build_info = backupDir + File.separator + "backup_info.xml";
            // transform the DOM object to an XML File
            logger.log(Level.INFO, "backup_info.xml : {0}", new File(build_info).createNewFile());
            // The file was created just above if it was missing; the stream opened next truncates
            // any earlier content.
            Source xmlSource = new DOMSource(document);
            fout = new FileOutputStream(build_info);
            Result result = new StreamResult(fout);
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            // Empty allowed-protocol lists stop the transformer from fetching external DTDs or
            // stylesheets.
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            transformerFactory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
            Transformer transformer = transformerFactory.newTransformer();
            transformer.setOutputProperty(OutputKeys.INDENT, "yes");
            transformer.transform(xmlSource, result);
            logger.log(Level.INFO, "backup_info.xml creation is completed");
        }
        finally
        {
            if (fout != null)
            {
                fout.close();
            }
            conn.close();
        }
    }
    
    /**
     * Copies the table list from ConnectionUtil; a null list gives an empty one, so the count
     * written is 0.
     */
    private ArrayList getAllTables() throws Exception
    {
        ArrayList list = new ArrayList();
        List tmp = ConnectionUtil.getTbLstFrTDetails();
        if (tmp != null)
        {
            int len = tmp.size();
            for (int i = 0; i < len; i++)
            {
                list.add(tmp.get(i));
            }
        }
        return list;
    }
    
    /**
     * Checks framework modules and application modules separately, always running both so every
     * inconsistency is printed. It exits 1 with error code 1006 (both fail), 1007 (framework only)
     * or 1008 (application only). Known orphan rows are deleted only when both pass, before the
     * backup starts.
     */
    private void calculateDataConsistency() throws Exception
    {
        ConsoleOut.println("************************************************************************************");
        ConsoleOut.println("** CHECKING FOR INCONSISTENCY IN DATABASE, THIS MAY CONSUME SOME TIME PLEASE WAIT **");
        ConsoleOut.println("************************************************************************************");
        String frameworkModuleNames[] = new String[] {"MetaPersistence","Persistence","I18n","Audit","Authentication","Authorization", "CustomView","ClientFramework","TaskEngine","ClientComponents" };
        String app_ModuleNames[] = new String[] {"Asset","CMDB","Helpdesk","HelpDeskDynamic","ServiceDesk_Client" };
        
        Boolean framework = checkDataConsistency(frameworkModuleNames);
        Boolean application = checkDataConsistency(app_ModuleNames);    
        
        if (!framework)
        {
            if (!application)
            {
                logger.log(Level.SEVERE,"\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");
            }
            else
            {
                logger.log(Level.SEVERE,"\n\nERRORCODE:1007: Data inconsistency in Framework tables");
            }
            System.exit(1);
        }
        else if (!application)
        {
            logger.log(Level.SEVERE,"\n\nERRORCODE:1008: Data inconsistency in Application tables");
            System.exit(1);
        }
        
        removeKnownOrphanEntries();
        
        ConsoleOut.println("**************************************************************************************");
        ConsoleOut.println("** COMPLETED CHECKING FOR INCONSISTENCY IN DATABASE AND NONE FOUND SO TAKING BACKUP **");
        ConsoleOut.println("**************************************************************************************");
    }
    
    /**
     * Lists every foreign key column pair whose referenced table belongs to the given modules,
     * ordered by constraint id so a multi-column key arrives as adjacent rows. Each key is checked
     * once with all its column pairs, unless it is self-referencing, touches a skipped table, or
     * its child is listed for the parent in the known-tables map. Any non-zero orphan count,
     * including the -1 returned on error, marks the data inconsistent; all keys are still checked
     * before returning.
     */
    private boolean checkDataConsistency(String[] moduleNames) throws Exception
    {
        List<Integer> moduleIDs=getModuleApplIDs(moduleNames);
        /* Query to get named joins referring to tables of the given modules */
        StringBuilder sb=new StringBuilder();
        sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME ")
           .append("AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, FKColumnDefinition.FK_CONSTRAINT_ID ")
           .append("from FKColumnDefinition ")
           .append("inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID ")
           .append("inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID ")
           .append("inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID ")
           .append("inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID ")
           .append("inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID ")
           .append(" where FKDefinition.FK_REF_TABLE_ID in (")
           .append("SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
        // Module ids are comma-joined into the inner IN list, so ids 3 and 7 give APPL_ID IN (3,
        // 7).
        for (int index = 0; index < moduleIDs.size(); index++)
        {
            if (index != 0)
            {
                sb.append(", ");
            }
            sb.append(moduleIDs.get(index));
        }
        sb.append("))")
          .append(" order by FKColumnDefinition.FK_CONSTRAINT_ID");
        boolean isInConsistentData = false;
        String sql=sb.toString();
        logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
        ArrayList skipTables = skipTablesForValidation();     
        // Extra tables to skip come as a comma list, lower-cased and trimmed to match the lookups
        // below, which lower-case both table names.
        if (System.getProperty("sdp.skiptable.val.previous.version") != null)
        {
            String[] ignoreTables = System.getProperty("sdp.skiptable.val.previous.version").split(",");
            for (String element : ignoreTables)
            {
                logger.log(Level.INFO,"Ignored Table is  :: [{0}]", element);
                skipTables.add(element.toLowerCase().trim());
            }
        }
        Map<String, String> knownTables = getSafeToDeleteTableHashMap();
        // Segments of the form parent:child1,child2 are joined by ';'. For "A:B,C;D:E" the map
        // gets A to B,C and D to E, and a parent already present gets ",B,C" appended to its list.
        // Each segment needs a colon.
        String additionalTables = System.getProperty("sdp.skiptable.val.11100");
        logger.log(Level.INFO,"Additional Ignored Table is  :: [{0}]", additionalTables);
        if (additionalTables != null)
        {
            String strArray[] = additionalTables.split(";");
            for (int i = 0; i < strArray.length; i++)
            {
                String parentTable = strArray[i].split(":")[0].trim();
                String childTables = strArray[i].split(":")[1];
                if (!knownTables.containsKey(parentTable))
                {
                    knownTables.put(parentTable.trim(), childTables);
                }
                else
                {
                    String defaultChildTables = knownTables.get(parentTable);
                    defaultChildTables = defaultChildTables + "," + childTables;
                    knownTables.put(parentTable.trim(), defaultChildTables);
                }
            }
        }
        logger.log(Level.INFO," tables skipped for data inconsistency checks are {0}", skipTables);
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            rs = stmt.executeQuery(sql);
            List<String> localColumName = new ArrayList<>();
            List<String> refColumnName = new ArrayList<>();
            // The first row starts a group; rows with the same constraint id add column pairs, and
            // a new id checks the finished group before starting the next. Rows (5,a),(5,b),(9,c)
            // check key 5 with columns a and b when row 9 arrives, and key 9 after the loop.
            if (rs.next())
            {
                String localTableName = rs.getString(1);
                localColumName.add(rs.getString(2));
                String refTableName = rs.getString(3);
                refColumnName.add(rs.getString(4));
                long constraintid = rs.getLong(5);
                while (rs.next())
                {
                    if(constraintid == rs.getLong(5))// details of same constraint
                    {
                        localColumName.add(rs.getString(2));
                        refColumnName.add(rs.getString(4));
                    }
                    else
                    {
                        if ((!localTableName.equals(refTableName)) && (!skipTables.contains(localTableName.toLowerCase())) && (!skipTables.contains(refTableName.toLowerCase())))
                        {
                            String childTablesList = knownTables.get(refTableName);
                            // The exemption is a plain substring test of the local table name
                            // against the comma-separated child list.
                            if ((childTablesList == null) || !(childTablesList.contains(localTableName)))                           
                            {
                                Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
                                if (numberOfOrphanEntries != 0)
                                {
                                    logger.log(Level.INFO, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[]
                                    { localTableName, localColumName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries });
                                    ConsoleOut.println("Data Inconsistency Found : " + localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
                                    isInConsistentData = true;
                                }
                            }
                        }
                        
                        localColumName = new ArrayList<>();
                        refColumnName = new ArrayList<>();
                        localTableName = rs.getString(1);
                        localColumName.add(rs.getString(2));
                        refTableName = rs.getString(3);
                        refColumnName.add(rs.getString(4));
                        constraintid = rs.getLong(5);
                    }
                }
                
                // The final group never sees a following row with a new id, so it is checked here
                // with the same rules.
                if ((!localTableName.equals(refTableName)) && (!skipTables.contains(localTableName.toLowerCase())) && (!skipTables.contains(refTableName.toLowerCase())))
                {
                    String childTablesList = knownTables.get(refTableName);
                    if ((childTablesList == null) || !(childTablesList.contains(localTableName)))
                    {
                        Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
                        if (numberOfOrphanEntries != 0)
                        {
                            logger.log(Level.INFO, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[]
                            { localTableName, localColumName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries });
                            ConsoleOut.println("Data Inconsistency Found : " + localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
                            isInConsistentData = true;
                        }
                    }
                }
            }
            if (!isInConsistentData)
            {
                return true;
            }
            else
            {
                ConsoleOut.println("Backup is aborted as this may create some issues during data restoration");
                logger.log(Level.SEVERE,"Backup aborted due to data inconsistency.  This may create issues during restoration, so aborting now");
                return false;
            }
        }
        finally
        {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }
    
    /**
     * Names not present in SB_Applications simply yield no id.
     */
    private List<Integer> getModuleApplIDs(String[] moduleNames) throws Exception
    {
        List<Integer> appModuleIDs = new ArrayList<>();
        String sql = "SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME IN (" + getModuleNamesStr(moduleNames) + ")";
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            while (rs.next())
            {
                appModuleIDs.add(rs.getInt(1));
            }
            return appModuleIDs;
        }
        finally
        {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }
    
    /**
     * Quotes and comma-joins names for an IN list: {"Asset","CMDB"} gives 'Asset', 'CMDB'.
     */
    private String getModuleNamesStr(String[] s)
    {
        StringBuilder sb = new StringBuilder();
        
        for (String str : s)
        {
            if (sb.length() > 0)
            {
                sb.append(", ");
            }
            sb.append("'");
            sb.append(str);
            sb.append("'");
        }
        return sb.toString();
    }
    
    /**
     * Stored lower-cased because checkDataConsistency compares lower-cased table names against
     * this list.
     */
    private ArrayList skipTablesForValidation()
    {
        ArrayList tableList = new ArrayList();
        
        tableList.add("MsSQLErrorCode".toLowerCase());
        tableList.add("Expression".toLowerCase());
        tableList.add("MySQLErrorCode".toLowerCase());
        tableList.add("OracleErrorCode".toLowerCase());
        tableList.add("PgSQLErrorCode".toLowerCase());
        tableList.add("AdventNetErrorCode".toLowerCase());
        tableList.add("UserDeptHistoryDetails".toLowerCase());
        tableList.add("PortalTechnicians".toLowerCase());
        
        return tableList;
    }
    
    /**
     * Reads conf/sdp_backup_cleanup.properties. Three keys hold comma lists of parent table names,
     * and each parent name is itself a key whose value lists its child tables. The three list keys
     * must all be present. A missing file gives an empty map, so every key is checked.
     */
    private Map<String, String> getSafeToDeleteTableHashMap() throws Exception
    {
        Map<String, String> knownTables = new HashMap<>();
        File f = new File(serverPath + File.separator + "conf" + File.separator + "sdp_backup_cleanup.properties");
        if (f.exists())
        {
            FileInputStream fis = new FileInputStream(f);
            try
            {
                Properties prop = new Properties();
                prop.load(fis);
                
                String[] assetModuleTableKeyList = (prop.getProperty("asset.module.parent.table.keys")).split(",");
                String[] requestModuleTableKeyList = (prop.getProperty("request.module.parent.table.keys")).split(",");
                String[] otherModuleTableKeyList = (prop.getProperty("other.module.parent.table.keys")).split(",");
                
                for (int i = 0; i < assetModuleTableKeyList.length; i++)
                {
                    String parentTable = assetModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                
                for (int i = 0; i < requestModuleTableKeyList.length; i++)
                {
                    String parentTable = requestModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
                
                for (int i = 0; i < otherModuleTableKeyList.length; i++)
                {
                    String parentTable = otherModuleTableKeyList[i];
                    String childTables = prop.getProperty(parentTable);
                    knownTables.put(parentTable, childTables);
                }
            }
            finally
            {
                fis.close();
            }
        }
        else
        {
            logger.log(Level.SEVERE, "File not found: sdp_backup_cleanup.properties, Proceeding without orphan entry cleaning up process");
        }
        return knownTables;
    }
    
    /**
     * Counts local rows whose first local column is not null but that have no referenced row,
     * left-joining on all column pairs. A child row with PARENT_ID 7 and no parent row 7 is
     * counted. Returns -1 when the count query yields no row or fails.
     */
    private Integer isDataConsistent(String localTableName, String[] localColumnName, String refTableName, String[] refColumnName)
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try
        {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName)); // select
            query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0]).count()); // select count(t1.c1)
            Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN); // from
            // t1
            // left
            // join
            // t2
            // on
            // t1.c1=t2.c1
            Criteria cr = new Criteria(Column.getColumn(refTableName, refColumnName[0]), null, Criteria.EQUAL); // where
            // t2.c1
            // is
            // null
            cr = cr.and(new Criteria(Column.getColumn(localTableName, localColumnName[0]), null, Criteria.NOT_EQUAL)); // t1.c1
            // is
            // not
            // null
            query.addJoin(join);
            query.setCriteria(cr);
            String sql = RelationalAPI.getInstance().getSelectSQL(query);
            logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
            rs = stmt.executeQuery(sql);
            if (rs.next())
            {
                return rs.getInt(1);
            }
            return -1;
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while Checking the Data Inconsistency", exp);
            return -1;
        }
        finally
        {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }
    
    /**
     * Each closer logs and swallows its own error so the caller can still close the remaining
     * resources.
     */
    private void safeClose(ResultSet r)
    {
        try
        {
            if (r != null)
            {
                r.close();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while closing the ResultSet", e);
        }
    }
    
    protected void safeClose(Statement s)
    {
        try
        {
            if (s != null)
            {
                s.close();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while closing the Statement", e);
        }
    }
    
    protected void safeClose(Connection c)
    {
        try
        {
            if (c != null)
            {
                c.close();
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while closing the Connection", e);
        }
    }
    
    /**
     * Reads STATUS from the first ServerStatus row and stores it in serverstatus: 3 gives true and
     * any other value false. An empty table gives true. A query error gives false and leaves
     * serverstatus unchanged. Also refreshes the static dbserver.
     */
    public boolean checkServerStatus() throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
           
        try
        {
            logger.log(Level.INFO, "Is CorrectInstance is calling");
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("Select STATUS FROM ServerStatus");
            if(rs.next())
            {
                int status = rs.getInt("STATUS");
                logger.log(Level.INFO, "Serverstatus is calling {0}",status);
                this.serverstatus = status;
                if (status == 3)
                {
                    return true;
                }
                else
                {
                    logger.log(Level.INFO, "ServerStatus shows server is not down, Make sure its down then try again.");
                    return false;
                }                                
            }
            else
            {
                return true;
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Exceptions while fetching ServerStatus table", ex);
            return false;
        }
        finally
        {
            // Close errors here are not caught and reach the caller.
            if (rs != null)
            {
                rs.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
    }
    
    /**
     * Deletes orphan rows for a fixed list of tables, plus four more unless the product name
     * matches one particular edition, plus any names in the comma list of sdp.skiptable.val. For
     * each foreign key of each table, other than self references, PersistenceUtil.removeOrphanRows
     * runs and any non-zero deletion count is logged. A table name without metadata throws, which
     * makes main exit before the backup.
     */
    private void removeKnownOrphanEntries() throws Exception
    {
        List knownTables = new ArrayList();
        knownTables.add("RecentItems"); //No I18N
        knownTables.add("AssetRI"); // No I18N
        knownTables.add("CIRI"); // No I18N
        knownTables.add("ContractRI"); // No I18N
        knownTables.add("PurchaseOrderRI"); // No I18N
        knownTables.add("PurchaseRequestRI"); // No I18N
        knownTables.add("ReportRI"); // No I18N
        knownTables.add("WorkStationRI"); // No I18N
        knownTables.add("AuditHistory");
        knownTables.add("AuditFailureInfo");
        knownTables.add("HwAuditHistory");
        knownTables.add("LastAuditInfo");
        knownTables.add("SwAuditHistory");
        knownTables.add("AuditOperation");
        knownTables.add("PendingUploadRecords");
        knownTables.add("PendingUniquePKModuleRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("PendingIndexRecords");
        knownTables.add("CIHistoryDetails");
        knownTables.add("AaaAccSession");
        knownTables.add("AaaAccSessionAudit");
        knownTables.add("AaaAccHttpSession");
        knownTables.add("AaaAccSessionProp");
        knownTables.add("AuditRecord");
        knownTables.add("OperationAuditRecord");
        knownTables.add("AuditResultProperty");
        knownTables.add("AuditResourceProp");
        knownTables.add("AuditOperProperty");
        
        String productName = SDDataManager.getInstance().getProductName();
        
        if (!productName.equalsIgnoreCase("CalvoDex AssetExplorer"))
        {
            knownTables.add("ChangeRI"); // No I18N
            knownTables.add("ProblemRI"); // No I18N
            knownTables.add("RequestRI"); // No I18N
            knownTables.add("SolutionRI"); // No I18N
        }
        
        String additionalTables = System.getProperty("sdp.skiptable.val");
        if (additionalTables != null)
        {
            String strArray[] = additionalTables.split(",");
            for (int i = 0; i < strArray.length; i++)
            {
                knownTables.add(strArray[i].trim());
            }
        }
        
        // These system properties and standalone mode are set right before the metadata lookups,
        // replacing any earlier server.home with the root directory plus a separator.
        System.setProperty("server.dir",serverPath + File.separator);
        SDDataManager.setStandAlone(true);
        System.setProperty("server.home", serverPath + File.separator);
        for (int i = 0; i < knownTables.size(); i++)
        {
            String tableName = (String) knownTables.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if (td != null)
            {
                List fks = td.getForeignKeyList();
                if (fks != null)
                {
                    Iterator fkIterator = fks.iterator();
                    while (fkIterator.hasNext())
                    {
                        ForeignKeyDefinition fkd = (ForeignKeyDefinition) fkIterator.next();
                        String childTableName = fkd.getSlaveTableName();
                        String parentTableName = fkd.getMasterTableName();
                        if (!parentTableName.equals(childTableName))
                        {
                            int noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
                            if (noOfRowGotdeleted != 0)
                            {
                                logger.log(Level.SEVERE, "{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}", new Object [] {childTableName,parentTableName,noOfRowGotdeleted});
                            }
                        }
                    }
                }
            }
            else
            {
                throw new Exception("Given table name in sdp.skiptable.val is invalid: " + tableName);
            }
        }
    }
    
    /**
     * Expands the elements of one section of backUp_files.xml, reparsing the file on each call,
     * into path=action strings in fileList. A name="file" element adds its value as is. A
     * name="tag" element names another element list: OSfilesList picks windowsfiles or linuxfiles
     * by whether os.name contains Windows, any other value is used as the tag name directly, and
     * the file and regex entries found there are added. Expansion goes one level only.
     */
    private void fetchTagValues(NodeList connector) throws Exception
    {
        String ConfigFile = SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "backUp_files.xml";
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(ConfigFile);
        for (int i = 0; i < connector.getLength(); i++)
        {
            Element element = (Element) connector.item(i);
            if (element.getAttribute("name").equals("tag"))
            {
                if (element.getAttribute("value").equalsIgnoreCase("OSfilesList"))
                {
                    if (System.getProperty("os.name").contains("Windows"))
                    {
                        NodeList connectors = doc.getElementsByTagName("windowsfiles");
                        
                        for (int k = 0; k < connectors.getLength(); k++)
                        {
                            Element elements = (Element) connectors.item(k);
                            if (elements.getAttribute("name").equals("file"))
                            {
                                logger.log(Level.INFO, "Properties are {0}", elements.getAttribute("value") + "\n");
                                fileList.add(elements.getAttribute("value"));
                            }
                        }
                    }
                    else
                    {
                        NodeList connectors = doc.getElementsByTagName("linuxfiles");
                        
                        for (int k = 0; k < connectors.getLength(); k++)
                        {
                            Element elements = (Element) connectors.item(k);
                            if (elements.getAttribute("name").equals("file"))
                            {
                                logger.log(Level.INFO, "Properties are {0}",elements.getAttribute("value") + "\n");
                                fileList.add(elements.getAttribute("value"));
                            }
                        }
                    }
                }
                else
                {
                    
                    NodeList connectors = doc.getElementsByTagName(element.getAttribute("value"));
                    
                    for (int k = 0; k < connectors.getLength(); k++)
                    {
                        Element elements = (Element) connectors.item(k);
                        if (elements.getAttribute("name").equals("file"))
                        {
                            logger.log(Level.INFO, "Properties are {0}",elements.getAttribute("value") + "\n");
                            fileList.add(elements.getAttribute("value"));
                        }
                        if (elements.getAttribute("name").equals("regex"))
                        {
                            logger.log(Level.INFO, "Regex is {0}",elements.getAttribute("value") + "\n");
                            logger.log(Level.INFO, "Properties are {0}",elements.getAttribute("dir") + "\n");
                            String regex = elements.getAttribute("value");
                            // dir holds subdir=action; only the part before the last '=' is used,
                            // and matching files always get ON_EXCEPTION_FAIL. For dir logs=X and
                            // regex wrapper.*\.log, a file named wrapper.log yields
                            // logs/wrapper.log=ON_EXCEPTION_FAIL with the platform separator.
                            String subDirectory = elements.getAttribute("dir").substring(0, elements.getAttribute("dir").lastIndexOf('='));
                            String directory = serverPath + File.separator + subDirectory;
                            final Pattern pattern = Pattern.compile(regex);
                            // matches() requires the whole file name to fit the regex; a missing
                            // directory makes listFiles return null and adds nothing.
                            File[] listOfFilesMatchingPattern = new File(directory).listFiles((File f) -> pattern.matcher(f.getName()).matches());
                            if (listOfFilesMatchingPattern != null)
                            {
                                for (File files : listOfFilesMatchingPattern)
                                {
                                    fileList.add(subDirectory + File.separator + files.getName() + "=ON_EXCEPTION_FAIL");
                                }
                            }
                        }
                    }
                }
            }
            // Checked independently of the tag branch, so a name="file" element at section level
            // is added directly.
            if (element.getAttribute("name").equals("file"))
            {
                logger.log(Level.INFO, "Properties are {0}",element.getAttribute("value") + "\n");
                fileList.add(element.getAttribute("value"));
            }
        }
    }
    
    /**
     * Exits 1 when the table list is null or empty, but only after closing the connection. Errors
     * while checking are logged and do not exit.
     */
    public void checkTableCount() throws Exception
    {
        Connection conn = null;
        boolean flag = false;
        try
        {
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            
            List tables = ConnectionUtil.getTbLstFrTDetails();
            if (tables == null || tables.isEmpty())
            {
                logger.log(Level.SEVERE, "0 tables found...Please start and stop the server once and then try to restore the backup data...");
                ConsoleOut.println("*********************************************************************************");
                ConsoleOut.println("0 tables found...Please start and stop the server once and then try to restore the backup data...");
                ConsoleOut.println("*********************************************************************************");
                flag = true;
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while checking the Table Count", exp);
        }
        finally
        {
            if (conn != null)
            {
                conn.close();
            }
            if (flag)
            {
                System.exit(1);
            }
        }
    }
    
    /**
     * Does nothing for mssql. Otherwise it sets the stopscript property and
     * ConnectionUtil.stopDBServer before asking ConnectionUtil to shut the database down. A failed
     * server type lookup keeps the earlier dbserver value.
     */
    public void stopDB()
    {
        try
        {
            dbserver = ConnectionUtil.getActiveDBServer();
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while getting DB Name", exp);
        }
        if (dbserver.equals("mssql"))
        {
            return;
        }
        
        System.setProperty("stopscript", "true");
        try
        {
            ConnectionUtil.getDBAdapter(dbserver);
            ConnectionUtil.stopDBServer = true;
            ConnectionUtil.shutDownDB();
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while shutting down the DB", exp);
        }
    }
    
    /**
     * Returns NEW_BUILD_NO from GlobalConfig as an int, or 0 when there is no row or the query
     * fails. A non-numeric value throws NumberFormatException after the resources are closed.
     */
    public int getDbBuildNumber() throws Exception
    {
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        String dbBuildNumber = null;

        try
        {
            dbserver = ConnectionUtil.getActiveDBServer();
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select PARAMVALUE from GlobalConfig where PARAMETER='NEW_BUILD_NO'");
            if(rs.next())
            {
                dbBuildNumber = rs.getString("PARAMVALUE").trim();
            }
        }
        catch (Exception ex)
        {
            logger.log(Level.SEVERE, "Problem in getting Build Number", ex);
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
            if (stmt != null)
            {
                stmt.close();
            }
            if (conn != null)
            {
                conn.close();
            }
        }
        if (dbBuildNumber != null)
        {
            return Integer.parseInt(dbBuildNumber);
        }
        else
        {
            return 0;
        }
    }
    
    /**
     * Renames the failed folder to partialBackup in its parent, first deleting any existing
     * partialBackup, so only the latest failed backup is kept. For
     * /bk/backup_postgres_B_fullbackup_T the result is /bk/partialBackup; canonical paths resolve
     * the .. step. Returns false on IOException, and callers only log the outcome.
     */
    private boolean failureHandler(String path) throws IOException
    {
        File destFile = new File(path + File.separator + ".." + File.separator + "partialBackup");
        File sourceFile = new File(path);
        try
        {
            Path source = Paths.get(sourceFile.getCanonicalPath());
            Path destination = Paths.get(destFile.getCanonicalPath());
            logger.log(Level.INFO, "source to move is  ::::{0}\ndestinationFolder ::::{1}\n", new Object [] {  SecurityUtil.getInstance().getMaskedContent(String.valueOf(source), SecurityUtil.MASKING_TYPE.PREFIX, 2), SecurityUtil.getInstance().getMaskedContent(String.valueOf(destination), SecurityUtil.MASKING_TYPE.PREFIX, 2)});
            if(destFile.exists())
            {
               FileUtils.deleteDir(String.valueOf(destination));
            }
            Files.move(source, destination, StandardCopyOption.REPLACE_EXISTING);           
            return true;
        }
        catch (IOException e)
        {
            logger.log(Level.SEVERE, "Exception while moving failed backup data to partial backup folder", e);
            return false;
        }
    }
    
    /**
     * True only when the first row of the query, for the service named there, has a url value that
     * parses with a non-empty host. No row, a blank or unparsable value, or any query error gives
     * false. Resolves dbserver first when it is still null.
     */
    public static boolean isUEMProductConfiguredAtDB()
    {
        Statement stmt = null;
        ResultSet rs = null;
        Connection conn = null;
        try
        {
            if (dbserver == null)
            {
                dbserver = ConnectionUtil.getActiveDBServer();
            }
            
            conn = ConnectionUtil.getConnection(dbserver);
            stmt = conn.createStatement();
            rs = stmt.executeQuery("select * from Services left join ServiceAction on Services.SERVICEID = ServiceAction.SERVICEID left join ServiceActionConfig on ServiceActionConfig.SERVICEACTIONID = ServiceAction.SERVICEACTIONID where PARAM_KEY = 'url' and SERVICENAME = 'UEM Products'");
            String url = null;
            if (rs.next())
            {
                url = rs.getString("PARAM_VALUE").trim();
                if (url != null && !url.trim().equals(""))
                {
                    String server = null;
                    try
                    {
                        URL conUrl = new URL(url);
                        server = conUrl.getHost();
                    }
                    catch (Exception e)
                    {
                        logger.log(Level.SEVERE, "Could not retrieve proper UEM url from DB", e);
                    }
                    
                    if (server == null || "".equals(server.trim()))
                    {
                        return false;
                    }
                    else
                    {
                        return true;
                    }
                }
                else
                {
                    return false;
                }
            }
        }
        catch (Exception exp)
        {
            logger.log(Level.SEVERE, "Exception while checking whether UEMProductConfiguredAtDB", exp);
        }
        finally
        {
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (conn != null)
                {
                    conn.close();
                }
            }
            catch (Exception ex)
            {
                logger.log(Level.INFO, " Exception occurs while closing connection object {0}" ,ex);
            }
        }
        return false;
    }
    
    /**
     * Reads the encrypted BACKUP_PASSWORD entry of category DEFAULT_CREDENTIALS from GlobalConfig
     * and decrypts it. Returns null when the query or the decryption fails.
     */
    public String getDefaultBackupPassword()
    {
        String backupPassword = null;
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DEFAULT_CREDENTIALS", Criteria.EQUAL);
            Criteria c1 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "BACKUP_PASSWORD", Criteria.EQUAL);
            c = c.and(c1);
            sqi.setCriteria(c);
            DataObject dob = DataAccessUtil.getInstance().get(sqi);
            // A size of -1 is treated as no matching rows.
            if (dob.size("GlobalConfig") != -1)
            {
                backupPassword = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
                backupPassword = CryptoUtil.decrypt(backupPassword);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Problem while getting Default Backup Password", e);
        }
        return backupPassword;
    }
    
    /**
     * Sets the instance field and returns it. A PasswordException ends the process. An empty or
     * null result is replaced by the stored default backup password.
     */
    public String getPassword()
    {
        try
        {
            backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
        }
        catch (PasswordException exp)
        {
            ConsoleOut.println("SEVERE : Error while fetching password from DB.");
            logger.log(Level.SEVERE, "Error while fetching password from DB.", exp);
            System.exit(1);
        }
        if (("".equals(backupFilePassword)) || (backupFilePassword == null))
        {
            backupFilePassword = getDefaultBackupPassword();
        }
        return backupFilePassword;
    }
    
    /**
     * True only when the first IsRemoteServer entry's PARAMVALUE is exactly "true". A missing
     * entry, any other value or a lookup error gives false, which keeps the default-password gate
     * in main active.
     */
    private boolean checkIsRemoteServer()
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "IsRemoteServer", Criteria.EQUAL);
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c);
            if (dob.size("GlobalConfig") == -1)
            {
                return false;
            }
            String isRemote = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
            if (!"true".equals(isRemote))
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while checking whether it is RemoteServer", e);
            return false;
        }
    }

    /**
     * Clearing both flags sends the next scheduledBackup down the default-directory branch, where
     * configureCommonFilePathForConf uses the scheduled lists.
     */
    public void setDefault() {
        this.database = null;
        this.attachment = null;
    }
 
    /**
     * True only when IS_DB_CORRUPTED is exactly "true". Lookup errors give false, so the backup in
     * main continues.
     */
    public boolean checkIsDbCorrupted()
    {
        try
        {
            SelectQueryImpl sqi = new SelectQueryImpl(Table.getTable("GlobalConfig"));
            sqi.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
            Criteria c = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DB_CORRUPTED", Criteria.EQUAL);
            DataObject dob = DataAccessUtil.getInstance().get("GlobalConfig", c);
            if (dob.size("GlobalConfig")==-1)
            {
                return false;
            }
            String isCorrupted = (String) dob.getFirstValue("GlobalConfig", "PARAMVALUE");
            if (!"true".equals(isCorrupted))
            {
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception while retrieving the IS_DB_CORRUPTED parameter from GlobalConfig Table", e);
            return false;
        }
    }
    
    /**
     * File-only backup for DB migration. The password goes into the instance field with the
     * default as fallback. The file list is then written into the given folder through the
     * singleton, and BackupUtil runs the file backup. Which sections are listed follows
     * MigrationRestoreUtil.isdbMigration and the other flags; errors are logged and rethrown.
     */
    public void dbMigrationFileBackup(String fileAttachmentFolder, String fileBackupName) throws Exception
    {
        try
        {
            backupFilePassword = new BackUpRestorePasswordProvider().getPassword(new BackupDBParams());
            if (("".equals(backupFilePassword)) || (null == backupFilePassword))
            {
                backupFilePassword = BackUp.getInstance().getDefaultBackupPassword();
            }
            
            BackUp.getInstance().configureCommonFilePathForConf(fileAttachmentFolder);
            BackupUtil.getInstance().doFileBackup(fileAttachmentFolder, fileBackupName, true);
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in File Backup", e); //No I18N
            throw e;
        }
    }
}
