/*
 * Stand-in for the server framework's backup exception (own code, not the framework's).
 */
package com.adventnet.db.adapter;

public class BackupRestoreException extends Exception
{
    private static final long serialVersionUID = 1L;

    public BackupRestoreException(String message)
    {
        super(message);
    }

    public BackupRestoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
