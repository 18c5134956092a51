/*
 * Runs BackUp as a separate program against a server home prepared by TestServer, and checks its
 * exit code, its output and the archives it leaves. Each test first changes database rows or files
 * through TestServer. It then expects either exit code 0 with one archive of a given name part and
 * given entries, or exit code 1 with a given message and no archive. A loopback ServerSocket on
 * the configured web server port makes the server appear to be running. The backup type is passed
 * as the sdp.backup.type system property.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackUpTest
{
    private static final String BACKUP = "com.calvodex.servicedesk.tools.BackUp";

    @TempDir
    Path temp;

    /**
     * Exactly one archive is expected; the run's text is shown when the count differs.
     */
    private File onlyArchive(Path folder, TestServer.Run run) throws Exception
    {
        List<File> archives = TestServer.archives(folder);
        assertEquals(1, archives.size(), run.toString());
        return archives.get(0);
    }

    @Test
    void fullBackupArchivesDatabaseAndFilesAfterRemovingKnownOrphans() throws Exception
    {
        TestServer server = new TestServer(temp);
        // At the end the test expects this row with ITEMID 99 to be gone and the table's one other
        // row to remain.
        TestServer.sql("INSERT INTO AssetRI VALUES (99, 5099)");
        Path out = temp.resolve("out");

        TestServer.Run run = server.run(Collections.emptyList(), BACKUP, "-d", out + "/");

        assertEquals(0, run.exitCode, run.toString());
        File archive = onlyArchive(out, run);
        assertTrue(archive.getName().contains("_fullbackup_"), archive.getName());
        // The entries are listed by opening the archive with the admin password.
        List<String> entries = TestServer.entries(archive, TestServer.ADMIN_PASSWORD);
        // The archive must hold the backup info, the file list, conf files, an attachment, custom
        // files and bin scripts, plus at least one database.* entry.
        assertTrue(entries.containsAll(Arrays.asList("backup_info.xml", "backup_files.conf", "conf/database_params.conf",
                "conf/sdp_backup_cleanup.properties", "fileAttachments/Request/101/screenshot-notes.txt", "custom/images/README.txt", "bin/run.sh")), entries.toString());
        assertTrue(entries.stream().anyMatch(e -> e.startsWith("database.")), entries.toString());
        assertEquals("0", TestServer.value("select count(*) from AssetRI where ITEMID = 99"));
        assertEquals("1", TestServer.value("select count(*) from AssetRI"));
    }

    @Test
    void trimmedBackupLeavesOutAttachments() throws Exception
    {
        TestServer server = new TestServer(temp);
        TestServer.sql("INSERT INTO ServiceActionConfig VALUES (1, 'url', 'https://uem.example.local:8443')");
        Path out = temp.resolve("out");

        // A trimmed backup names its archive with _database_, keeps conf and database entries, and
        // leaves out fileAttachments and custom.
        TestServer.Run run = server.run(Collections.singletonList("-Dsdp.backup.type=--trimmed"), BACKUP, "-d", out + "/");

        assertEquals(0, run.exitCode, run.toString());
        assertTrue(run.output.contains("Data backup of Servicedeskplus application alone will be taken here."), run.toString());
        File archive = onlyArchive(out, run);
        assertTrue(archive.getName().contains("_database_"), archive.getName());
        List<String> entries = TestServer.entries(archive, TestServer.ADMIN_PASSWORD);
        assertTrue(entries.contains("conf/system_properties.conf") && entries.stream().anyMatch(e -> e.startsWith("database.")), entries.toString());
        assertFalse(entries.stream().anyMatch(e -> e.startsWith("fileAttachments/") || e.startsWith("custom/")), entries.toString());
    }

    @Test
    void attachmentBackupTakesFilesWithoutDatabaseEvenWhileServerRuns() throws Exception
    {
        TestServer server = new TestServer(temp);
        Path out = temp.resolve("out");
        // Port 0 picks a free port; the socket answers on it until the try block closes it.
        try (ServerSocket running = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            // An attachment backup runs even though the port answers, and its archive holds
            // attachments but no database entries.
            TestServer.Run run = server.run(Arrays.asList("-Dsdp.backup.type=--attachment", "-Dwebserver.port=" + running.getLocalPort()), BACKUP, "-d", out + "/");

            assertEquals(0, run.exitCode, run.toString());
            File archive = onlyArchive(out, run);
            assertTrue(archive.getName().contains("_attachment_"), archive.getName());
            List<String> entries = TestServer.entries(archive, TestServer.ADMIN_PASSWORD);
            assertTrue(entries.contains("fileAttachments/Request/101/screenshot-notes.txt"), entries.toString());
            assertFalse(entries.stream().anyMatch(e -> e.startsWith("database.")), entries.toString());

            // An empty -d takes the server home's backup folder.
            TestServer.Run byDefault = server.run(Arrays.asList("-Dsdp.backup.type=--attachment", "-Dwebserver.port=" + running.getLocalPort()), BACKUP, "-d", "");
            assertEquals(0, byDefault.exitCode, byDefault.toString());
            // Left empty, -d makes the run put its archive under <home>/backup.
            onlyArchive(server.home.resolve("backup"), byDefault);
        }
    }

    @Test
    void onlineBackupRunsWhileServerAnswersButOfflineBackupIsRefused() throws Exception
    {
        TestServer server = new TestServer(temp);
        try (ServerSocket running = new ServerSocket(0, 50, InetAddress.getLoopbackAddress()))
        {
            String port = "-Dwebserver.port=" + running.getLocalPort();
            // With no backup type, the default run is refused while the port answers, and it
            // leaves exit code 1, the message and no archive.
            TestServer.Run offline = server.run(Collections.singletonList(port), BACKUP, "-d", temp.resolve("offline") + "/");
            assertEquals(1, offline.exitCode, offline.toString());
            assertTrue(offline.output.contains("Server seems to be running"), offline.toString());
            assertTrue(TestServer.archives(temp.resolve("offline")).isEmpty());

            // An online backup runs while the port answers and still includes database entries.
            TestServer.Run online = server.run(Arrays.asList(port, "-Dsdp.backup.type=--online"), BACKUP, "-d", temp.resolve("online") + "/");
            assertEquals(0, online.exitCode, online.toString());
            List<String> entries = TestServer.entries(onlyArchive(temp.resolve("online"), online), TestServer.ADMIN_PASSWORD);
            assertTrue(entries.stream().anyMatch(e -> e.startsWith("database.")), entries.toString());

            // This row uses the category, parameter and exact "true" value that
            // BackupUtil.getCurrentBackupStatus checks, so the next online run sees a scheduled
            // backup in progress and is refused.
            TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Backup', 'SCHEDULED_BACKUP_IN_PROGRESS', 'true')");
            TestServer.Run during = server.run(Arrays.asList(port, "-Dsdp.backup.type=--online"), BACKUP, "-d", temp.resolve("during") + "/");
            assertEquals(1, during.exitCode, during.toString());
            assertTrue(during.output.contains("Schedule Backup Currently in Progress"), during.toString());
        }
    }

    @Test
    void unexplainedOrphanRowsAbortTheBackup() throws Exception
    {
        TestServer server = new TestServer(temp);
        // An orphan with no known cleanup must abort the backup with a count of 1 and leave no
        // archive.
        TestServer.sql("INSERT INTO ServiceAction VALUES (7, 77, 'Orphan')");

        TestServer.Run run = server.run(Collections.emptyList(), BACKUP, "-d", temp.resolve("out") + "/");

        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.output.contains("Data Inconsistency Found : ServiceAction.SERVICEID has some data which is not available in Services.SERVICEID, COUNT: 1"), run.toString());
        assertTrue(TestServer.archives(temp.resolve("out")).isEmpty(), run.toString());
    }

    @Test
    void failedBackupIsMovedToPartialBackup() throws Exception
    {
        TestServer server = new TestServer(temp);
        // Inserting before the first existing fullfiles element adds conf/missing.conf marked
        // ON_EXCEPTION_FAIL, which getBackupEntries turns into a failure. The run must then leave
        // the backup's file list under partialBackup and no archive.
        server.edit("conf/backUp_files.xml", "<fullfiles ", "<fullfiles name=\"file\" value=\"conf/missing.conf=ON_EXCEPTION_FAIL\"/>\n    <fullfiles ");
        Path out = temp.resolve("out");

        TestServer.Run run = server.run(Collections.emptyList(), BACKUP, "-d", out + "/");

        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.output.contains("Problem while taking backUp"), run.toString());
        assertTrue(Files.exists(out.resolve("partialBackup/backup_files.conf")), run.toString());
        assertTrue(TestServer.archives(out).isEmpty(), run.toString());
    }

    @Test
    void safetyChecksRefuseTheBackup() throws Exception
    {
        TestServer server = new TestServer(temp);
        Path out = temp.resolve("out");
        // Each check must be met in turn: every statement clears the previous cause and sets up
        // the next, so the order of these steps matters.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = '1' WHERE PARAMETER = 'NEW_BUILD_NO'");
        assertRefused(server, out, "Build Number mismatch found in DB and backupinfo.xml");
        // The build number is set back to a passing value, and the server status is then changed
        // to reach each status message in turn.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = '14820' WHERE PARAMETER = 'NEW_BUILD_NO'; UPDATE ServerStatus SET STATUS = 2");
        assertRefused(server, out, "Please start and stop the application service once before proceeding backup.");
        TestServer.sql("UPDATE ServerStatus SET STATUS = 6");
        assertRefused(server, out, "ServerStatus indicates server is migration failed setup");
        TestServer.sql("UPDATE ServerStatus SET STATUS = 1");
        assertRefused(server, out, "ServerStatus indicates server is running");
        TestServer.sql("UPDATE ServerStatus SET STATUS = 3; INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('DBHealth', 'IS_DB_CORRUPTED', 'true')");
        assertRefused(server, out, "Backup failed as DB is corrupted");
        TestServer.sql("DELETE FROM GlobalConfig WHERE PARAMETER = 'IS_DB_CORRUPTED'");
        // Pointing the backup into the home's conf folder is refused as an invalid path.
        assertRefused(server, server.home.resolve("conf"), "Invalid Backup Path");
        // The backup password is first set equal to the default credential and then removed
        // entirely, and each is refused with the same message.
        TestServer.sql("UPDATE GlobalConfig SET PARAMVALUE = (SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'DEFAULT_CREDENTIALS') WHERE CATEGORY = 'BackupRestore'");
        assertRefused(server, out, "Kindly change the default backup password to proceed backup");
        TestServer.sql("DELETE FROM GlobalConfig WHERE CATEGORY = 'BackupRestore'");
        assertRefused(server, out, "Kindly change the default backup password to proceed backup");
        // None of the refused runs left an archive in out.
        assertTrue(TestServer.archives(out).isEmpty());

        // With IsRemoteServer set, the password check no longer blocks: the run succeeds and its
        // archive opens with the default password.
        TestServer.sql("INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('IsRemoteServer', 'IsRemoteServer', 'true')");
        TestServer.Run remote = server.run(Collections.emptyList(), BACKUP, "-d", out + "/");
        assertEquals(0, remote.exitCode, remote.toString());
        assertTrue(TestServer.entries(onlyArchive(out, remote), "SDPdefault#1").contains("backup_info.xml"), remote.toString());
    }

    private void assertRefused(TestServer server, Path out, String message) throws Exception
    {
        // Refusal runs pass no extra properties, so only the changed rows or path can cause the
        // refusal.
        TestServer.Run run = server.run(Collections.emptyList(), BACKUP, "-d", out + "/");
        assertEquals(1, run.exitCode, run.toString());
        assertTrue(run.output.contains(message), run.toString());
    }
}
