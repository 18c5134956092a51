/*
 * Stands in for the server framework's data access (own code, not the framework's): reads rows
 * into DataObjects and writes changed rows back by primary key, with plain JDBC on the connections
 * RelationalAPI opens. Values always travel as JDBC parameters.
 */
package com.adventnet.persistence;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DataAccess
{
    private static final Logger LOGGER = Logger.getLogger(DataAccess.class.getName());

    private static final String HAS_COLUMN_SQL = "SELECT 1 FROM pg_attribute a JOIN pg_class c ON c.oid = a.attrelid"
            + " WHERE c.relname = lower(?) AND pg_table_is_visible(c.oid) AND a.attname = lower(?)"
            + " AND a.attnum > 0 AND NOT a.attisdropped";

    private DataAccess()
    {
    }

    /** The query's rows, held under the name of the table the query reads. */
    public static DataObject get(SelectQuery query) throws DataAccessException
    {
        DataObject dataObject = new DataObject();
        try (Connection conn = RelationalAPI.getInstance().getConnection())
        {
            read(conn, query, dataObject);
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot read " + query, e);
        }
        return dataObject;
    }

    /** All columns of the table's rows that meet the criteria (every row when it is null). */
    public static DataObject get(String tableName, Criteria criteria) throws DataAccessException
    {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        query.setCriteria(criteria);
        return get(query);
    }

    /**
     * For each listed table that has every column the criteria tests, the rows that meet the
     * criteria applied to that table's columns; tables without those columns are left out.
     */
    public static DataObject get(List<String> tableNames, Criteria criteria) throws DataAccessException
    {
        DataObject dataObject = new DataObject();
        try (Connection conn = RelationalAPI.getInstance().getConnection())
        {
            for (String tableName : tableNames)
            {
                SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
                if (criteria != null)
                {
                    if (!hasColumns(conn, tableName, criteria.getColumnNames()))
                    {
                        LOGGER.log(Level.FINE, "{0} lacks a column of {1}; skipped", new Object[] {tableName, criteria});
                        continue;
                    }
                    query.setCriteria(criteria.forTable(tableName));
                }
                read(conn, query, dataObject);
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot read " + tableNames + " where " + criteria, e);
        }
        return dataObject;
    }

    /**
     * Writes every changed row back, by the primary key values it was read with, in one
     * transaction. A row that no longer exists fails the whole update.
     */
    public static DataObject update(DataObject dataObject) throws DataAccessException
    {
        List<Row> changedRows = dataObject.getChangedRows();
        if (changedRows.isEmpty())
        {
            return dataObject;
        }
        Map<String, List<String>> keys = new HashMap<>();
        for (Row row : changedRows)
        {
            if (!keys.containsKey(row.getTableName()))
            {
                keys.put(row.getTableName(), primaryKey(row.getTableName()));
            }
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection())
        {
            conn.setAutoCommit(false);
            try
            {
                for (Row row : changedRows)
                {
                    updateRow(conn, row, keys.get(row.getTableName()));
                }
                conn.commit();
            }
            catch (SQLException | DataAccessException e)
            {
                conn.rollback();
                throw e;
            }
        }
        catch (SQLException e)
        {
            throw new DataAccessException("Cannot update " + changedRows, e);
        }
        for (Row row : changedRows)
        {
            row.markSaved();
        }
        return dataObject;
    }

    private static void read(Connection conn, SelectQuery query, DataObject dataObject) throws SQLException
    {
        List<Object> parameters = new ArrayList<>();
        String sql = query.toSQL(parameters);
        LOGGER.log(Level.FINE, "Executing {0} with {1}", new Object[] {sql, parameters});
        String tableName = query.getTable().getTableName();
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            setParameters(stmt, parameters);
            try (ResultSet rs = stmt.executeQuery())
            {
                ResultSetMetaData meta = rs.getMetaData();
                while (rs.next())
                {
                    Row row = new Row(tableName);
                    for (int i = 1; i <= meta.getColumnCount(); i++)
                    {
                        row.load(meta.getColumnLabel(i), rs.getObject(i));
                    }
                    dataObject.addRow(row);
                }
            }
        }
    }

    private static boolean hasColumns(Connection conn, String tableName, List<String> columnNames) throws SQLException
    {
        try (PreparedStatement stmt = conn.prepareStatement(HAS_COLUMN_SQL))
        {
            for (String columnName : columnNames)
            {
                stmt.setString(1, tableName);
                stmt.setString(2, columnName);
                try (ResultSet rs = stmt.executeQuery())
                {
                    if (!rs.next())
                    {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static List<String> primaryKey(String tableName) throws DataAccessException
    {
        TableDefinition definition = MetaDataUtil.getTableDefinitionByName(tableName);
        PrimaryKeyDefinition primaryKey = definition == null ? null : definition.getPrimaryKey();
        if (primaryKey == null)
        {
            throw new DataAccessException("No primary key is known for table " + tableName);
        }
        return primaryKey.getColumnList();
    }

    private static void updateRow(Connection conn, Row row, List<String> keyColumns) throws SQLException, DataAccessException
    {
        List<Object> parameters = new ArrayList<>();
        StringJoiner set = new StringJoiner(", ");
        for (String column : row.getChangedColumns())
        {
            set.add(Column.checkName(column) + " = ?");
            parameters.add(row.get(column));
        }
        StringJoiner where = new StringJoiner(" AND ");
        for (String column : keyColumns)
        {
            where.add(Column.checkName(column) + " = ?");
            parameters.add(row.getSavedValue(column));
        }
        String sql = "UPDATE " + Column.checkName(row.getTableName()) + " SET " + set + " WHERE " + where;
        LOGGER.log(Level.FINE, "Executing {0} with {1}", new Object[] {sql, parameters});
        try (PreparedStatement stmt = conn.prepareStatement(sql))
        {
            setParameters(stmt, parameters);
            if (stmt.executeUpdate() != 1)
            {
                throw new DataAccessException("The row to update is not in the database: " + row);
            }
        }
    }

    private static void setParameters(PreparedStatement stmt, List<Object> parameters) throws SQLException
    {
        for (int i = 0; i < parameters.size(); i++)
        {
            stmt.setObject(i + 1, parameters.get(i));
        }
    }
}
