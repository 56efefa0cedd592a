/*
 * Describes a three-column table registered under "AssetTeamsEntity". createColumns builds each
 * string Column, addColumns appends them to a caller's list in a fixed order, and createRecord
 * hands back a RecordPersister bound to this table.
 */
package emc.userapp.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class AssetTeams extends EmcTable {

    public Column teamId;
    public Column description;
    public Column assetNumber;

    public AssetTeams() {
        super("AssetTeamsEntity");
    }

    @Override
    protected void addColumns(List<Column> cols) {
        // These fields stay null until createColumns runs, so calling this first would add three
        // nulls to the list.
        cols.add(teamId);
        cols.add(description);
        cols.add(assetNumber);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        teamId = new Column(ColumnType.STRING, "teamId", null);
        description = new Column(ColumnType.STRING, "description", null);
        assetNumber = new Column(ColumnType.STRING, "assetNumber", null);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> cols) {
        return cols;
    }

}
