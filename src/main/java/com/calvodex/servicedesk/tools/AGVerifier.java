package com.calvodex.servicedesk.tools;

import com.adventnet.persistence.PersistenceInitializer;
import com.adventnet.servicedesk.tools.ConnectionUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.framework.utils.crypto.EnDecryptAES256Impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class AGVerifier {

    String[] connectionParams = null;

    /**
     * AG1xxx codes cover listener, replication and key problems. AG2xxx codes cover permission and
     * readability.
     */
    enum ERRORCODE {
        LISTERNER_NOT_CONFIGURED("AG1000"),
        DATABASE_NOT_REPLICATED("AG1001"),
        MISSING_DMK("AG1002"),
        MISSING_CERTIFICATE("AG1003"),
        MISSING_SYMM_KEY("AG1004"),
        MISMATCH_DMK("AG1005"),
        MISMATCH_CERTIFICATE("AG1006"),
        MISMATCH_SYMM_KEY("AG1007"),
        MISMATCH_CREDENTIAL_STORE("AG1008"),
        VIEW_SERVER_STATE("AG2000"),
        SECONDARY_NOT_READABLE("AG2001");

        private String code;
        ERRORCODE(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    class AGException extends Exception {
        private ERRORCODE errorCode;
        private String node;

        public AGException(ERRORCODE errorCode, String node) {
            this.errorCode = errorCode;
            this.node = node;
        }

        public ERRORCODE getErrorCode() {
            return errorCode;
        }

        @Override
        public String getMessage() {
            // For example, "Error :: AG1005, Node :: NODE2".
            return "Error :: " + errorCode.getCode() + ", Node :: " + node;
        }
    }

    private static final Logger LOGGER = Logger.getLogger(AGVerifier.class.getName());

    private static AGVerifier agVerifier = null;

    private AGVerifier() {
    }

    /**
     * There is one shared instance, and each call overwrites its connectionParams. A call with no
     * arguments passes an empty array, which is stored as null and makes every lookup fall back to
     * ConnectionUtil and the persistence configuration. When given, the array is read as [0]
     * server type, [1] JDBC URL, [2] user, [3] password, [4] database name, [5] master key
     * password.
     */
    public static AGVerifier getInstance(String... connectionParams) throws Exception {
        if (agVerifier == null) {
            agVerifier = new AGVerifier();
        }
        agVerifier.connectionParams = connectionParams == null || connectionParams.length <= 0 ? null : connectionParams;
        return agVerifier;
    }

    /**
     * Verifies the AG configuration for all the nodes in Availability Group.
     * <> Verifies is secondary replicas are readable.
     * <> Verifies if the database is replicated for all the nodes in the Availability Group.
     * <> It then verifies the database master key, certificate, and symmetric key for each database nodes.
     * <> Verifies if there is a mismatch in the master key, certificate, or symmetric key for any node in the Availability Group.
     * <> Verifies if the credential store entry is present in the database.
     * <> Adds a credential, if boolean flag {addCredentialStoreEntry} is passed as true
     *
     * @param addCredentialStoreEntry boolean flag to add credential store entry.
     * @throws Exception if any error occurs.
     */
    public void verifyAGConfiguration(boolean addCredentialStoreEntry) throws Exception {
        // Only the exact, case-sensitive value "mssql" is accepted.
        String stype =  connectionParams != null ? connectionParams[0] : ConnectionUtil.getActiveDBServer();
        if (!stype.equals("mssql")) {
            throw new Exception("AG verification is only supported for SQL Server.");
        }

        HashMap<String, String> replicaUrls = getAvailabilityGroupJdbcUrls();
        Map.Entry<String, String> credentials = connectionParams != null ? new AbstractMap.SimpleEntry<>(connectionParams[2], connectionParams[3]) : getCredentials();
        Map<String, String> certThumbprints = new HashMap<>();
        Map<String, String> dmkKeyGuids = new HashMap<>();
        Map<String, String> symmKeyGuids = new HashMap<>();
        Map<String, Boolean> credStoreEntry = new HashMap<>();

        String databaseName = connectionParams != null ? connectionParams[4] : ConnectionUtil.getDBName();
        for (Map.Entry<String, String> urlEntry : replicaUrls.entrySet()) {
            String serverName = urlEntry.getKey();
            String user = credentials.getKey();
            String password = credentials.getValue();
            // The database property of the URL becomes "master", so the connection opens even on a
            // node where the database is missing. The existence check then reports
            // DATABASE_NOT_REPLICATED instead of failing the login.
            String jdbcUrl = urlEntry.getValue().replaceAll("(?i)(;database(?:Name)?=)" + Pattern.quote(databaseName) + "(?=;|$)", "$1master");

            try(Connection conn = DriverManager.getConnection(jdbcUrl, user, password)) {
                LOGGER.log(Level.INFO, "Connected to: " + jdbcUrl);

                checkDatabaseExistence(conn, databaseName, serverName);
                // This must follow the existence check. It switches the context to the application
                // database for the key, certificate and credential queries that follow.
                setDBContext(conn, databaseName, serverName);

                String dmkGuid = verifyDatabaseMasterKey(conn, serverName);
                dmkKeyGuids.put(serverName, dmkGuid);
                String certThumbprint = verifyCertificate(conn, "ZOHO_CERT", serverName);
                certThumbprints.put(serverName, certThumbprint);
                String symmKeyGuid = verifySymmetricKey(conn, "ZOHO_SYMM_KEY", serverName);
                symmKeyGuids.put(serverName, symmKeyGuid);
                credStoreEntry.put(serverName, verifyCredentialStoreEntry(conn, databaseName, addCredentialStoreEntry));
            } catch (SQLException e) {
                LOGGER.log(Level.SEVERE, "SQL error while verifying AG configuration for: " + serverName, e);
                throw new Exception("Failed to verify AG configuration for: " + serverName, e);
            }
        }

        validateConsistency(dmkKeyGuids, ERRORCODE.MISMATCH_DMK);
        validateConsistency(symmKeyGuids, ERRORCODE.MISMATCH_SYMM_KEY);
        validateConsistency(certThumbprints, ERRORCODE.MISMATCH_CERTIFICATE);


        // This runs only after all three key consistency checks pass, so a key mismatch is
        // reported before a missing credential entry.
        for (Map.Entry<String, Boolean> entry : credStoreEntry.entrySet()) {
            if (!entry.getValue()) {
                throw new AGException(ERRORCODE.MISMATCH_CREDENTIAL_STORE, entry.getKey());
            }
        }

        LOGGER.log(Level.INFO, "All AG nodes verified successfully.");
    }

    /**
     * Verifies whether the database has been successfully replicated to the database node in the
     * Availability Group.
     *
     * @param conn   the database connection.
     * @param databaseName the name of the database to check.
     * @param serverName the name of the database node to check.
     * @throws Exception if the database is not replicated.
     */
    private void checkDatabaseExistence(Connection conn, String databaseName, String serverName) throws Exception {
        String query = "SELECT name FROM sys.databases WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, databaseName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (!rs.next()) {
                    throw new AGException(ERRORCODE.DATABASE_NOT_REPLICATED, serverName);
                }
            }
        }
    }

    /**
     * Sets the database context to the specified database name.
     *
     * @param conn the database connection.
     * @param databaseName the name of the database to set the context.
     * @throws Exception if there is an error setting the database context.
     */
    private void setDBContext(Connection conn, String databaseName, String serverName) throws Exception {
        // Readability is checked before USE, because switching into a database on a secondary that
        // refuses read connections fails with a plain SQL error rather than an AGException.
        checkReadableSecondary(conn, serverName);
        String query = "USE " + databaseName;
        try (Statement stmt = conn.createStatement()) {
            stmt.execute(query); // This sets the context to the specified database
        }
    }

    /**
     * Checks whether the secondary replica allows read-only connections.
     * 
     * @param conn the database connection
     * @throws Exception if there is an error checking the secondary replica role
     */
    private void checkReadableSecondary(Connection conn, String serverName) throws Exception {
        String query = "SELECT secondary_role_allow_connections_desc from sys.availability_replicas WHERE replica_server_name = @@SERVERNAME";
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            // Only the connected replica's own row is inspected. If there is none, the check passes.
            if (rs.next()) {
                String secondaryRoleAllowConnections = rs.getString("secondary_role_allow_connections_desc");
                // Anything other than READ_ONLY or ALL (compared case-insensitively) counts as not
                // readable, including a null value.
                if (!"READ_ONLY".equalsIgnoreCase(secondaryRoleAllowConnections) && !"ALL".equalsIgnoreCase(secondaryRoleAllowConnections)) {
                    throw new AGException(ERRORCODE.SECONDARY_NOT_READABLE, serverName);
                }
            }
        }
    }

    /**
     * Verifies the presence of the database master key.
     *
     * @param conn the database connection.
     * @return the GUID of the database master key.
     * @throws Exception if the database master key is missing.
     */
    private String verifyDatabaseMasterKey(Connection conn, String serverName) throws Exception {
        String query = "SELECT key_guid FROM sys.symmetric_keys WHERE name = '##MS_DatabaseMasterKey##'";

        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            if (rs.next()) {
                return rs.getString("key_guid");
            } else {
                throw new AGException(ERRORCODE.MISSING_DMK, serverName);
            }
        }
    }

    /**
     * Verifies the presence of the specified certificate.
     *
     * @param conn the database connection.
     * @param certName the name of the certificate to verify.
     * @return the thumbprint of the certificate.
     * @throws Exception if the certificate is missing.
     */
    private String verifyCertificate(Connection conn, String certName, String serverName) throws Exception {
        String query = "SELECT thumbprint FROM sys.certificates WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, certName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("thumbprint");
                } else {
                    throw new AGException(ERRORCODE.MISSING_CERTIFICATE, serverName);
                }
            }
        }
    }

    /**
     * Verifies the presence of the specified symmetric key.
     *
     * @param conn the database connection.
     * @param keyName the name of the symmetric key to verify.
     * @return the GUID of the symmetric key.
     * @throws Exception if the symmetric key is missing.
     */
    private String verifySymmetricKey(Connection conn, String keyName, String serverName) throws Exception {
        String query = "SELECT key_guid FROM sys.symmetric_keys WHERE name = ?";
        try (PreparedStatement pstmt = conn.prepareStatement(query)) {
            pstmt.setString(1, keyName);
            try (ResultSet rs = pstmt.executeQuery()) {
                if (rs.next()) {
                    return rs.getString("key_guid");
                } else {
                    throw new AGException(ERRORCODE.MISSING_SYMM_KEY, serverName);
                }
            }
        }
    }

    /**
     * Validates the consistency of the database master key, symmetric key, and certificates across all AG database nodes.
     *
     * @param keyGuids the map of all database nodes and their key GUIDs.
     * @param error the error code to be thrown if there is a mismatch.
     * @throws Exception if there is a mismatch in the database master key, symmetric key, or certificates
     */
    private void validateConsistency(Map<String, String> keyGuids, ERRORCODE error ) throws Exception {
        // The first value met in map iteration order is the reference. An empty or single-node map
        // always passes, and the node reported is the first one whose value differs from that
        // reference.
        String referenceGuid = null;
        for (Map.Entry<String, String> entry : keyGuids.entrySet()) {
            if (referenceGuid == null) {
                referenceGuid = entry.getValue();
            } else if (!referenceGuid.equals(entry.getValue())) {
                throw new AGException(error, entry.getKey());
            }
        }
    }

    /**
     * Verifies the presence of the credential store entry in the database if not it add make use of the boolean flag {addCredentialStoreEntry}.
     *
     * @param conn the database connection.
     * @param dbname the name of the database to verify.
     * @return true if the entry is present or was added, false otherwise.
     * @throws Exception if there is an error checking or adding the credential store entry.
     */
    private boolean verifyCredentialStoreEntry(Connection conn, String dbname, boolean addCredentialStoreEntry) throws Exception {
        // An entry counts as present only when a master key password credential is linked, through
        // its family_guid, to a backup set recorded for this database name in msdb.
        String query = "select sc.credential_id from sys.credentials sc " +
                "inner join sys.master_key_passwords sm on sm.credential_id= sc.credential_id " +
                "left join msdb.dbo.backupset md on md.family_guid = sm.family_guid " +
                "where md.database_name = ?;";
        try (PreparedStatement stmt = conn.prepareStatement(query)) {
            stmt.setString(1, dbname);
            try (
                    ResultSet rs = stmt.executeQuery()) {
                if (!rs.next()) {
                    if (addCredentialStoreEntry) {
                        LOGGER.log(Level.INFO, "Adding credential store entry for DMK for database: " + dbname);
                        // connectionParams[5] holds the master key password when explicit
                        // parameters are given. Otherwise it is decrypted from the mssql
                        // configuration.
                        String masterKeyPassword = connectionParams != null ? connectionParams[5] : getMasterKeyPassword();
                        String credAddQuery = "EXEC sp_control_dbmasterkey_password @db_name = N'"+ escapeSqlLiteral(dbname) +"'" +
                                "    , @password = N'" + escapeSqlLiteral(masterKeyPassword) + "'" +
                                "    , @action = N'add' ;";
                        try (Statement pstmt = conn.createStatement()) {
                            pstmt.execute(credAddQuery);
                        }
                        // After a successful add this returns true without re-querying. A failing
                        // EXEC surfaces as an SQLException.
                        return true;
                    }
                    return false;
                }
                return true;
            }
        }
    }

    // Doubles single quotes so the value stays inside an N'...' literal.
    private static String escapeSqlLiteral(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    public static void main(String[] args) {
        try {
            boolean addCredentialStoreEntry = false;
            // Configuration and the AES crypto instance must be set up before verification,
            // because credentials and the master key password are read and decrypted from that
            // configuration.
            PersistenceInitializer.loadPersistenceConfigurations();
            CryptoUtil.setEnDecryptInstance(new EnDecryptAES256Impl());
            // Only a first argument of "true" (any case) enables adding a missing credential store
            // entry.
            if (args.length > 0 && args[0].equalsIgnoreCase("true")) {
                addCredentialStoreEntry = true;
            }
            AGVerifier.getInstance().verifyAGConfiguration(addCredentialStoreEntry);
        } catch (AGVerifier.AGException e) {
            LOGGER.log(Level.SEVERE, "AG verification failed: " + e);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "AG verification failed: ", e);
        }
    }

    private HashMap<String, String> getAvailabilityGroupJdbcUrls() throws Exception {
        HashMap<String, String> jdbcUrls = new HashMap<>();
        Connection conn;
        if(connectionParams != null) {
            conn = DriverManager.getConnection(connectionParams[1], connectionParams[2], connectionParams[3]);
        } else {
            conn = ConnectionUtil.getConnection(ConnectionUtil.getActiveDBServer());
        }

        try {
            // The URL of this connection is taken to point at the AG listener. Each replica URL is
            // built by replacing the listener host with the replica server name.
            String primaryJdbcUrl = conn.getMetaData().getURL();
            String listernerAddr = getHostNameFromJdbcUrl(primaryJdbcUrl);
            // The sys.dm_hadr_* view queried below needs VIEW SERVER STATE, so permission is checked
            // first to report VIEW_SERVER_STATE instead of an SQL error.
            checkViewServerStatePermission(conn);
            try (Statement stmt = conn.createStatement();
                 ResultSet rs = stmt.executeQuery("SELECT replica_server_name FROM sys.availability_replicas ar JOIN sys.dm_hadr_availability_replica_states ars ON ar.replica_id = ars.replica_id WHERE ars.group_id = (SELECT group_id FROM sys.dm_hadr_availability_group_states)" +
                         "order by case when replica_server_name = @@SERVERNAME then 0 else 1 END;")) {

                if (!rs.next()) {
                    throw new Exception("No replicas found for the availability group.");
                }

                do {
                    String replicaServer = rs.getString("replica_server_name");
                    // A replica name equal to the host in the URL means the connection targets a node
                    // directly rather than a listener. Comparison ignores case.
                    if(listernerAddr.toLowerCase().equalsIgnoreCase(replicaServer)) {
                        throw new AGException(ERRORCODE.LISTERNER_NOT_CONFIGURED, listernerAddr);
                    }
                    String replicaJdbcUrl = primaryJdbcUrl.replace("//" + listernerAddr + ":", "//" + replicaServer + ":");
                    // Results are keyed by replica server name, so the ORDER BY position is not kept
                    // in the returned map.
                    jdbcUrls.put(replicaServer, addAppIntentString(replicaJdbcUrl));
                } while (rs.next());

            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Error fetching AG replica URLs", e);
            throw e;
        } finally {
            // The connection is closed here, not by try-with-resources, because it is opened
            // before the try. A close failure is only logged.
            if (conn != null) {
                try {
                    conn.close();
                } catch (SQLException e) {
                    LOGGER.log(Level.SEVERE, "Error closing connection", e);
                }
            }
        }

        return jdbcUrls;
    }

    private void checkViewServerStatePermission(Connection connection) throws Exception {
        String query = "SELECT @@servername AS ServerName";

        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {

            if (rs.next()) {
                String serverName = rs.getString("ServerName");
                String permissionQuery = "SELECT HAS_PERMS_BY_NAME('server', 'SERVER', 'VIEW SERVER STATE') AS Permission";

                try (Statement permissionStmt = connection.createStatement();
                     ResultSet permissionRs = permissionStmt.executeQuery(permissionQuery)) {

                    // HAS_PERMS_BY_NAME returns 1 when granted. Any other value fails the check,
                    // including NULL, which getInt reads as 0. If @@servername returns no row, no
                    // permission check runs.
                    if (!permissionRs.next()) {
                        throw new AGException(ERRORCODE.VIEW_SERVER_STATE, serverName);
                    }
                    int permission = permissionRs.getInt("Permission");

                    if (permission != 1) {
                        throw new AGException(ERRORCODE.VIEW_SERVER_STATE, serverName);
                    }
                }
            }
        }
    }

    private String addAppIntentString(String jdbcUrl) {
        if (jdbcUrl.contains("applicationIntent")) {
            jdbcUrl = jdbcUrl.replaceAll("applicationIntent=[^;]*", "");
        }
        return jdbcUrl + ";applicationIntent=ReadOnly";
    }

    private String getHostNameFromJdbcUrl(String jdbcUrl) {
        String hostName =  jdbcUrl.substring(jdbcUrl.indexOf("//") + 2);
        hostName = hostName.substring(0, hostName.indexOf(":"));
        return hostName;
    }

    private Map.Entry<String, String> getCredentials() {
        if (connectionParams != null && connectionParams.length > 2) {
            return new AbstractMap.SimpleEntry<>(connectionParams[2], connectionParams[3]);
        }

        String user = "";
        String password = "";
        // With integratedSecurity=true, user and password stay empty and the driver logs in with
        // the operating system account.
        if (!ConnectionUtil.getConnectionURL().contains("integratedSecurity=true")) {
            user = ConnectionUtil.getUserName();
            password = ConnectionUtil.getPassword();
        }
        return new AbstractMap.SimpleEntry<>(user, password);
    }

    private String getMasterKeyPassword() throws Exception {
        Properties props = PersistenceInitializer.getConfigurationProps("mssql");
        if (props != null) {
            // The stored masterkey.password value is encrypted and is decrypted with the
            // CryptoUtil instance set in main.
            return CryptoUtil.decrypt(props.getProperty("masterkey.password"));
        } else {
            throw new Exception("Master key password not found in configuration.");
        }
    }

}
