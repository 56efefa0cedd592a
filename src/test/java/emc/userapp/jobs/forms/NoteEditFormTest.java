/*
 * Tests adding, editing and deleting a job's note, with one login shared by both tests. The helper
 * stores a fresh job, rebuilds Home and walks through the jobs list to that job's notes. The notes
 * helper reads back the job's Notes rows by its record id, so each test sees only its own job's
 * notes.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;
import java.util.List;
import org.junit.BeforeClass;
import org.junit.Test;

/** A job's note added, edited and deleted (NoteEditForm, from the notes list). */
public class NoteEditFormTest {

    @BeforeClass
    public static void login() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
    }

    /** Home, then the job's notes list through the jobs list and the job screen. */
    private static Jobs notesOfNewJob(String description) throws Throwable {
        Jobs job = PreventativeMenuTest.job("FL-001", description, "Open");
        // Home is recreated on the UI thread, so each test starts from the same screen whatever
        // the previous test left open.
        Cn1.onEdt(HomeScreen::new);
        Cn1.tap("Preventative");
        Cn1.tap(description);
        Cn1.tap("Notes");
        Cn1.await("Add Note");
        return job;
    }

    private static List<Notes> notes(Jobs job) throws Throwable {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Notes.class);
        // Rows are matched on jobRecordId, so notes made by the other test for its own job are not
        // counted.
        q.addCondition(Notes.class, "jobRecordId", ComparisonOperator.EQUALS, job.recordId.value);
        return AppBootstrap.getDatabase().queryList(q, Notes.class);
    }

    @Test
    public void noteIsAddedEditedAndDeletedAndAnEmptyOneRefused() throws Throwable {
        Jobs job = notesOfNewJob("Check forks");
        Cn1.tap("Add Note");
        Cn1.tap("Save");
        // An empty note is refused with a Note prompt before any text is typed.
        assertEquals("Note", Cn1.ok());
        Cn1.type("Note", "Left fork bent");
        Cn1.tap("Save");
        Cn1.await("Add Note");
        assertEquals("Left fork bent", notes(job).get(0).note.value);

        Cn1.tap("Left fork bent");
        Cn1.type("Left fork bent", "Left fork bent, replaced");
        Cn1.tap("Save");
        Cn1.await("Left fork bent, replaced");
        // Editing keeps a single row, updating it in place rather than adding a second one.
        assertEquals(1, notes(job).size());
        assertEquals("Left fork bent, replaced", notes(job).get(0).note.value);

        Cn1.tap("Left fork bent, replaced");
        Cn1.tap("Delete");
        Cn1.await("Add Note");
        assertNull(Cn1.find("Left fork bent, replaced"));
        assertEquals(0, notes(job).size());
    }

    @Test
    public void deletingANewUnsavedNoteGoesBackToTheList() throws Throwable {
        Jobs job = notesOfNewJob("Grease chains");
        Cn1.tap("Add Note");
        Cn1.await("Save");

        // Deleting a note that was never saved returns to the notes list, shown by View Manual,
        // with no row written.
        Cn1.tap("Delete");

        Cn1.await("View Manual");
        assertEquals(0, notes(job).size());
    }
}
