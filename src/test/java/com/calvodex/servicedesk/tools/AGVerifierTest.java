/*
 * Tests AGVerifier's availability group checks on copies of a shared group properties file. Each
 * copy changes one piece of text and is named to the verifier through the mssql.ag.file system
 * property. Each change must raise an exception whose message is "Error :: " plus a fault code and
 * the node it concerns, and the unchanged layouts must verify without one. One test runs the
 * verifier as a separate program through TestServer, to show that a missing credential is reported
 * and then written back when asked. The property is set JVM-wide and left set, so it is shared
 * with anything else that runs in the same JVM.
 */
package com.calvodex.servicedesk.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** AGVerifier on the SQL Server stand-in, with group files made from the shipped consistent one. */
class AGVerifierTest
{
    /**
     * Most checks connect through this url; one check swaps its host for a node name.
     */
    private static final String LISTENER_URL = "jdbc:sqlserver://aglistener:1433;databaseName=servicedesk";

    @TempDir
    Path temp;

    private Path group(String from, String to) throws Exception
    {
        // The base file must contain the text being replaced, so a replacement that would silently
        // change nothing fails the test here instead.
        String text = new String(Files.readAllBytes(Paths.get("stubs/mssql/ag-group.properties")), StandardCharsets.UTF_8);
        assertTrue(text.contains(from), from);
        // Each call writes a new file in the test's temp folder, so copies made earlier stay
        // intact.
        Path file = Files.createTempFile(temp, "group", ".properties");
        Files.write(file, text.replace(from, to).getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private TestServer.Run verify(Path group, String... args) throws Exception
    {
        // The separate program gets the file as a JVM property, while the in-process checks set it
        // with System.setProperty.
        List<String> properties = Collections.singletonList("-Dmssql.ag.file=" + group);
        return TestServer.run(Paths.get("stubs/mssql/home"), properties, "com.calvodex.servicedesk.tools.AGVerifier", args);
    }

    @Test
    void missingCredentialIsReportedThenAddedOnRequest() throws Exception
    {
        // Blanking SQLNODE3's credential makes a plain run report AG1008 for that node.
        Path group = group("SQLNODE3.credentials=servicedesk", "SQLNODE3.credentials=");
        assertTrue(verify(group).output.contains("Error :: AG1008, Node :: SQLNODE3"));

        // With "true" as argument the verifier writes the credential back into the file, and a
        // third plain run shows the repair holds.
        TestServer.Run added = verify(group, "true");
        assertTrue(added.output.contains("All AG nodes verified successfully."), added.toString());
        assertTrue(new String(Files.readAllBytes(group), StandardCharsets.UTF_8).contains("SQLNODE3.credentials=servicedesk"));
        TestServer.Run again = verify(group);
        assertTrue(again.output.contains("All AG nodes verified successfully."), again.toString());
    }

    @Test
    void eachFaultGivesItsCodeAndNode() throws Exception
    {
        // The replacement leaves the file unchanged; the fault comes from a url that names
        // SQLNODE1 directly instead of the listener, giving AG1000.
        assertFault(group("listener=aglistener", "listener=aglistener"), LISTENER_URL.replace("aglistener", "SQLNODE1"), "AG1000, Node :: SQLNODE1");
        // AG1001 to AG1004 follow from removing a node's database or renaming its master key,
        // certificate or symmetric key. AG1005 to AG1007 follow from altering a key or certificate
        // value, and AG2000 and AG2001 follow from the two node settings changed below.
        assertFault(group("SQLNODE3.databases=servicedesk", "SQLNODE3.databases="), LISTENER_URL, "AG1001, Node :: SQLNODE3");
        assertFault(group("SQLNODE3.servicedesk.master_key=", "SQLNODE3.other.master_key="), LISTENER_URL, "AG1002, Node :: SQLNODE3");
        assertFault(group("SQLNODE3.servicedesk.certificate.ZOHO_CERT", "SQLNODE3.servicedesk.certificate.OTHER"), LISTENER_URL, "AG1003, Node :: SQLNODE3");
        assertFault(group("SQLNODE3.servicedesk.symmetric_key.ZOHO_SYMM_KEY", "SQLNODE3.servicedesk.symmetric_key.OTHER"), LISTENER_URL, "AG1004, Node :: SQLNODE3");
        assertFault(group("SQLNODE1.servicedesk.master_key=91A7", "SQLNODE1.servicedesk.master_key=00A7"), LISTENER_URL, "AG1005, Node :: SQLNODE1");
        assertFault(group("SQLNODE3.servicedesk.certificate.ZOHO_CERT=0xCD", "SQLNODE3.servicedesk.certificate.ZOHO_CERT=0x00"), LISTENER_URL, "AG1006, Node :: SQLNODE3");
        assertFault(group("SQLNODE1.servicedesk.symmetric_key.ZOHO_SYMM_KEY=D3", "SQLNODE1.servicedesk.symmetric_key.ZOHO_SYMM_KEY=00"), LISTENER_URL, "AG1007, Node :: SQLNODE1");
        assertFault(group("SQLNODE1.view_server_state=1", "SQLNODE1.view_server_state=0"), LISTENER_URL, "AG2000, Node :: SQLNODE1");
        assertFault(group("SQLNODE3.secondary_role_allow_connections_desc=ALL", "SQLNODE3.secondary_role_allow_connections_desc=NO"), LISTENER_URL, "AG2001, Node :: SQLNODE3");
        // Host names that contain the database name, and a listener named as the database.
        System.setProperty("mssql.ag.file", group("SQLNODE", "servicedesk-node").toString());
        // With no try around these two calls, any exception fails the test, so both layouts must
        // verify cleanly.
        AGVerifier.getInstance("mssql", LISTENER_URL, "sdadmin", "Sd-Admin#2024", "servicedesk", "x").verifyAGConfiguration(false);
        System.setProperty("mssql.ag.file", group("listener=aglistener", "listener=servicedesk").toString());
        AGVerifier.getInstance("mssql", LISTENER_URL.replace("aglistener", "servicedesk"), "sdadmin", "Sd-Admin#2024", "servicedesk", "x").verifyAGConfiguration(false);
        try
        {
            // Only "mssql" is accepted, and the exact message of the rejection is checked.
            AGVerifier.getInstance("postgres", LISTENER_URL, "sdadmin", "Sd-Admin#2024", "servicedesk", "x").verifyAGConfiguration(false);
            fail("a server type other than mssql was accepted");
        }
        catch (Exception e)
        {
            assertEquals("AG verification is only supported for SQL Server.", e.getMessage());
        }
    }

    private void assertFault(Path group, String url, String fault) throws Exception
    {
        // Set before getInstance so the verifier reads this copy; it stays set for the next check.
        System.setProperty("mssql.ag.file", group.toString());
        try
        {
            AGVerifier.getInstance("mssql", url, "sdadmin", "Sd-Admin#2024", "servicedesk", "Dmk'Secret-2024").verifyAGConfiguration(false);
            fail("no fault found, expected " + fault);
        }
        catch (Exception e)
        {
            // Exact equality means both the code and the node must match.
            assertEquals("Error :: " + fault, e.getMessage());
        }
    }
}
