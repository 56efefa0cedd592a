/*
 * Kinds of SQL statement: table creation, insert, update, delete and select.
 */
package c.a.a.i.e.sql;

public enum StatementType {
    CREATE_TABLE, INSERT, UPDATE, DELETE, SELECT
}
