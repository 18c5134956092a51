/*
 * Example of the calls that other programs of the server make into BackUp: the scheduler, the
 * upgrade tool, the database-migration tool and the restore tool. It does the host's part only:
 * initializes the framework as the server would, makes the call its first argument names and
 * prints what comes back. Run it as the README says, with -Dserver.home=<server home>.
 */
import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.taskengine.TaskContext;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.BackupUtil;
import com.calvodex.servicedesk.tools.MigrationRestoreUtil;

import java.util.HashMap;

public class HostCalls
{
    public static void main(String[] args) throws Exception
    {
        String call = args.length > 0 ? args[0] : "";
        if (!call.equals("upgrade"))
        {
            // The upgrade tool calls backupDuringUpgrade before the framework is up; it initializes it itself.
            String confDir = System.getProperty("server.home") + "/conf/";
            PersistenceInitializer.initializeDB(confDir);
            PersistenceInitializer.initializeMickey(true);
        }
        BackUp backup = BackUp.getInstance();
        switch (call)
        {
            case "scheduled":
                // The scheduler's map: backup folder, attachment and database flags, and its own entries.
                HashMap<String, String> config = new HashMap<String, String>();
                config.put("BACKUPDIR", args[1]);
                config.put("ATTACHMENT", args[2]);
                config.put("DATABASE", args[3]);
                config.put("SCHEDULE_NAME", "ScheduledBackup");
                config.put("RETAIN_COUNT", "-1");
                backup.setBackupConfiguration(config);
                backup.scheduledBackup(new TaskContext());
                System.out.println("Scheduled backup error: " + BackupUtil.errorMsg);
                break;
            case "scheduled-default":
                backup.setDefault();
                backup.scheduledBackup(new TaskContext());
                System.out.println("Scheduled backup error: " + BackupUtil.errorMsg);
                break;
            case "upgrade":
                backup.backupDuringUpgrade();
                System.out.println("Upgrade backup taken");
                break;
            case "migration":
                // The migration tool prepares the attachment folder, then asks for its file backup.
                new java.io.File(args[1]).mkdirs();
                MigrationRestoreUtil.isdbMigration = true;
                backup.dbMigrationFileBackup(args[1], args[2]);
                System.out.println("Migration file backup taken into " + args[1] + args[2]);
                break;
            case "restore-checks":
                backup.checkTableCount();
                System.out.println("Database build number: " + backup.getDbBuildNumber());
                System.out.println("Server status check passed: " + backup.checkServerStatus() + " (status " + backup.serverstatus + ")");
                break;
            case "stopdb":
                backup.stopDB();
                System.out.println("stopDB returned");
                break;
            default:
                System.out.println("Usage: HostCalls scheduled <folder/> <attachment> <database> | scheduled-default | upgrade | migration <folder/> <archive> | restore-checks | stopdb");
        }
        System.exit(0);
    }
}
