package c.a.a.i.e.sql;

/**
 * One filter condition. Either value is set, or joinAlias and joinColumn are set for a join.
 */
public class Predicate
{
    public LogicalOperator logical;
    public String tableAlias;
    public String column;
    public ComparisonOperator comparison;

    public Object value;

    public String joinAlias;
    public String joinColumn;

    /**
     * Leaves every field null for callers that fill them in directly.
     */
    public Predicate()
    {
    }

    public Predicate(LogicalOperator logical, String tableAlias, String column, ComparisonOperator comparison, Object value)
    {
        this.logical = logical;
        this.tableAlias = tableAlias;
        this.column = column;
        this.comparison = comparison;
        this.value = value;
    }

    /**
     * Join form: value stays null; joinAlias and joinColumn name the other table's alias and
     * column.
     */
    public Predicate(LogicalOperator logical, String tableAlias, String column, ComparisonOperator comparison, String joinAlias, String joinColumn)
    {
        this.logical = logical;
        this.tableAlias = tableAlias;
        this.column = column;
        this.comparison = comparison;
        this.joinAlias = joinAlias;
        this.joinColumn = joinColumn;
    }
}
