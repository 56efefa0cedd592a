package c.a.a.i.e.sql;

/**
 * Pairs a name with the alias it is referred to by.
 */
public class Alias {
    public String name;
    public String alias;

    public Alias(String name, String alias) {
        this.name = name;
        this.alias = alias;
    }
}
