/*
 * Logs in as a DEMO mechanic and opens an open preventative job from the Preventative list. It
 * taps Done, then checks the screen (back on the list, the job gone) and the job's stored status,
 * looked up by its recordId.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Jobs;
import org.junit.Test;

/** A preventative job's screen (PreventativeScreen), reached from the jobs list. */
public class PreventativeScreenTest {

    @Test
    public void doneMarksTheJobCompletedAndItLeavesTheList() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        // The job row must exist before the list is opened, since the list is read when
        // "Preventative" is tapped; its recordId is what the final query selects by.
        Jobs job = PreventativeMenuTest.job("FL-002", "Replace mast chain", "Open");
        Cn1.tap("Preventative");
        Cn1.tap("Replace mast chain");

        Cn1.tap("Done");

        assertEquals("Job Saved", Cn1.ok());
        // Waiting for "New" makes the title and the missing-row check run on the screen shown
        // after Done, not on the job screen still closing.
        Cn1.await("New");
        assertEquals("Preventative", Cn1.title());
        assertNull(Cn1.find("Replace mast chain"));
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Jobs.class);
        q.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
        assertEquals("Completed", AppBootstrap.getDatabase().queryFirst(q, Jobs.class).jobStatus.value);
    }
}
