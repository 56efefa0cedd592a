package c.a.a.i.e.sql;

/**
 * Sort key for a column under an alias; direction defaults to ascending.
 */
public class OrderBy
{
    public String column;
    public String alias;
    public SortOrder direction = SortOrder.ASC;

    public OrderBy(String column, String alias) {
        this.column = column;
        this.alias = alias;
    }

    public OrderBy(String column, String alias, SortOrder direction) {
        this.column = column;
        this.alias = alias;
        this.direction = direction;
    }
}
