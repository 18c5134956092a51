/*
 * Stand-in for the server framework's password exception (own code, not the framework's): a
 * password could not be read.
 */
package com.zoho.mickey.exception;

public class PasswordException extends Exception
{
    private static final long serialVersionUID = 1L;

    public PasswordException(String message)
    {
        super(message);
    }

    public PasswordException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
