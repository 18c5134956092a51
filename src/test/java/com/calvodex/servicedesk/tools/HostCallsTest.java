/*
 * Runs the example host program example/HostCalls.java in its own JVM, once per mode (scheduled,
 * scheduled-default, upgrade, migration, restore-checks, stopdb), and judges it by its exit code,
 * console output, the .ezip archives it leaves and the database rows afterwards. Before each test
 * a new TestServer recreates the test database from the schema and copies the sample home under
 * the JUnit temp folder, so no test sees another's archives or rows. Archives are opened with the
 * admin password and every entry is read back, so an archive that does not decrypt fails the test.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The calls that other programs of the server make, through the README's example host. */
class HostCallsTest
{
    /**
     * Passed where TestServer.run expects a main class, so java starts this single source file.
     */
    private static final String HOST = "example/HostCalls.java";

    @TempDir
    Path temp;

    private TestServer server;

    @BeforeEach
    void createServer() throws Exception
    {
        server = new TestServer(temp);
    }

    /**
     * Requires exactly one .ezip at any depth under folder, with nameContains in its file name.
     * The run's exit code and output serve as the assertion message, so a failure shows what the
     * host printed.
     */
    private List<String> onlyArchiveEntries(Path folder, TestServer.Run run, String nameContains) throws Exception
    {
        List<File> archives = TestServer.archives(folder);
        assertEquals(1, archives.size(), run.toString());
        assertTrue(archives.get(0).getName().contains(nameContains), archives.get(0).getName());
        return TestServer.entries(archives.get(0), TestServer.ADMIN_PASSWORD);
    }

    /**
     * A prefix match accepts the dump whatever its extension, for example database.dump or
     * database.sql.
     */
    private static boolean hasDump(List<String> entries)
    {
        return entries.stream().anyMatch(e -> e.startsWith("database."));
    }

    @Test
    void scheduledBackupTakesDatabaseAndFilesAndClearsItsState() throws Exception
    {
        Path out = temp.resolve("scheduled");
        // Only the last argument differs from the attachments-only test; here it is "true" and the
        // archive gains the database dump.
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "scheduled", out + "/", "true", "true");

        // A printed null error means the scheduled call reported none; the failing test asserts
        // that this line is absent.
        assertTrue(run.output.contains("Scheduled backup error: null"), run.toString());
        List<String> entries = onlyArchiveEntries(out, run, "ScheduledBackup");
        assertTrue(hasDump(entries) && entries.contains("fileAttachments/Request/101/screenshot-notes.txt"), entries.toString());
        // The in-progress flag must be back to false once the run ends.
        assertEquals("false", TestServer.value("select PARAMVALUE from GlobalConfig where PARAMETER = 'SCHEDULED_BACKUP_IN_PROGRESS'"));
        assertEquals("true", TestServer.value("select VARIABLE_VALUE from Default_Task_Input where VARIABLE_NAME = 'framework.online.backup'"));
    }

    @Test
    void scheduledBackupWithDefaultsGoesToTheServerBackupFolder() throws Exception
    {
        // With no folder or flags the archive goes to home/backup. The constructor skips the
        // sample home's backup folder, so the single archive found is this run's.
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "scheduled-default");

        assertTrue(run.output.contains("Scheduled backup error: null"), run.toString());
        assertTrue(hasDump(onlyArchiveEntries(server.home.resolve("backup"), run, "ScheduledBackup")));
    }

    @Test
    void scheduledAttachmentBackupTakesFilesOnly() throws Exception
    {
        Path out = temp.resolve("attachments");
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "scheduled", out + "/", "true", "false");

        assertTrue(run.output.contains("Scheduled backup error: null"), run.toString());
        List<String> entries = onlyArchiveEntries(out, run, "_attachment_");
        assertTrue(entries.contains("fileAttachments/Request/101/screenshot-notes.txt"), entries.toString());
        assertFalse(hasDump(entries), entries.toString());
    }

    @Test
    void failedScheduledBackupReportsAndClearsItsState() throws Exception
    {
        // Every "<scheduledfiles " gets a new entry inserted before it: a missing conf file
        // flagged ON_EXCEPTION_FAIL, which has to make the backup fail.
        server.edit("conf/backUp_files.xml", "<scheduledfiles ", "<scheduledfiles name=\"file\" value=\"conf/missing.conf=ON_EXCEPTION_FAIL\"/>\n    <scheduledfiles ");
        Path out = temp.resolve("failed");
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "scheduled", out + "/", "true", "false");

        assertFalse(run.output.contains("Scheduled backup error: null"), run.toString());
        // The failure leaves no archive, only a partialBackup folder under the output folder.
        assertTrue(TestServer.archives(out).isEmpty(), run.toString());
        assertTrue(out.resolve("partialBackup").toFile().isDirectory(), run.toString());
        // The in-progress flag is cleared on failure as well as on success.
        assertEquals("false", TestServer.value("select PARAMVALUE from GlobalConfig where PARAMETER = 'SCHEDULED_BACKUP_IN_PROGRESS'"));
    }

    @Test
    void upgradeBackupIsAFullBackupInTheServerBackupFolder() throws Exception
    {
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "upgrade");

        assertEquals(0, run.exitCode, run.toString());
        List<String> entries = onlyArchiveEntries(server.home.resolve("backup"), run, "_fullbackup_upgrade_");
        assertTrue(hasDump(entries) && entries.contains("fileAttachments/Request/101/screenshot-notes.txt"), entries.toString());
    }

    @Test
    void migrationBackupTakesTheMigrationFileLists() throws Exception
    {
        Path out = temp.resolve("migration");
        // Arguments are the output folder and the archive name; the archive must hold the listed
        // attachment and custom file, but neither conf/database_params.conf nor a dump.
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "migration", out + "/", "files_part_1.ezip");

        assertEquals(0, run.exitCode, run.toString());
        List<String> entries = onlyArchiveEntries(out, run, "files_part_1");
        assertTrue(entries.contains("fileAttachments/Request/101/screenshot-notes.txt") && entries.contains("custom/images/README.txt"), entries.toString());
        assertFalse(entries.contains("conf/database_params.conf") || hasDump(entries), entries.toString());
    }

    @Test
    void restoreChecksReadTheDatabaseAndStopWhenNoTableIsListed() throws Exception
    {
        // With STATUS 6 the host must print the check as failed, with that status.
        TestServer.sql("UPDATE ServerStatus SET STATUS = 6");
        TestServer.Run run = server.run(Collections.emptyList(), HOST, "restore-checks");
        assertTrue(run.output.contains("Database build number: 14820"), run.toString());
        assertTrue(run.output.contains("Server status check passed: false (status 6)"), run.toString());

        // Once TableDetails is empty the host must exit with 1 and report 0 tables.
        TestServer.sql("DELETE FROM TableDetails");
        TestServer.Run empty = server.run(Collections.emptyList(), HOST, "restore-checks");
        assertEquals(1, empty.exitCode, empty.toString());
        assertTrue(empty.output.contains("0 tables found"), empty.toString());
    }

    @Test
    void stopDBStopsTheBundledDatabaseServer() throws Exception
    {
        // Starts a `sleep 120` process, records its pid in home/pgsql/data/postmaster.pid and sets
        // bundled.db=true. The test passes only if stopdb ends it within 10 seconds; waitFor
        // returns false on timeout.
        Process postmaster = server.fakeBundledPostmaster();
        try
        {
            TestServer.Run run = server.run(Collections.emptyList(), HOST, "stopdb");
            assertTrue(postmaster.waitFor(10, TimeUnit.SECONDS), run.toString());
        }
        finally
        {
            // Ends the sleeping process even when an assertion fails, so it cannot outlive the
            // test.
            postmaster.destroy();
        }
    }
}
