/*
 * Stand-in for the server framework's backup settings (own code, not the framework's): the kinds,
 * types, modes and outcomes of a database backup.
 */
package com.adventnet.db.adapter;

public class BackupRestoreConfigurations
{
    /** BINARY is pg_dump's custom format, DUMP plain SQL. */
    public enum BACKUP_CONTENT_TYPE
    {
        BINARY, DUMP
    }

    public enum BACKUP_TYPE
    {
        FULL_BACKUP
    }

    public enum BACKUP_MODE
    {
        OFFLINE_BACKUP, ONLINE_BACKUP
    }

    public enum BACKUP_STATUS
    {
        BACKUP_SUCCESSFULLY_COMPLETED(1), BACKUP_PROCESS_FAILED(2), BACKUP_PROCESS_IN_PROGRESS(3);

        private final int value;

        BACKUP_STATUS(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }
}
