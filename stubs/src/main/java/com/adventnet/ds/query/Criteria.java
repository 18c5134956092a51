/*
 * Stands in for the server framework's query criteria (own code, not the framework's): one or
 * more column conditions joined with AND. A condition compares a column with a value (EQUAL or
 * NOT_EQUAL); a null value tests IS NULL / IS NOT NULL and a DerivedColumn value tests
 * IN / NOT IN the rows of its sub-query.
 */
package com.adventnet.ds.query;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.function.Function;

public class Criteria
{
    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;

    private record Condition(Column column, Object value, int comparator)
    {
    }

    private final List<Condition> conditions;

    public Criteria(Column column, Object value, int comparator)
    {
        if (comparator != EQUAL && comparator != NOT_EQUAL)
        {
            throw new IllegalArgumentException("Unsupported comparator: " + comparator);
        }
        conditions = List.of(new Condition(column, value, comparator));
    }

    private Criteria(List<Condition> conditions)
    {
        this.conditions = conditions;
    }

    public Criteria and(Criteria other)
    {
        List<Condition> both = new ArrayList<>(conditions);
        both.addAll(other.conditions);
        return new Criteria(List.copyOf(both));
    }

    /** The names of the columns the conditions test. */
    public List<String> getColumnNames()
    {
        List<String> names = new ArrayList<>();
        for (Condition condition : conditions)
        {
            names.add(condition.column().getColumnName());
        }
        return names;
    }

    /** The same conditions on the columns of the same names in another table. */
    public Criteria forTable(String tableName)
    {
        List<Condition> moved = new ArrayList<>();
        for (Condition condition : conditions)
        {
            moved.add(new Condition(new Column(tableName, condition.column().getColumnName()), condition.value(), condition.comparator()));
        }
        return new Criteria(List.copyOf(moved));
    }

    /**
     * The conditions as SQL. With a parameter list, values are written as ? placeholders and added
     * to the list; with null, they are written as SQL literals.
     */
    public String toSQL(List<Object> parameters)
    {
        StringJoiner sql = new StringJoiner(" AND ", "(", ")");
        for (Condition condition : conditions)
        {
            String column = condition.column().toSQL();
            boolean equal = condition.comparator() == EQUAL;
            Object value = condition.value();
            if (value == null)
            {
                sql.add(column + (equal ? " IS NULL" : " IS NOT NULL"));
            }
            else if (value instanceof DerivedColumn)
            {
                String subQuery = ((DerivedColumn) value).getSubQuery().toSQL(parameters);
                sql.add(column + (equal ? " IN (" : " NOT IN (") + subQuery + ")");
            }
            else if (parameters != null)
            {
                parameters.add(value);
                sql.add(column + (equal ? " = ?" : " <> ?"));
            }
            else
            {
                sql.add(column + (equal ? " = " : " <> ") + literal(value));
            }
        }
        return sql.toString();
    }

    /**
     * Evaluates the conditions on one row, given the value of each column by name. As in SQL, a
     * null column value never equals nor differs from a value. Sub-query conditions cannot be
     * evaluated here.
     */
    public boolean matches(Function<String, Object> columnValues)
    {
        for (Condition condition : conditions)
        {
            Object actual = columnValues.apply(condition.column().getColumnName());
            Object expected = condition.value();
            boolean equal = condition.comparator() == EQUAL;
            if (expected instanceof DerivedColumn)
            {
                throw new UnsupportedOperationException("A sub-query condition cannot be evaluated in memory");
            }
            boolean holds;
            if (expected == null)
            {
                holds = (actual == null) == equal;
            }
            else if (actual == null)
            {
                holds = false;
            }
            else
            {
                // Numbers of different types (Long from the database, Integer from code) compare
                // by their text.
                boolean same = Objects.equals(actual, expected) || actual.toString().equals(expected.toString());
                holds = same == equal;
            }
            if (!holds)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Whole numbers and booleans as they are; anything else as a quoted string with single quotes
     * doubled (and, when it holds a backslash, as an E'' string with backslashes doubled, so that
     * it reads the same whatever standard_conforming_strings is set to).
     */
    private static String literal(Object value)
    {
        if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte
                || value instanceof BigInteger || value instanceof BigDecimal || value instanceof Boolean)
        {
            return value.toString();
        }
        String text = value.toString();
        if (text.indexOf('\0') >= 0)
        {
            throw new IllegalArgumentException("A value holds a NUL character");
        }
        String quoted = text.replace("'", "''");
        if (text.indexOf('\\') >= 0)
        {
            return "E'" + quoted.replace("\\", "\\\\") + "'";
        }
        return "'" + quoted + "'";
    }

    @Override
    public String toString()
    {
        return toSQL(null);
    }
}
