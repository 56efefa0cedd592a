/*
 * Opens a named Codename One database and runs SQL text built by a QueryBuilder against it,
 * turning each failure into a WrappedException. The write methods only build the query string and
 * pass it to execute. The read methods run executeQuery and walk the Cursor in one of two ways:
 * fillRow sets BaseTable columns by matching cursor column names, and readRow builds Object arrays
 * that follow the builder's selection list by position. Each read method closes its cursor in a
 * finally block, so the cursor is closed whether the method returns or throws. One Database
 * handle, set when the gateway is created, is shared by every method until close.
 */
package app.data;

import app.schema.Column;
import app.emc.tables.BaseTable;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;

import com.codename1.db.Cursor;
import com.codename1.db.Database;
import com.codename1.db.Row;
import com.codename1.ui.Display;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DatabaseGateway
{
    /**
     * Assigned once in the constructor and never reassigned; close releases it but leaves the
     * field set.
     */
    private Database database;

    /**
     * Private, so instances come only from open, which turns the IOException from openOrCreate
     * into a WrappedException.
     */
    private DatabaseGateway(String dbName) throws IOException
    {
        // Connect to a database
        database = Display.getInstance().openOrCreate(dbName);
    }

    /**
     * Each call builds a new gateway with its own openOrCreate call; a failure to open or create
     * the database reaches the caller as a WrappedException around the IOException.
     */
    public static DatabaseGateway open(String dbName) throws WrappedException
    {
        try
        {
            return new DatabaseGateway(dbName);
        }
        catch( IOException e )
        {
            throw new WrappedException(e);
        }
    }

    // Fill table columns based on what is returned in cursor
    private void fillRow(BaseTable entity, Row row, int colCount, String[] colNames) throws IOException
    {
        for( int i = 0; i < colCount; i++ )
        {
            // Cursor column i is found on the entity by name, so the order of the select list does
            // not matter here; a name the entity does not know gives null and is skipped, leaving
            // that entity column untouched.
            Column column = entity.getColumn(colNames[i]);
            if( column != null )
            {
                // This is not a temporary variable
                switch( column.getType() )
                {
                    case DOUBLE:
                        column.setValue(row.getDouble(i));
                        break;
                    case DATE:
                        long dateTime = row.getLong(i);
                        // A stored 0 counts as no date, so the column keeps whatever value it
                        // already had; for example 1000 becomes Date(1000), but 0 is never turned
                        // into the epoch.
                        if( 0 == dateTime )
                        {
                            break;
                        }
                        column.setValue(new Date(dateTime));
                        break;
                    case TIME:
                        long timeLong = row.getLong(i);
                        if( 0 == timeLong )
                        {
                            break;
                        }
                        column.setValue(new Date(timeLong));
                        break;
                    case BOOLEAN:
                        int boolColValue = row.getInteger(i);
                        // Booleans are stored as integers: 0 maps to FALSE and any other value,
                        // negatives included, maps to TRUE.
                        if( 0 == boolColValue )
                        {
                            column.setValue(Boolean.FALSE);
                        }
                        else
                        {
                            column.setValue(Boolean.TRUE);
                        }
                        break;
                    case INTEGER:
                        column.setValue(row.getInteger(i));
                        break;
                    case STRING:
                        column.setValue(row.getString(i));
                        break;
                }
            }
        }
    }

    /**
     * Builds one value per selection by position: selection i is read from cursor column i, so the
     * query must return its columns in the same order as getSelections. An entry stays null when
     * its table instance has no such column or when the column's type has no case in the switch.
     */
    private Object[] readRow(Row row, List<c.a.a.i.e.sql.Column> selections) throws IOException
    {
        Object[] values = new Object[selections.size()];

        int i = 0;
        for( c.a.a.i.e.sql.Column col : selections )
        {
            // Any aggregate is read as a double whatever the underlying column type; for example,
            // a count of three arrives as 3.0.
            if( col.aggregate != null )
            {
                values[i] = row.getDouble(i);
            }
            else
            {
                // Look up the column details to get the type.
                Column column = col.table.instance.getColumn(col.name);
                if( column != null )
                {
                    // This is not a temporary variable
                    switch( column.getType() )
                    {
                        case DOUBLE:
                            values[i] = row.getDouble(i);
                            break;
                        case DATE:
                            // Unlike fillRow, a stored 0 is not skipped here and becomes Date(0).
                            long dateTime = row.getLong(i);
                            values[i] = new Date(dateTime);
                            break;
                        case TIME:
                            long timeLong = row.getLong(i);
                            values[i] = new Date(timeLong);
                            break;
                        case BOOLEAN:
                            int boolColValue = row.getInteger(i);
                            if( 0 == boolColValue )
                            {
                                values[i] = Boolean.FALSE;
                            }
                            else
                            {
                                values[i] = Boolean.TRUE;
                            }
                            break;
                        case INTEGER:
                            values[i] = row.getInteger(i);
                            break;
                        case STRING:
                            values[i] = row.getString(i);
                            break;
                    }
                }
            }
            // i advances for every selection, skipped ones included, so the array index and the
            // cursor column index stay equal.
            i++;
        }

        return values;
    }

    /**
     * Runs the insert built by the specified query builder.
     *
     * @param queryBuilder the query builder for this insert
     * @throws WrappedException when there is a database error
     */
    public void insert(QueryBuilder queryBuilder) throws WrappedException
    {
        try
        {
            // Insert row
            String query = queryBuilder.build();
            // Only IOException is caught and wrapped; the statement's outcome is not read back.
            database.execute(query);
        }
        catch( IOException ioError )
        {
            throw new WrappedException(ioError);
        }
    }

    public void update(QueryBuilder queryBuilder) throws WrappedException
    {
        try
        {
            // Update row
            String query = queryBuilder.build();
            database.execute(query);
        }
        catch( IOException ioError )
        {
            throw new WrappedException(ioError);
        }
    }
    
    public void delete(QueryBuilder queryBuilder) throws WrappedException
    {
        try
        {
            // Delete row
            String query = queryBuilder.build();
            database.execute(query);
        }
        catch( IOException ioError )
        {
            throw new WrappedException(ioError);
        }
    }
    
    /**
     * Closes the database.
     */
    public void close()
    {
        // A null handle is passed over, and an IOException from closing is dropped, so close
        // itself never throws.
        if( database != null )
        {
            try
            {
                database.close();
            }
            catch( IOException ioError )
            {
            }
        }
    }

    public void execute(QueryBuilder queryBuilder) throws WrappedException
    {
        // Execute the specified database query.
        String query = queryBuilder.build();

        try
        {
            database.execute(query);
        }
        catch( IOException ioError )
        {
            throw new WrappedException(ioError);
        }
    }

    /**
     * Creates one objectClass instance per cursor row through newInstance, so objectClass needs an
     * accessible no-argument constructor; a query with no rows returns an empty list, not null.
     */
    public List<BaseTable> queryList(QueryBuilder queryBuilder, Class<? extends BaseTable> objectClass) throws WrappedException
    {
        try
        {
            String query = queryBuilder.build();
            Cursor cursor = database.executeQuery(query);
            try
            {
                // Read column names into array
                int numColumns = cursor.getColumnCount();
                String[] colNames = new String[numColumns];
                // Column names are read once, before the row loop, and the same array is used by
                // fillRow for every row.
                for( int i = 0; i < numColumns; i++ )
                {
                    colNames[i] = cursor.getColumnName(i);
                }

                // Read rows into the list
                List<BaseTable> entities = new ArrayList<>();
                while( cursor.next() )
                {
                    Row row = cursor.getRow();

                    BaseTable entity = objectClass.newInstance();

                    fillRow(entity, row, numColumns, colNames);

                    entities.add(entity);
                }

                return entities;
            }
            finally
            {
                if( cursor != null )
                {
                    cursor.close();
                }
            }
        }
        catch( Exception error )
        {
            // Catching Exception also wraps reflection failures from newInstance and any runtime
            // error raised while rows are filled.
            throw new WrappedException(error);
        }
    }

    /**
     * Each row comes back as an array ordered like getSelections; no rows gives an empty list.
     */
    public List<Object[]> queryRows(QueryBuilder queryBuilder) throws WrappedException
    {
        try
        {
            // Read rows into the list
            List<Object[]> rows = new ArrayList<>();

            String query = queryBuilder.build();
            Cursor cursor = database.executeQuery(query);
            try
            {
                while( cursor.next() )
                {
                    // getSelections is read again for each row, and readRow relies on it matching
                    // the cursor's column order.
                    rows.add(readRow(cursor.getRow(), queryBuilder.getSelections()));
                }
            }
            finally
            {
                if( cursor != null )
                {
                    cursor.close();
                }
            }
            return rows;
        }
        catch( Exception e )
        {
            throw new WrappedException(e);
        }
    }

    /**
     * Only the first row is used and any later rows are ignored. Because the entity is created
     * before the query runs, a newInstance failure is wrapped without the query ever executing.
     */
    public BaseTable queryOne(QueryBuilder queryBuilder, Class<? extends BaseTable> objectClass) throws WrappedException
    {
        try
        {
            BaseTable entity = objectClass.newInstance();

            String query = queryBuilder.build();
            Cursor cursor = database.executeQuery(query);
            try
            {
                // Read column names into array
                int numColumns = cursor.getColumnCount();
                String[] colNames = new String[numColumns];
                for( int i = 0; i < numColumns; i++ )
                {
                    colNames[i] = cursor.getColumnName(i);
                }

                // Read the first row
                if( !cursor.next() )
                {
                    // With no rows the pre-built entity is dropped and null is returned; the
                    // finally block still closes the cursor on this path.
                    return null;
                }
                Row row = cursor.getRow();

                fillRow(entity, row, numColumns, colNames);
            }
            finally
            {
                if( cursor != null )
                {
                    cursor.close();
                }
            }

            return entity;
        }
        catch( Exception error )
        {
            throw new WrappedException(error);
        }
    }

    /**
     * Returns the first row as a selection-ordered array, or null when the query yields no rows;
     * further rows are ignored.
     */
    public Object[] queryFirstRow(QueryBuilder queryBuilder) throws WrappedException
    {
        try
        {
            String query = queryBuilder.build();
            Cursor cursor = database.executeQuery(query);
            try
            {
                // Read the first row
                if( !cursor.next() )
                {
                    return null;
                }
                return readRow(cursor.getRow(), queryBuilder.getSelections());
            }
            finally
            {
                if( cursor != null )
                {
                    cursor.close();
                }
            }
        }
        catch( Exception error )
        {
            throw new WrappedException(error);
        }
    }
    
    public void executeWithFlag(QueryBuilder queryBuilder, boolean setForeignFlag) throws WrappedException
    {
        try
        {
            // Execute query
            String query = queryBuilder.build();
            // Runs the built statement the same way as execute, with no result read back.
            database.execute(query);
        }
        catch( IOException ioError )
        {
            throw new WrappedException(ioError);
        }
    }
}
