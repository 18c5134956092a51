/*
 * Runs the TableDataCount main class in its own JVM against a fresh test database and checks the
 * HTML report it writes to logs/sps/TableDataCount.html. Two runs, with AuditRecord raised from 3
 * to 5 rows in between, must leave both counts in the report, newest first, and a single
 * LastCollectedDateTime row. A second test checks that a run leaves a bundled database process
 * running.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TableDataCountTest
{
    @TempDir
    Path temp;

    @Test
    void reportCountsEveryListedTableAndRecordsTheRun() throws Exception
    {
        TestServer server = new TestServer(temp);
        TestServer.sql("INSERT INTO AuditRecord VALUES (1, 1), (2, 1), (3, 1)");

        server.run(Collections.emptyList(), "com.calvodex.servicedesk.tools.TableDataCount");
        TestServer.sql("INSERT INTO AuditRecord VALUES (4, 1), (5, 1)");
        TestServer.Run run = server.run(Collections.emptyList(), "com.calvodex.servicedesk.tools.TableDataCount");

        String report = new String(Files.readAllBytes(server.home.resolve("logs/sps/TableDataCount.html")), StandardCharsets.UTF_8);
        // TableDetails holds 46 rows, so the report counts 46 tables and lists TableDetails first
        // with 46.
        assertTrue(report.contains("Count of [46] tables"), run.toString());
        assertTrue(report.contains("<tr><td>1\t</td><td>TableDetails\t</td><td>46\t</td>"), report);
        // The second run's count of 5 must come before the first run's 3.
        int newest = report.indexOf("<td>AuditRecord\t</td><td>5\t</td>");
        assertTrue(newest >= 0 && newest < report.indexOf("<td>AuditRecord\t</td><td>3\t</td>"), report);
        // One row after two runs, so the second run updates the record instead of adding another.
        assertEquals(1, Integer.parseInt(TestServer.value("select count(*) from StabilityGlobalConfig where CATEGORY = 'TableDataCount' and PARAMETER = 'LastCollectedDateTime'")));
    }

    @Test
    void reportRunLeavesTheBundledDatabaseRunning() throws Exception
    {
        TestServer server = new TestServer(temp);
        Process postmaster = server.fakeBundledPostmaster();
        try
        {
            server.run(Collections.emptyList(), "com.calvodex.servicedesk.tools.TableDataCount");
            // isAlive right after the run: the sleeping process recorded as the bundled postmaster
            // must not have been stopped.
            assertTrue(postmaster.isAlive(), "shutDownDB stopped a server nobody asked it to stop");
        }
        finally
        {
            postmaster.destroy();
        }
    }
}
