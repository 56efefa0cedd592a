package c.a.a.i.e.sql;

/**
 * Sort key for a column of the table under an alias; direction defaults to ascending.
 */
public class OrderBy
{
    public String tableAlias;
    public String column;
    public SortOrder direction = SortOrder.ASC;

    public OrderBy(String tableAlias, String column) {
        this.tableAlias = tableAlias;
        this.column = column;
    }

    public OrderBy(String tableAlias, String column, SortOrder direction) {
        this.tableAlias = tableAlias;
        this.column = column;
        this.direction = direction;
    }
}
