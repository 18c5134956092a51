/*
 * Part of a stand-in for SQL Server (own code): a connection to one replica of the group, in the
 * context of one database, and its statements. It answers, from the group file, the statements the
 * availability group check sends (whitespace and case in the SQL do not matter):
 *   SELECT @@SERVERNAME [AS x]                                  the replica's name
 *   SELECT HAS_PERMS_BY_NAME('server', 'SERVER', 'VIEW SERVER STATE') [AS x]          1 or 0
 *   SELECT replica_server_name FROM sys.availability_replicas ... JOIN sys.dm_hadr_... (needs VIEW
 *     SERVER STATE)                                            all replicas, this one first
 *   SELECT <column> FROM <view> [WHERE <column> = ?|'x'|@@SERVERNAME]   views sys.databases (name),
 *     sys.availability_replicas (replica_server_name, secondary_role_allow_connections_desc; in the
 *     group's order), and, in the current database, sys.symmetric_keys (name, key_guid; the master
 *     key as ##MS_DatabaseMasterKey##) and sys.certificates (name, thumbprint)
 *   SELECT sc.credential_id FROM sys.credentials sc ... sys.master_key_passwords ...
 *     WHERE md.database_name = ?|'x'                            one row when that database has a credential
 *   USE db                                                      fails when the replica has no such database,
 *     or when it is a secondary that refuses reads (NO, or READ_ONLY without applicationIntent=ReadOnly)
 *   EXEC sp_control_dbmasterkey_password @db_name = N'..', @password = N'..', @action = N'add'
 *                                                               records the credential in the group file
 * Any other statement fails with an SQLException.
 */
package com.calvodex.stubs.mssql;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class AgConnection
{
    private static final String MASTER_KEY = "##MS_DatabaseMasterKey##";
    private static final String VALUE = "(\\?|N?'(?:[^']|'')*')";
    private static final Pattern SERVERNAME = pattern("select @@servername(?: as (\\w+))?");
    private static final Pattern PERMISSION = pattern("select has_perms_by_name\\( ?'server' ?, ?'server' ?, ?'view server state' ?\\)(?: as (\\w+))?");
    private static final Pattern REPLICAS = pattern("select replica_server_name from sys\\.availability_replicas .*join sys\\.dm_hadr_availability_replica_states .*");
    private static final Pattern CREDENTIAL = pattern("select sc\\.credential_id from sys\\.credentials sc .*join sys\\.master_key_passwords .* where md\\.database_name = " + VALUE);
    private static final Pattern SELECT = pattern("select (\\w+) from (sys\\.\\w+)(?: where (\\w+) = (?:@@servername|" + VALUE + "))?");
    private static final Pattern USE = pattern("use (\\[[^\\]]+\\]|\\S+)");
    private static final Pattern EXEC = pattern("exec(?:ute)? sp_control_dbmasterkey_password .*");
    private static final Pattern ARGUMENT = Pattern.compile("@(\\w+)\\s*=\\s*N?'((?:[^']|'')*)'");
    private static final Map<String, String[]> VIEWS = Map.of(
            "sys.databases", new String[] { "name" },
            "sys.symmetric_keys", new String[] { "name", "key_guid" },
            "sys.certificates", new String[] { "name", "thumbprint" },
            "sys.availability_replicas", new String[] { "replica_server_name", "secondary_role_allow_connections_desc" });

    private final String url;
    private final AgGroup group;
    private final String replica;
    private final boolean readIntent;
    private String database;
    private boolean closed;

    AgConnection(String url, AgGroup group, String replica, String database, boolean readIntent) throws SQLException
    {
        this.url = url;
        this.group = group;
        this.replica = replica;
        this.readIntent = readIntent;
        use(database);
    }

    private static Pattern pattern(String regex)
    {
        return Pattern.compile(regex, Pattern.CASE_INSENSITIVE);
    }

    public Statement createStatement() throws SQLException
    {
        check();
        return Forwarder.wrap(Statement.class, new AgStatement(null));
    }

    public PreparedStatement prepareStatement(String sql) throws SQLException
    {
        check();
        return Forwarder.wrap(PreparedStatement.class, new AgStatement(sql));
    }

    public DatabaseMetaData getMetaData() throws SQLException
    {
        check();
        return Forwarder.wrap(DatabaseMetaData.class, new MetaData());
    }

    public String getCatalog()
    {
        return database;
    }

    public void close()
    {
        closed = true;
    }

    public boolean isClosed()
    {
        return closed;
    }

    @Override
    public String toString()
    {
        return "SQL Server stand-in connection to " + replica + " (" + url + ")";
    }

    private void check() throws SQLException
    {
        if (closed)
        {
            throw new SQLException("The connection is closed.", "08003");
        }
    }

    private void use(String name) throws SQLException
    {
        String found = group.database(replica, name);
        if (found == null)
        {
            throw new SQLException("Database '" + name + "' does not exist on " + replica + ".", "S0001");
        }
        String allow = group.get(replica, "secondary_role_allow_connections_desc");
        boolean readable = "ALL".equalsIgnoreCase(allow) || ("READ_ONLY".equalsIgnoreCase(allow) && readIntent);
        if (!group.isSystemDatabase(found) && !group.isPrimary(replica) && !readable)
        {
            throw new SQLException("The target database, '" + found + "', is in an availability group and is currently not accessible for queries on " + replica + ".", "S0001");
        }
        database = found;
    }

    /** Runs one statement; the result set it gives, or null when it gives none. */
    private AgResultSet run(String sql, List<String> params) throws SQLException
    {
        check();
        String text = sql.trim().replaceAll("\\s+", " ").replaceAll(" ?;$", "");
        Matcher m;
        if ((m = SERVERNAME.matcher(text)).matches())
        {
            return single(m.group(1), replica);
        }
        if ((m = PERMISSION.matcher(text)).matches())
        {
            return single(m.group(1), hasViewServerState() ? 1 : 0);
        }
        if ((m = REPLICAS.matcher(text)).matches())
        {
            if (!hasViewServerState())
            {
                throw new SQLException("VIEW SERVER STATE permission was denied on object 'server', database 'master'.", "S0001");
            }
            List<Object[]> rows = new ArrayList<>();
            rows.add(new Object[] { replica });
            // The connected replica always comes first, then the others in the group's order. SQL
            // Server promises no row order unless the query asks for one.
            group.replicas().stream().filter(name -> !name.equals(replica)).forEach(name -> rows.add(new Object[] { name }));
            return new AgResultSet(new String[] { "replica_server_name" }, rows);
        }
        if ((m = CREDENTIAL.matcher(text)).matches())
        {
            String name = value(text, m, 1, params);
            List<Object[]> rows = new ArrayList<>();
            if (group.hasCredential(replica, name))
            {
                // The credential_id here is the database's place in the replica's credential list
                // plus one, not an id assigned by SQL Server.
                rows.add(new Object[] { 1 + group.list(replica + ".credentials").indexOf(group.database(replica, name)) });
            }
            return new AgResultSet(new String[] { "credential_id" }, rows);
        }
        if ((m = SELECT.matcher(text)).matches())
        {
            String filter = m.group(3) == null ? null : m.group(4) == null ? replica : value(text, m, 4, params);
            return select(m.group(1), m.group(2).toLowerCase(Locale.ROOT), m.group(3), filter);
        }
        if ((m = USE.matcher(text)).matches())
        {
            use(m.group(1).replaceAll("^\\[|\\]$", ""));
            return null;
        }
        if (EXEC.matcher(text).matches())
        {
            Map<String, String> args = new HashMap<>();
            for (Matcher a = ARGUMENT.matcher(sql); a.find();)
            {
                args.put(a.group(1).toLowerCase(Locale.ROOT), a.group(2).replace("''", "'"));
            }
            // Only @action = N'add' is accepted. SQL Server's sp_control_dbmasterkey_password also
            // takes N'drop', which fails here.
            if (!"add".equalsIgnoreCase(args.get("action")) || args.get("db_name") == null || args.get("password") == null)
            {
                throw new SQLException("The SQL Server stand-in takes sp_control_dbmasterkey_password only with @db_name, @password and @action = N'add'.", "42000");
            }
            group.addCredential(replica, args.get("db_name"), args.get("password"));
            return null;
        }
        throw new SQLException("Statement not supported by the SQL Server stand-in: " + sql, "42000");
    }

    private boolean hasViewServerState()
    {
        return "1".equals(group.get(replica, "view_server_state"));
    }

    private static AgResultSet single(String label, Object value)
    {
        List<Object[]> rows = new ArrayList<>();
        rows.add(new Object[] { value });
        return new AgResultSet(new String[] { label == null ? "" : label }, rows);
    }

    /** A literal's text, or for ? the parameter at that place. */
    private static String value(String text, Matcher m, int group, List<String> params) throws SQLException
    {
        String token = m.group(group);
        if (!token.equals("?"))
        {
            return token.substring(token.indexOf('\'') + 1, token.length() - 1).replace("''", "'");
        }
        int index = (int) text.substring(0, m.start(group)).chars().filter(c -> c == '?').count();
        // A parameter that is unset or set to null fails here. SQL Server binds NULL for
        // setString(i, null), and the equality test then matches no row.
        if (index >= params.size() || params.get(index) == null)
        {
            throw new SQLException("The value is not set for the parameter number " + (index + 1) + ".", "07000");
        }
        return params.get(index);
    }

    /** One column of a view, the rows whose filterColumn equals filter (ignoring case) when they are given. */
    private AgResultSet select(String column, String view, String filterColumn, String filter) throws SQLException
    {
        String[] columns = VIEWS.get(view);
        if (columns == null)
        {
            throw new SQLException("Invalid object name '" + view + "' in the SQL Server stand-in.", "S0002");
        }
        List<String> names = List.of(columns);
        int index = names.indexOf(column.toLowerCase(Locale.ROOT));
        int filterIndex = filterColumn == null ? -1 : names.indexOf(filterColumn.toLowerCase(Locale.ROOT));
        if (index < 0 || (filter != null && filterIndex < 0))
        {
            throw new SQLException("Invalid column name in: select " + column + " from " + view, "S0001");
        }
        List<Object[]> rows = new ArrayList<>();
        for (String[] row : rows(view))
        {
            if (filter == null || filter.equalsIgnoreCase(row[filterIndex]))
            {
                rows.add(new Object[] { row[index] });
            }
        }
        return new AgResultSet(new String[] { column }, rows);
    }

    private List<String[]> rows(String view)
    {
        List<String[]> rows = new ArrayList<>();
        switch (view)
        {
            case "sys.databases":
                group.databases(replica).forEach(name -> rows.add(new String[] { name }));
                break;
            case "sys.symmetric_keys":
                String masterKey = group.get(replica, database + ".master_key");
                if (masterKey != null)
                {
                    rows.add(new String[] { MASTER_KEY, masterKey });
                }
                group.named(replica, database, "symmetric_key").forEach((name, guid) -> rows.add(new String[] { name, guid }));
                break;
            case "sys.certificates":
                group.named(replica, database, "certificate").forEach((name, thumbprint) -> rows.add(new String[] { name, thumbprint }));
                break;
            default:
                group.replicas().forEach(name -> rows.add(new String[] { name, group.get(name, "secondary_role_allow_connections_desc") }));
        }
        return rows;
    }

    /** Database metadata: the URL the connection was opened with. */
    final class MetaData
    {
        public String getURL()
        {
            return url;
        }
    }

    /** A statement, or a prepared one when it is made with its SQL. */
    final class AgStatement
    {
        private final String preparedSql;
        private final List<String> params = new ArrayList<>();
        private ResultSet result;
        private boolean closed;

        AgStatement(String preparedSql)
        {
            this.preparedSql = preparedSql;
        }

        public void setString(int index, String value) throws SQLException
        {
            open();
            // Any index from 1 up is accepted, padding the earlier places with null, and the SQL's
            // ? markers are not counted. A JDBC driver rejects an index with no marker with an
            // SQLException, while index 0 here gives an IndexOutOfBoundsException.
            while (params.size() < index)
            {
                params.add(null);
            }
            params.set(index - 1, value);
        }

        /**
         * This also runs SQL on a prepared statement, with its set parameters. JDBC makes
         * execute(String) on a PreparedStatement throw an SQLException.
         */
        public boolean execute(String sql) throws SQLException
        {
            open();
            AgResultSet rs = run(sql, params);
            // The previous result set is replaced without being closed. JDBC closes a statement's
            // open result set whenever the statement runs again.
            result = rs == null ? null : Forwarder.wrap(ResultSet.class, rs);
            return result != null;
        }

        public boolean execute() throws SQLException
        {
            return execute(preparedSql);
        }

        public ResultSet executeQuery(String sql) throws SQLException
        {
            if (!execute(sql))
            {
                throw new SQLException("The statement did not return a result set.", "S0001");
            }
            return result;
        }

        public ResultSet executeQuery() throws SQLException
        {
            return executeQuery(preparedSql);
        }

        public ResultSet getResultSet()
        {
            return result;
        }

        public int getUpdateCount()
        {
            return -1;
        }

        /**
         * Only the statement is marked closed; its last result set is left as it is. In JDBC,
         * closing a statement also closes its current result set.
         */
        public void close()
        {
            closed = true;
        }

        public boolean isClosed()
        {
            return closed;
        }

        private void open() throws SQLException
        {
            if (closed)
            {
                throw new SQLException("The statement is closed.", "S0001");
            }
            check();
        }
    }
}
