package app.store;

import com.codename1.util.StringUtil;

import app.schema.Column;
import app.emc.tables.BaseTable;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.Alias;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.LogicalOperator;
import c.a.a.i.e.sql.OrderBy;
import c.a.a.i.e.sql.Predicate;
import c.a.a.i.e.sql.SortOrder;
import c.a.a.i.e.sql.StatementType;
import c.a.a.i.e.sql.TableRef;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A Class that is used to build a SQL query.  It can build DDL, DML or DQL Statements.
 */
public class QueryBuilder {

    private Map<String, TableRef> aliases;
    private List<Predicate> conditions;
    private List<Alias> groupColumns;
    private List<OrderBy> orderColumns;
    private List<c.a.a.i.e.sql.Column> selections;
    private StatementType type;
    private Class<? extends BaseTable> entityClass;
    private BaseTable entity;
    
    private QueryBuilder() {
        aliases = new HashMap<String, TableRef>();
        conditions = new ArrayList<Predicate>();
        selections = new ArrayList<c.a.a.i.e.sql.Column>();
        groupColumns = new ArrayList<Alias>();
        orderColumns = new ArrayList<OrderBy>();
    }

    /**
     * Constructs a statement.
     * 
     * @param type The type of statement
     * @param entityClass The class of the entity.
     */
    public QueryBuilder(StatementType type, Class<? extends BaseTable> entityClass) {
        this();
        
        this.type = type;
        this.entityClass = entityClass;
        
        // Creating the entity eagerly here lets createTableSql, insertSql and updateSql read its
        // columns. If newInstance fails, the entity stays null and later builds throw a
        // NullPointerException.
        getEntity();
        getTableRef(entityClass);        
    }

    /**
     * Constructs a statement
     * 
     * @param type The type of this statement
     * @param entityClass The class of the entity.
     * @param entity The object upon which a CRUD operation is to be performed.
     */
    public QueryBuilder(StatementType type, Class<? extends BaseTable> entityClass, BaseTable entity) {
        this();
        
        this.type = type;
        this.entityClass = entityClass;
        // The supplied entity supplies the column values for INSERT and UPDATE and the recordId
        // used by UPDATE and DELETE. No default instance is created here.
        this.entity = entity;
        getTableRef(entityClass);
    }
    
    /**
     * @return String The SQL statement
     */
    private String createTableSql() {
        BaseTable table = getEntity();

        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(table.getTableName());
        sb.append("(");

        for (int i = 0; i < table.getColumns().size(); i++) {
            Column col = table.getColumns().get(i);
            sb.append(col.getName());
            sb.append(" ");
            sb.append(col.getType().getSqlType());
            // Separators go only between items, so three columns produce "a INTEGER, b TEXT, c
            // REAL".
            if ((i + 1) < table.getColumns().size()) {
                sb.append(", ");
            }
        }
        
        // getUniqueColumns holds the columns that form the table's composite UNIQUE constraint. With
        // an empty list, no constraint clause is emitted.
        if (!table.getUniqueColumns().isEmpty()) {
            sb.append(", UNIQUE(");
            for (int i = 0; i < table.getUniqueColumns().size(); i++) {
                sb.append(table.getUniqueColumns().get(i).getName());
                if ((i + 1) < table.getUniqueColumns().size()) {
                    sb.append(", ");
                }                
            }
            sb.append(")");
        }

        sb.append(");");

        return sb.toString();
    }
    
    private String deleteSql() {
        StringBuilder sb = new StringBuilder();
        String comparisonText = "";
                        
        sb.append("DELETE ");
        sb.append(" FROM ");
        sb.append(entity.getTableName());
        
        // When recordId holds a value, the delete targets that single row and any added conditions
        // are ignored. Only with no record id do the conditions form the WHERE clause.
        if (getEntity().recordId.value != null) {
            
            //We have an id still set..so perform a delete by record id.
            sb.append(" WHERE recordID = ");
            sb.append(getEntity().recordId.value);
            
        } else {
            
            if (!conditions.isEmpty()) {
                sb.append(" WHERE ");

                for (int i = 0; i < conditions.size(); i++) {

                    Predicate condition = conditions.get(i);
                    comparisonText = "";

                    // The logical operator of the first predicate is never written. It only joins
                    // a predicate to the one before it. Every add method uses AND.
                    if (i != 0) {
                        //This will be a logical operator
                        switch(condition.logical) {
                            case AND:
                                sb.append(" AND ");
                                break;
                            case OR:
                                sb.append(" OR ");
                                break;
                        }                    
                    }
                    
                    sb.append(condition.column);

                    switch(condition.comparison) {
                        case EQUALS:

                            // SQL needs "IS NULL" rather than "= NULL" to match nulls.
                            if (condition.value == null) {
                                comparisonText = " IS ";
                            } else {
                                comparisonText = " = ";
                            }
                            break;
                        case NOT:
                            if (condition.value == null) {
                                comparisonText = " IS NOT ";
                            } else {
                                comparisonText = " <> ";
                            }
                            break;
                    }

                    sb.append(comparisonText);

                    // In a DELETE, a join predicate compares with the other column, named without
                    // an alias since the statement has none.
                    if (condition.joinAlias != null && condition.joinColumn != null) {
                        sb.append(condition.joinColumn);
                    } else {
                        sb.append(literal(condition.value));
                    }
                }
            }
        }
        
        sb.append(";");
        
        return sb.toString();
    }
        
    /**
     * A TableRef is an alias used to refer to the table.
     * 
     * @param entityClass The class of the DataTable to be accessed.
     * 
     * @return TableRef the TableRef of the table or null if an error occurs.
     */
    private TableRef getTableRef(Class<? extends BaseTable> entityClass) {
        // Aliases are keyed by the entity class name, so each table gets one alias per statement
        // however many conditions, selections or sort columns mention it.
        TableRef aliasRef = aliases.get(entityClass.getName());
        if (aliasRef == null) {
            // Aliases are numbered by insertion count, so the first table is "t1", the second
            // "t2", and so on. The constructors register the main entity first, so it is always
            // "t1".
            String name = "t" + (aliases.size() + 1);
            
            try {
                aliasRef =  new TableRef(entityClass , name);                    
            } catch (WrappedException ex) {
                
                //TODO: Handle any WrappedException
                
            }
            
            // The entry is stored even when the TableRef constructor threw, so a later lookup
            // returns null rather than trying again.
            aliases.put(entityClass.getName(), aliasRef);
        }        
        
        return aliasRef;
    }
    
    /**
     * @return The DataTable from which selections are performed.
     */
    private BaseTable getEntity() {
        if (entity == null) {
            try {
                entity = entityClass.newInstance();
            } catch (Exception ex) {
            }
        }

        return entity;
    }
    
    /**
     * @return String The SQL statement
     */
    private String insertSql() {
        BaseTable table = getEntity();

        StringBuilder sb = new StringBuilder();
        sb.append("INSERT INTO ");
        // The field entity is read directly here. getEntity() on the line above has already filled
        // it, so it is non-null unless instantiation failed.
        sb.append(entity.getTableName());
        sb.append("(");

        for (int i = 0; i < table.getColumns().size(); i++) {
            Column col = table.getColumns().get(i);

            sb.append(col.getName());
            sb.append(" ");
            if ((i + 1) < table.getColumns().size()) {
                sb.append(", ");
            }
        }

        sb.append(") VALUES (");
        

        // Values are emitted in the same getColumns() order as the names above, so the two lists
        // stay aligned position by position.
        for (int i = 0; i < table.getColumns().size(); i++) {
            Column col = table.getColumns().get(i);

            sb.append(columnLiteral(col));
            sb.append(" ");

            if ((i + 1) < table.getColumns().size()) {
                sb.append(", ");
            }
        }

        sb.append(");");

        return sb.toString();
    }
  
    /**
     * @return String the Select SQL statement
     */
    private String selectSql() {
        StringBuilder sb = new StringBuilder();
        String comparisonText = "";

        sb.append("SELECT ");

        if (selections.isEmpty()) {
            
            //Use * syntax if no selection is specified.
            sb.append(aliases.get(getEntity().getClass().getName()).alias);
            sb.append(".*");            
        } else {

            for (int i = 0; i < selections.size(); i++) {

                c.a.a.i.e.sql.Column col = selections.get(i);
                
                if (col.aggregate != null) {
                    switch (col.aggregate) {
                        case SUM:
                            sb.append("SUM(");
                            break;
                        case COUNT:
                            sb.append("COUNT(");
                            break;
                        case MAX:
                            sb.append("MAX(");
                            break;
                        case MIN:
                            sb.append("MIN(");
                            break;
                    }
                }
                
                //The column is prefixed with the alias of its table
                sb.append(col.table.alias);
                sb.append(".");
                sb.append(col.name);

                if (col.aggregate != null) {
                    sb.append(")");
                }

                if ((i + 1) < selections.size()) {
                    sb.append(", ");
                }
            }
        }

        sb.append(" FROM ");

        // The FROM list is built from the HashMap's values, so tables are listed in hash order,
        // not in the order they were first referenced. With two or more tables and no join
        // condition, the result is a cross join.
        List<TableRef> aliasList = new ArrayList<TableRef>(aliases.values());
        for (int i = 0; i < aliases.size(); i++) {
            TableRef tableRef = aliasList.get(i);

            sb.append(tableRef.instance.getTableName());
            sb.append(" ");
            sb.append(tableRef.alias);
            
            if ((i + 1) < aliases.size()) {
                sb.append(", ");
            }                
        }

        if (!conditions.isEmpty()) {
            sb.append(" WHERE ");

            for (int i = 0; i < conditions.size(); i++) {

                Predicate condition = conditions.get(i);
                comparisonText = "";

                if (i != 0) {
                    //This will be a logical operator
                    switch(condition.logical) {
                        case AND:
                            sb.append(" AND ");
                            break;
                        case OR:
                            sb.append(" OR ");
                            break;
                    }                    
                }

                // For NOT with a non-null value, the negation is written before the column, giving
                // "NOT t1.col = v". With a null value, " IS NOT " is used after the column
                // instead.
                switch(condition.comparison) {
                    case EQUALS:
                        break;
                    case NOT:
                        if (condition.value != null) {
                            sb.append(" NOT ");
                        }
                        break;
                }

                sb.append(condition.tableAlias);
                sb.append(".");                
                sb.append(condition.column);

                switch(condition.comparison) {
                    case EQUALS:

                        if (condition.value == null && condition.joinColumn == null) {
                            comparisonText = " IS ";
                        } else {
                            comparisonText = " = ";
                        }
                        break;
                    // A null value gives "IS NOT NULL". Otherwise "=" is written here, because the
                    // NOT prefix was already added before the column.
                    case NOT:
                        if (condition.value == null) {
                            comparisonText = " IS NOT ";
                        } else {
                            comparisonText = " = ";
                        }
                        break;
                }

                sb.append(comparisonText);

                // A join predicate carries the other table's alias in joinAlias and its column in
                // joinColumn, so "t1.a = t2.b" is written instead of a literal. A plain condition
                // leaves both null and falls through to literal().
                if (condition.joinAlias != null && condition.joinColumn != null) {
                    sb.append(condition.joinAlias);
                    sb.append(".");                
                    sb.append(condition.joinColumn);
                } else {
                    sb.append(literal(condition.value));
                }
            }
        }

        if (!groupColumns.isEmpty()) {
            sb.append(" GROUP BY ");

            for (int i = 0; i < groupColumns.size(); i++) {
                Alias groupCol = groupColumns.get(i);

                sb.append(groupCol.tableAlias);
                sb.append(".");                
                sb.append(groupCol.column);

                if ((i + 1) < groupColumns.size()) {
                    sb.append(", ");
                }
            }
        }
        
        if (!orderColumns.isEmpty()) {
            sb.append(" ORDER BY ");

            for (int i = 0; i < orderColumns.size(); i++) {
                OrderBy orderCol = orderColumns.get(i);

                sb.append(orderCol.tableAlias);
                sb.append(".");                
                sb.append(orderCol.column);

                switch (orderCol.direction) {
                    case ASC:
                        sb.append(" ASC");
                        break;
                    case DESC:
                        sb.append(" DESC");
                        break;
                }
                
                if ((i + 1) < orderColumns.size()) {
                    sb.append(", ");
                }
            }
        }        
        
        return sb.toString();
    }
   
    /**
     * @return String The Update SQL statement
     */
    private String updateSql() {
        BaseTable table = getEntity();

        StringBuilder sb = new StringBuilder();
        sb.append("Update ");
        sb.append(entity.getTableName());
        sb.append(" Set ");

        for (int i = 0; i < table.getColumns().size(); i++) {
            Column col = table.getColumns().get(i);

            sb.append(col.getName());
            sb.append(" = ");
            sb.append(columnLiteral(col));
            
            if ((i + 1) < table.getColumns().size()) {
                sb.append(", ");
            }
        }

        // The update always targets the entity's recordId. A null id produces "recordID = null",
        // which matches no row.
        sb.append(" WHERE recordID = ").append(getEntity().recordId.value).append(";");

        return sb.toString();
    }       

    /**
     * Adds a condition for a column of the active DataTable
     * 
     * @param entityClass The class of the DataTable.
     * @param columnName The name of the column
     * @param operator The comparison Operator
     * @param value The value used in the comparison
     */
    public void addCondition(Class<? extends BaseTable> entityClass, String columnName, ComparisonOperator operator, Object value) {
        TableRef aliasRef = getTableRef(entityClass);

        // Conditions added here always combine with AND. The alias, not the table name, qualifies
        // the column.
        conditions.add(new Predicate(LogicalOperator.AND, aliasRef.alias, columnName, operator, value));        
    }

    /**
     * Adds a column to be selected from the active DataTable.
     * 
     * @param entityClass The class of the DataTable.
     * @param column The name of the column.
     */
    public void addSelection(Class<? extends BaseTable> entityClass, String column) {
        TableRef aliasRef = getTableRef(entityClass);
        
        selections.add(new c.a.a.i.e.sql.Column(aliasRef, column));
    }

    /**
     * Add a column to group the selections with.  Used if aggregate functions are used 
     * in the selection.
     * 
     * @param entityClass The class of the DataTable.
     * @param column The name of the column.
     */
    public void addGroupBy(Class<? extends BaseTable> entityClass, String column) {
        TableRef aliasRef = getTableRef(entityClass);
        
        groupColumns.add(new Alias(aliasRef.alias, column));        
    }
      
    /**
     * Add a condition between two tables.
     * 
     * @param entityClass Class of the DataTable to join.
     * @param fromColumn Name of the column to join the tables on. 
     * @param toEntityClass Class of the DataTable to join.
     * @param toColumn Name of the column to join the tables on.
     */
    public void addJoinCondition(Class<? extends BaseTable> entityClass, String fromColumn, 
                                 Class<? extends BaseTable> toEntityClass, String toColumn) {
        TableRef aliasRef = getTableRef(entityClass);
        TableRef toAliasRef = getTableRef(toEntityClass);
        
        // Stored as a Predicate whose joinAlias and joinColumn hold the target alias and column. selectSql
        // renders this as an equality between the two columns.
        conditions.add(new Predicate(LogicalOperator.AND, aliasRef.alias, fromColumn, ComparisonOperator.EQUALS, toAliasRef.alias, toColumn));                
    }
           
    /**
     * Add a sort column.
     *
     * @param entityClass the class of the DataTable
     * @param column The name of the column to be used as sort column.
     */
    public void addOrderBy(Class<? extends BaseTable> entityClass, String column) {
        TableRef aliasRef = getTableRef(entityClass);

        orderColumns.add(new OrderBy(aliasRef.alias, column));
    }
    
    /**
     * Add a sort column.
     *
     * @param entityClass The class of the DataTable
     * @param column The name of the column to be used as sort column.
     * @param sortOrder The sort order.  Ascending or Descending.
     */
    public void addOrderByDirection(Class<? extends BaseTable> entityClass, String column, SortOrder sortOrder) {
        TableRef aliasRef = getTableRef(entityClass);

        orderColumns.add(new OrderBy(aliasRef.alias, column, sortOrder));
    }    
    
    /**
     * @param col The Column 
     * 
     * @return String to be used as a value in SQL; strings will be enclosed in ' '
     */
    public String columnLiteral(Column col) {
        // This reads the field value for the null check, but the switch below reads getValue().
        // Both are expected to agree.
        if (col.value == null) {
            return "NULL";
        }

        switch (col.getType()) {
            case INTEGER:
                return col.getValue().toString();
            case STRING:

                String s = col.getValue().toString();

                // Quotes inside the value are doubled so they stay part of the literal, as in
                // literal().
                s = StringUtil.replaceAll(s, "'", "''");

                return "'" + s  + "'";
            case DATE:

                if (col.getValue() != null) {
                    // Dates and times are stored as epoch milliseconds, for example 1000 ms after
                    // the epoch is written as "1000".
                    return String.valueOf(((Date) col.getValue()).getTime());
                }

                break;
            case TIME:

                if (col.getValue() != null) {
                    return String.valueOf(((Date) col.getValue()).getTime());
                }

                break;
            case BOOLEAN:
            {
                // Booleans map to 1 and 0 because the SQL target has no boolean literal.
                return (Boolean) col.getValue() ? "1" : "0";
            }
            case DOUBLE:
                return col.getValue().toString();
        }

        // Reached for a DATE or TIME whose getValue() is null, or an unlisted type, so the caller
        // receives null.
        return null;
    }   
    
    /**
     * @param value The value to be converted to a literal
     * 
     * @return String The string to be used in SQL statement
     */
    public String literal(Object value) {
        
        if (value == null) {
            return "NULL";
        }

        if (value instanceof Boolean) {
            return (Boolean) value ? "1" : "0";
        } else if (value instanceof Number) {
            return value.toString();
        } else if (value instanceof String) {
            // Quotes inside the value are doubled so they stay part of the literal
            return "'" + StringUtil.replaceAll(value.toString(), "'", "''") + "'";
        } else if (value instanceof Date) {
            return String.valueOf(((Date) value).getTime());
        }

        // Types other than Boolean, Number, String and Date yield null, which appends the text
        // "null".
        return null;
    }

    /**
     * @return the selections
     */
    public List<c.a.a.i.e.sql.Column> getSelections() {
        // This returns the live list, so changes by callers affect the next build.
        return selections;
    }     
    
    /**
     * @return String The SQL statement.
     */
    public String build() {
        switch (type) {
            case CREATE_TABLE:
                return createTableSql();
            case INSERT:
                return insertSql();
            case UPDATE:
                return updateSql();
            case DELETE:
                return deleteSql();
            case SELECT:
                return selectSql();
        }
        
        // Reached only for a statement type without a builder method.
        return null;
    }    
}
