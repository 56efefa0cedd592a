/*
 * Lists the column types, each with the SQL type name returned by getSqlType; BOOLEAN, DATE and
 * TIME all map to INTEGER.
 */
package app.schema;

public enum ColumnType {

    BOOLEAN(0, "INTEGER"),
    INTEGER(1, "INTEGER"),
    DOUBLE(2, "REAL"),
    STRING(3, "TEXT"),
    DATE(4, "INTEGER"),
    TIME(5, "INTEGER");

    private final String sqlType;

    ColumnType(int code, String sqlType) {

        this.sqlType = sqlType;
    }

    public String getSqlType() {

        return this.sqlType;
    }

}
