/*
 * Aggregate functions that a Column can hold in its aggregate field.
 */
package c.a.a.i.e.sql;

public enum AggregateType {
    SUM, MIN, MAX, COUNT
}
