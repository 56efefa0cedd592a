/*
 * Uses MechanicSync directly as the app's DataStore on a real local database, making the same
 * calls the job and note screens make. The setup registers it with AppBootstrap, opens it and
 * creates the generator, properties, job and note tables. It also sets the employee number that
 * save stamps onto rows. The tests cover saving with generated record ids and audit fields,
 * selecting rows, row arrays and single values, deleting, and how a failed query is reported.
 */
package emc.userapp.checklist2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.config.AppSettings;
import app.emc.tables.GeneratorTable;
import app.emc.tables.PropertiesTable;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;
import java.util.Arrays;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The app's local database through MechanicSync (its DataStore), called as the job and note screens call it.
 */
public class MechanicSyncTest {

    /**
     * One store for the whole class, opened once in openStore.
     */
    private static MechanicSync db;

    @BeforeClass
    public static void openStore() throws Throwable {
        Cn1.init();
        db = new MechanicSync();
        // Registered before opening, so anything that reaches the store through AppBootstrap finds
        // this instance.
        AppBootstrap.setDatabase(db);
        db.openDatabase();
        db.createTables(Arrays.asList(GeneratorTable.class, PropertiesTable.class, Jobs.class, Notes.class));
        // The generator row is created only if none exists. A database left from an earlier run
        // keeps its counter, and the tests read the last id rather than assuming a start value.
        if (generator() == null) {
            db.saveEntity(new GeneratorTable());
        }
        AppSettings.loadStore();
        // as LoginScreen.onLoginSuccess stores the user's employee number
        AppSettings.setEmployeeNumber("E100");
    }

    private static GeneratorTable generator() throws Throwable {
        return db.queryFirst(new QueryBuilder(StatementType.SELECT, GeneratorTable.class), GeneratorTable.class);
    }

    /**
     * Queries the job by recordID, checks that exactly one row matches, then returns that row as a
     * fresh object to compare with the saved one.
     */
    private static Jobs reload(Jobs job) throws Throwable {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Jobs.class);
        q.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
        List<Jobs> rows = db.selectList(q, Jobs.class);
        assertEquals(1, rows.size());
        return db.selectOne(q, Jobs.class);
    }

    @Test
    public void saveInsertsWithTheNextRecordIdAndCreatedStampsThenUpdatesWithModifiedStamps() throws Throwable {
        // Record ids come from the generator row. If the last id was 41, the insert gets 42 and
        // the generator then stores 42.
        int last = generator().generatedRecordId.<Integer>get();
        Jobs job = new Jobs();
        // nanoTime makes the job number unique across runs that share a database.
        job.jobNumber.set("J-" + System.nanoTime());
        db.save(job);
        assertEquals(last + 1, (int) job.recordId.<Integer>get());
        assertEquals(last + 1, (int) generator().generatedRecordId.<Integer>get());

        Jobs stored = reload(job);
        assertEquals(job.jobNumber.value, stored.jobNumber.value);
        assertEquals("E100", stored.createdBy.value);
        assertNotNull(job.createdDate.value);
        assertEquals(job.createdDate.value, stored.createdDate.value);
        assertEquals(job.createdTime.value, stored.createdTime.value);
        // The first save sets version 1 and created stamps, and leaves modifiedBy null.
        assertEquals(1, (int) stored.version.<Integer>get());
        assertNull(stored.modifiedBy.value);

        stored.jobStatus.set("Done");
        // Saving a row that already has a recordId updates it. Version goes from 1 to 2, modified
        // stamps are set and created stamps are kept.
        db.save(stored);
        Jobs updated = reload(job);
        assertEquals("Done", updated.jobStatus.value);
        assertEquals(2, (int) updated.version.<Integer>get());
        assertEquals("E100", updated.modifiedBy.value);
        assertNotNull(updated.modifiedDate.value);
        assertEquals(stored.modifiedTime.value, updated.modifiedTime.value);
        assertEquals(job.createdDate.value, updated.createdDate.value);
    }

    @Test
    public void notesOfAJobAreListedReadAsRowsAndValuesAndDeleted() throws Throwable {
        Jobs job = new Jobs();
        db.save(job);
        Notes first = new Notes();
        Notes second = new Notes();
        for (Notes n : Arrays.asList(first, second)) {
            n.note.set(n == first ? "first" : "second");
            // Each note points at its job by the job's generated recordId.
            n.jobRecordId.set(job.recordId.value);
            db.save(n);
        }

        // NotesListForm's query
        QueryBuilder list = new QueryBuilder(StatementType.SELECT, Notes.class);
        // The recordId is cast to Integer so the condition value has the column's type.
        list.addCondition(Notes.class, "jobRecordId", ComparisonOperator.EQUALS, (Integer) job.recordId.value);
        list.addOrderBy(Notes.class, "recordID");
        List<Notes> notes = db.selectList(list, Notes.class);
        assertEquals(2, notes.size());
        assertEquals("first", notes.get(0).note.value);
        assertEquals(second.recordId.value, notes.get(1).recordId.value);

        QueryBuilder texts = new QueryBuilder(StatementType.SELECT, Notes.class);
        texts.addSelection(Notes.class, "note");
        texts.addCondition(Notes.class, "jobRecordId", ComparisonOperator.EQUALS, (Integer) job.recordId.value);
        texts.addOrderBy(Notes.class, "recordID");
        // queryRows returns one Object[] per row, holding only the selected columns in query
        // order.
        List<Object[]> rows = db.queryRows(texts);
        assertEquals(2, rows.size());
        assertArrayEquals(new Object[] {"second"}, rows.get(1));
        // selectValues returns only the first matching row's selected values, so it gives "first".
        assertArrayEquals(new Object[] {"first"}, db.selectValues(texts, Notes.class));

        db.delete(first);
        // Once the first note is deleted, selectOne returns the other one.
        assertEquals(second.recordId.value, db.selectOne(list, Notes.class).recordId.value);
        db.delete(second);
        // what the screens get when nothing matches
        assertNull(db.selectOne(list, Notes.class));
        assertNull(db.selectValues(texts, Notes.class));
        assertEquals(0, db.queryRows(texts).size());
    }

    @Test
    public void aFailedQueryIsAWrappedException() {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Notes.class);
        // A condition on a column that does not exist makes the SQL fail. The test requires that
        // failure to come out as WrappedException.
        q.addCondition(Notes.class, "noSuchColumn", ComparisonOperator.EQUALS, 1);
        try {
            db.selectList(q, Notes.class);
            fail("no such column");
        } catch (WrappedException expected) {
        }
    }
}
