/*
 * Stand-in for the server framework's backup switches (own code, not the framework's).
 */
package com.adventnet.mfw;

public class BackupDB
{
    /** Set while a backup runs from the command-line scripts. */
    public static boolean BACKUP_DB_USING_SCRIPTS = false;
    /** When set, the backup handler prints its progress to standard output. */
    public static boolean SHOW_STATUS = false;
}
