/*
 * Stand-in for the server framework's task context (own code, not the framework's): what the task
 * engine hands to a task it runs. The backup task needs nothing from it.
 */
package com.adventnet.taskengine;

public class TaskContext
{
}
