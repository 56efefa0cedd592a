/*
 * Connective held in a Predicate's logical field, either AND or OR.
 */
package c.a.a.i.e.sql;

public enum LogicalOperator
{
    AND, OR
}
