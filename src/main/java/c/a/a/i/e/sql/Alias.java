package c.a.a.i.e.sql;

/**
 * Pairs a table alias with a column of that table.
 */
public class Alias {
    public String tableAlias;
    public String column;

    public Alias(String tableAlias, String column) {
        this.tableAlias = tableAlias;
        this.column = column;
    }
}
