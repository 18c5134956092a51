/*
 * Stands in for the server framework's data access exception (own code, not the framework's): the
 * checked exception of every failed read or write through the persistence layer.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DataAccessException(String message)
    {
        super(message);
    }

    public DataAccessException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
