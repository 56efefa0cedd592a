/*
 * Defines the "EMCGeneratorTable" table, which adds one integer column, generatedRecordID, after
 * the base columns. It is the only column in these tables built with 1 as its third constructor
 * argument.
 */
package app.emc.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import java.util.List;

public class GeneratorTable extends BaseTable {
    public Column generatedRecordId;

    public GeneratorTable() {
        super("EMCGeneratorTable");
    }

    @Override
    protected void addColumns(List<Column> list) {
        list.add(generatedRecordId);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        generatedRecordId = new Column(ColumnType.INTEGER, "generatedRecordID", 1);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
