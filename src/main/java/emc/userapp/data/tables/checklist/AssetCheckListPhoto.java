/*
 * Defines the AssetCheckListPhoto table, four string columns that tie a photo path to a group, an
 * asset number and a check list id. createColumns builds the Column objects into the public
 * fields, addColumns lists them in a fixed order, and finalizeColumns returns that list unchanged.
 */
package emc.userapp.data.tables.checklist;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class AssetCheckListPhoto
extends EmcTable
{

    public Column groupId;
    public Column assetNo;
    public Column checkListId;
    public Column photoPath;

    public AssetCheckListPhoto()
    {
        super( "AssetCheckListPhoto" );
    }

    @Override
    protected void addColumns( final List<Column> columns )
    {
        // This reads the fields as they are now, and they stay null until createColumns runs, so
        // createColumns must be called first.
        columns.add( this.groupId );
        columns.add( this.assetNo );
        columns.add( this.checkListId );
        columns.add( this.photoPath );
    }

    @Override
    public RecordPersister createRecord()
    {
        return new RecordPersister( this );
    }

    @Override
    public void createColumns()
    {
        this.groupId = new Column( ColumnType.STRING, "groupId", null );
        this.assetNo = new Column( ColumnType.STRING, "assetNo", null );
        this.checkListId = new Column( ColumnType.STRING, "checkListId", null );
        this.photoPath = new Column( ColumnType.STRING, "photoPath", null );
    }

    @Override
    protected List<Column> finalizeColumns( final List<Column> columns )
    {
        return columns;
    }

}
