/*
 * Stand-in for the server framework's console output (own code, not the framework's).
 */
package com.adventnet.mfw;

public class ConsoleOut
{
    public static void println(String message)
    {
        System.out.println(message);
    }
}
