package c.a.a.i.e.sql;

/**
 * One filter condition. Either value is set, or lower and upper are set for a range.
 */
public class Predicate
{
    public LogicalOperator logical;
    public String column;
    public String expression;
    public ComparisonOperator comparison;

    public Object value;

    public String lower;
    public String upper;

    /**
     * Leaves every field null for callers that fill them in directly.
     */
    public Predicate()
    {
    }

    public Predicate(LogicalOperator logical, String column, String expression, ComparisonOperator comparison, Object value)
    {
        this.logical = logical;
        this.column = column;
        this.expression = expression;
        this.comparison = comparison;
        this.value = value;
    }

    /**
     * Range form: value stays null; lower and upper hold the bounds.
     */
    public Predicate(LogicalOperator logical, String column, String expression, ComparisonOperator comparison, String lower, String upper)
    {
        this.logical = logical;
        this.column = column;
        this.expression = expression;
        this.comparison = comparison;
        this.lower = lower;
        this.upper = upper;
    }
}
