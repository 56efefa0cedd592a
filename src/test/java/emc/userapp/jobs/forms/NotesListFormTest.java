/*
 * Tests a job's notes list and its View Manual action. Notes are stored for two jobs, and only the
 * opened job's note may be listed. View Manual then downloads the asset's manual into the app home
 * folder and records its file name on the asset row. An asset with no manual gets a message
 * instead.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;
import java.io.InputStream;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;

/** A job's notes (NotesListForm, the job screen's "Notes") and its "View Manual". */
public class NotesListFormTest {

    private static void note(Jobs job, String text) throws Throwable {
        Notes n = new Notes();
        n.note.set(text);
        n.jobRecordId.set(job.recordId.value);
        AppBootstrap.getDatabase().save(n);
    }

    @Test
    public void theJobsNotesAreListedAndItsAssetsManualIsDownloaded() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Jobs other = PreventativeMenuTest.job("FL-002", "Replace mast chain", "Open");
        Jobs job = PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        note(job, "Left fork bent");
        note(other, "Chain worn");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Notes");

        Cn1.await("Left fork bent");
        assertNull(Cn1.find("Chain worn"));

        Cn1.tap("View Manual");
        Cn1.tap("Yes");
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, Assets.class);
        q.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, "FL-001");
        // The download runs in the background, so the asset row is polled every 100 ms for up to
        // 20 seconds until manualDownloaded is set; the test fails with a message if it times out.
        for (long end = System.currentTimeMillis() + 20000; AppBootstrap.getDatabase().queryFirst(q, Assets.class).manualDownloaded.value == null; ) {
            assertTrue("no manual downloaded", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        assertEquals("FL-001-manual.txt", AppBootstrap.getDatabase().queryFirst(q, Assets.class).manualDownloaded.value);
        FileSystemStorage fs = FileSystemStorage.getInstance();
        // The file is at app home, separator, app id, separator, file name, and its text must
        // begin with the manual's heading line.
        try (InputStream in = fs.openInputStream(fs.getAppHomePath() + fs.getFileSystemSeparator() + AppBootstrap.getAppId() + fs.getFileSystemSeparator() + "FL-001-manual.txt")) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").startsWith("FL-001 Forklift 1.5t - operator manual"));
        }

        // an asset with no manual
        Cn1.tap("Back");
        // The two Back taps return to the jobs list so the other job, FL-002, can be opened.
        Cn1.tap("Back");
        Cn1.tap("Replace mast chain");
        Cn1.tap("Notes");
        Cn1.tap("View Manual");
        Cn1.await("No manual attached for asset FL-002");
    }
}
