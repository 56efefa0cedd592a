/*
 * Runs checked insert, update and delete of a single record through the app's database gateway.
 * Each public method first calls its can* check, then prepare for insert and update, then a
 * private execute* step. That step stamps the audit columns, builds a QueryBuilder for the bound
 * table's class and sends it, rethrowing any gateway failure as QueryException. Inserts also draw
 * a record id from the generator table first. The check and prepare hooks here accept every record
 * and return it unchanged.
 */
package app.schema;

import app.config.AppSettings;
import app.data.DatabaseGateway;
import app.emc.tables.BaseTable;
import app.emc.tables.GeneratorTable;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.StatementType;

import java.util.Date;

public class RecordPersister {

    /**
     * Each query targets the class of this table, while the record passed to each method supplies
     * the row values.
     */
    private BaseTable table;

    public RecordPersister(BaseTable table) {

        this.table = table;
    }

    private BaseTable executeDelete(BaseTable tbl) throws QueryException, WrappedException {

        QueryBuilder query = new QueryBuilder(StatementType.DELETE, this.table.getClass(), tbl);
        DatabaseGateway gateway = AppBootstrap.getDatabase().getGateway();

        try {

            gateway.delete(query);

            return tbl;

        } catch (Exception e) {

            // Any exception from the gateway, checked or unchecked, is wrapped in a
            // QueryException.
            throw new QueryException(e);
        }
    }

    private BaseTable executeInsert(BaseTable tbl) throws QueryException, WrappedException {

        // The id and creation stamps must be set before the INSERT query is built, so that they
        // are part of the row that gets written.
        assignRecordId(tbl);

        stampCreated(tbl);

        QueryBuilder query = new QueryBuilder(StatementType.INSERT, this.table.getClass(), tbl);
        DatabaseGateway gateway = AppBootstrap.getDatabase().getGateway();

        try {

            gateway.insert(query);

            return tbl;

        } catch (Exception e) {

            throw new QueryException(e);
        }
    }

    private BaseTable executeUpdate(BaseTable record) throws QueryException, WrappedException {

        stampUpdated(record);

        QueryBuilder query = new QueryBuilder(StatementType.UPDATE, this.table.getClass(), record);
        DatabaseGateway gateway = AppBootstrap.getDatabase().getGateway();

        try {

            gateway.update(query);

            return record;

        } catch (Exception e) {

            throw new QueryException(e);
        }
    }

    // Takes the next record id from the generator table, starting at 1 when there is none
    private void assignRecordId(BaseTable tbl) throws QueryException {

        QueryBuilder q = new QueryBuilder(StatementType.SELECT, GeneratorTable.class);

        GeneratorTable generator = null;

        try {

            // A WrappedException from this lookup is ignored, which leaves generator null, so the
            // record gets id 1.
            generator = AppBootstrap.getDatabase().queryOne(q, GeneratorTable.class);

        } catch (WrappedException e) {
        }

        if (generator == null) {

            tbl.recordId.value = Integer.valueOf(1);

        } else {

            // For example, a stored 41 becomes 42, the generator row is saved with 42, and the
            // record then gets 42. The generator value must already be a non-null Integer.
            generator.generatedRecordId.value = Integer.valueOf(((Integer) generator.generatedRecordId.value).intValue() + 1);

            AppBootstrap.getDatabase().save(generator);

            tbl.recordId.value = generator.generatedRecordId.value;
        }
    }

    /**
     * Sets the creator to the employee number, uses the same timestamp for the date and time
     * columns, and sets version to 1.
     */
    private void stampCreated(BaseTable tbl) {

        Date now = new Date();

        tbl.createdBy.value = AppSettings.getEmployeeNumber();
        tbl.createdDate.value = now;
        tbl.createdTime.value = now;
        tbl.version.value = Integer.valueOf(1);
    }

    private void stampUpdated(BaseTable tbl) {

        Date now = new Date();

        tbl.modifiedBy.value = AppSettings.getEmployeeNumber();
        tbl.modifiedDate.value = now;
        tbl.modifiedTime.value = now;
        // Each update increments the version, so 1 after insert becomes 2. The version must
        // already hold an Integer, or this line throws.
        tbl.version.value = Integer.valueOf(((Integer) tbl.version.value).intValue() + 1);
    }

    public BaseTable delete(BaseTable tbl) throws QueryException, WrappedException {

        if (canDelete(tbl)) {

            executeDelete(tbl);

            return tbl;

        } else {

            throw new QueryException("Delete Validation Failed");
        }
    }

    public BaseTable insert(BaseTable tbl) throws QueryException, WrappedException {

        // The order is canInsert, then prepare, then executeInsert, so a failed check throws
        // before any id is drawn from the generator.
        if (canInsert(tbl)) {

            prepare(tbl);

            executeInsert(tbl);

            return tbl;

        } else {

            throw new QueryException("Insert Validation Failed");
        }
    }

    public boolean canInsert(BaseTable tbl) {

        return isValid(tbl);
    }

    public BaseTable update(BaseTable tbl) throws QueryException, WrappedException {

        if (canUpdate(tbl)) {

            prepare(tbl);

            executeUpdate(tbl);

            return tbl;

        } else {

            throw new QueryException("Update Validation Failed");
        }
    }

    public boolean canUpdate(BaseTable tbl) {

        // Update requires both isBaseValid and isValid, while insert checks isValid alone.
        return isBaseValid(tbl) && isValid(tbl);
    }

    private boolean isBaseValid(BaseTable tbl) {

        return true;

    }

    public boolean canDelete(BaseTable tbl) {

        return true;
    }

    public BaseTable prepare(BaseTable tbl) throws QueryException {

        return tbl;
    }

    public boolean isValid(BaseTable tbl) {

        return true;
    }

}
