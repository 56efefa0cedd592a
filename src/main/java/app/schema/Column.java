/*
 * Holds one named, typed column value: the type and name are fixed when the column is built, while
 * the value starts as the given default and can later be read or replaced through the public
 * field, getValue/get or setValue/set.
 */
package app.schema;

public class Column {

    private final ColumnType type;
    private final String name;
    public Object value;

    public Column(ColumnType type, String name, Object defaultValue) {

        this(type, name, defaultValue, null);
    }

    public String getName() {

        return this.name;
    }

    public ColumnType getType() {

        return this.type;
    }

    /**
     * The cast is unchecked, so the caller chooses T, and a mismatch fails with ClassCastException
     * where the caller assigns the result, not here.
     */
    @SuppressWarnings("unchecked")
    public <T> T getValue() {

        return (T) this.value;
    }

    // Other names the callers use for getValue/setValue.
    public <T> T get() { return getValue(); }
    public void set(Object value) { setValue(value); }

    public void setValue(Object value) {

        this.value = value;
    }

    public Column(ColumnType type, String name, Object defaultValue, String dbName) {

        this(type, name, defaultValue, dbName, true);
    }

    public Column(ColumnType type, String name, Object defaultValue, String dbName, boolean autoConvert) {

        this.type = type;
        this.name = name;

        this.value = defaultValue;
    }

}
