/*
 * Stand-in for the server framework's backup result (own code, not the framework's).
 */
package com.adventnet.db.adapter;

import java.io.File;
import java.util.List;

public class BackupResult
{
    private final BackupRestoreConfigurations.BACKUP_STATUS backupStatus;
    private final long startTime;
    private final List<File> filesToBeCleaned;

    public BackupResult(BackupRestoreConfigurations.BACKUP_STATUS backupStatus, long startTime, List<File> filesToBeCleaned)
    {
        this.backupStatus = backupStatus;
        this.startTime = startTime;
        this.filesToBeCleaned = filesToBeCleaned;
    }

    public BackupRestoreConfigurations.BACKUP_STATUS getBackupStatus()
    {
        return backupStatus;
    }

    public long getStartTime()
    {
        return startTime;
    }

    /** Temporary files the backup left in its folder (the dump), for BackupHandler.doCleanup. */
    public List<File> getFilesToBeCleaned()
    {
        return filesToBeCleaned;
    }
}
