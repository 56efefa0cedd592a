/*
 * Column of an aliased TableRef; the constructor leaves aggregate null.
 */
package c.a.a.i.e.sql;

public class Column {
    public TableRef table;
    public String name;
    public AggregateType aggregate;

    public Column(TableRef table, String name) {
        this.table = table;
        this.name = name;
    }
}
