/*
 * Holds one static flag marking a database migration run, set to true before a migration file
 * backup.
 */
package com.calvodex.servicedesk.tools;

public class MigrationRestoreUtil
{
    public static boolean isdbMigration = false;
}
