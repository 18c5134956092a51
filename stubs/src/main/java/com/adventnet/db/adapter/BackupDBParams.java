/*
 * Stand-in for the server framework's backup parameters (own code, not the framework's): what one
 * database backup is to produce, filled in by the caller.
 */
package com.adventnet.db.adapter;

import java.io.File;

public class BackupDBParams
{
    public boolean incrementalBackupEnabled = false;
    public long backupStartTime;
    public BackupRestoreConfigurations.BACKUP_CONTENT_TYPE backupContentType;
    public BackupRestoreConfigurations.BACKUP_TYPE backupType;
    public BackupRestoreConfigurations.BACKUP_MODE backupMode;
    /** The working folder: the dump and the archive are written here. */
    public File backupFolder;
    public int backupLabelWaitDuration;
    /** Name of the archive inside backupFolder. */
    public String zipFileName;
    public String archivePassword;
}
