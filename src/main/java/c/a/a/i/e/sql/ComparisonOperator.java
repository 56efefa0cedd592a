/*
 * Comparison that a Predicate applies between its column and a value or joined column.
 */
package c.a.a.i.e.sql;

public enum ComparisonOperator
{
    EQUALS, LIKE, NOT
}
