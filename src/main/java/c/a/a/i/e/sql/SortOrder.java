/*
 * Sort direction for OrderBy, which uses ASC unless told otherwise.
 */
package c.a.a.i.e.sql;

public enum SortOrder
{
    ASC, DESC
}
