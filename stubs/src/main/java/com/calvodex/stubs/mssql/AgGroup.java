/*
 * Part of a stand-in for SQL Server (own code): an availability group as a plain Properties file,
 * the one the system property mssql.ag.file names, read anew for each connection.
 *
 *   listener=aglistener                       host name of the group's listener (reaches the primary)
 *   replicas=SQLNODE1,SQLNODE2                replica server names in order; the first is the primary
 *   login.<user>=<password>                   optional; when any is given, only these logins connect
 *   <replica>.databases=servicedesk           user databases (master, msdb, model, tempdb always exist)
 *   <replica>.secondary_role_allow_connections_desc=READ_ONLY    NO, READ_ONLY or ALL
 *   <replica>.view_server_state=1             1 when the login holds VIEW SERVER STATE there, else 0
 *   <replica>.credentials=servicedesk         databases with a master-key-password credential
 *   <replica>.<db>.master_key=<guid>          key_guid of the database master key (absent: none)
 *   <replica>.<db>.master_key_password=<pw>   optional; when given, adding a credential needs it
 *   <replica>.<db>.certificate.<name>=<thumbprint>
 *   <replica>.<db>.symmetric_key.<name>=<guid>
 *
 * Host, replica and database names ignore case, as the server's do.
 */
package com.calvodex.stubs.mssql;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

final class AgGroup
{
    static final String FILE_PROPERTY = "mssql.ag.file";
    private static final List<String> SYSTEM_DATABASES = List.of("master", "msdb", "model", "tempdb");

    private final Path file;
    private final Properties props = new Properties();

    private AgGroup(Path file)
    {
        this.file = file;
    }

    static AgGroup load() throws SQLException
    {
        String name = System.getProperty(FILE_PROPERTY);
        if (name == null || name.isEmpty())
        {
            throw new SQLException("No availability group described: set the system property " + FILE_PROPERTY, "08001");
        }
        AgGroup group = new AgGroup(Paths.get(name));
        try (Reader in = Files.newBufferedReader(group.file, StandardCharsets.UTF_8))
        {
            group.props.load(in);
        }
        catch (IOException e)
        {
            throw new SQLException("Cannot read the availability group file " + name, "08001", e);
        }
        return group;
    }

    List<String> list(String key)
    {
        List<String> values = new ArrayList<>();
        for (String value : props.getProperty(key, "").split(","))
        {
            if (!value.trim().isEmpty())
            {
                values.add(value.trim());
            }
        }
        return values;
    }

    List<String> replicas()
    {
        return list("replicas");
    }

    boolean isPrimary(String replica)
    {
        return replica.equals(replicas().get(0));
    }

    /** The replica a host reaches: the listener reaches the primary. Null for any other host. */
    String replicaFor(String host)
    {
        List<String> replicas = replicas();
        if (!replicas.isEmpty() && host.equalsIgnoreCase(props.getProperty("listener", "")))
        {
            return replicas.get(0);
        }
        return replicas.stream().filter(host::equalsIgnoreCase).findFirst().orElse(null);
    }

    boolean acceptsLogin(String user, String password)
    {
        boolean anyLogin = props.stringPropertyNames().stream().anyMatch(k -> k.startsWith("login."));
        return !anyLogin || (user != null && password != null && password.equals(props.getProperty("login." + user)));
    }

    String get(String replica, String key)
    {
        return props.getProperty(replica + "." + key);
    }

    boolean isSystemDatabase(String database)
    {
        return SYSTEM_DATABASES.contains(database);
    }

    List<String> databases(String replica)
    {
        List<String> databases = new ArrayList<>(SYSTEM_DATABASES);
        databases.addAll(list(replica + ".databases"));
        return databases;
    }

    /** The database's name as the replica holds it, or null when it has no such database. */
    String database(String replica, String name)
    {
        return databases(replica).stream().filter(name::equalsIgnoreCase).findFirst().orElse(null);
    }

    /** Entries <replica>.<db>.<kind>.<name>=<value> as name to value, in no fixed order. */
    Map<String, String> named(String replica, String database, String kind)
    {
        String prefix = replica + "." + database + "." + kind + ".";
        Map<String, String> entries = new LinkedHashMap<>();
        for (String key : props.stringPropertyNames())
        {
            if (key.startsWith(prefix))
            {
                entries.put(key.substring(prefix.length()), props.getProperty(key));
            }
        }
        return entries;
    }

    boolean hasCredential(String replica, String database)
    {
        return list(replica + ".credentials").stream().anyMatch(database::equalsIgnoreCase);
    }

    /** Records a master-key-password credential for the database and writes it to the file. */
    void addCredential(String replica, String name, String password) throws SQLException
    {
        String database = database(replica, name);
        if (database == null)
        {
            throw new SQLException("Database '" + name + "' does not exist.", "S0001");
        }
        if (get(replica, database + ".master_key") == null)
        {
            throw new SQLException("Database '" + database + "' has no database master key.", "S0001");
        }
        String expected = get(replica, database + ".master_key_password");
        if (expected != null && !expected.equals(password))
        {
            throw new SQLException("The password does not open the database master key of '" + database + "'.", "S0001");
        }
        if (hasCredential(replica, database))
        {
            throw new SQLException("Database '" + database + "' already has a master key password credential.", "S0001");
        }
        List<String> databases = list(replica + ".credentials");
        databases.add(database);
        String key = replica + ".credentials";
        props.setProperty(key, String.join(",", databases));
        // Rewrite that one line (or append it) so that the file keeps its comments and order.
        try
        {
            List<String> lines = new ArrayList<>(Files.readAllLines(file, StandardCharsets.UTF_8));
            String line = key + "=" + props.getProperty(key);
            int at = -1;
            for (int i = 0; i < lines.size() && at < 0; i++)
            {
                if (lines.get(i).trim().split("\\s*[=:\\s]", 2)[0].equals(key))
                {
                    at = i;
                }
            }
            if (at < 0)
            {
                lines.add(line);
            }
            else
            {
                lines.set(at, line);
            }
            Files.write(file, lines, StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            throw new SQLException("Cannot write the availability group file " + file, "S0001", e);
        }
    }
}
