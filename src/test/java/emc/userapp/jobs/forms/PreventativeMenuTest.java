/*
 * Tests the list of open preventative jobs and provides the job helper that other tests use to
 * store a job directly. Three jobs are stored, one of them Completed. The list must show only the
 * open ones, ordered by asset, each as asset number then description.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import emc.userapp.Cn1;
import emc.userapp.tables.Jobs;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;

import com.codename1.components.MultiButton;

/** The open preventative jobs listed from Home's "Preventative" tile (PreventativeMenu). */
public class PreventativeMenuTest {

    /** A job as NewPreventativeJobForm's OK stores it, with the status given. */
    public static Jobs job(String asset, String description, String status) throws Throwable {
        Jobs job = new Jobs();
        job.jobType.set("Preventative");
        job.jobStatus.set(status);
        job.assetNo.set(asset);
        job.jobDescription.set(description);
        // The job date is the current time, and every job made here gets priority Finding.
        job.jobDate.set(new Date());
        job.jobPriority.set("Finding");
        AppBootstrap.getDatabase().save(job);
        return job;
    }

    @Test
    public void openJobsAreListedByAssetAndOneOpensItsScreen() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        job("FL-002", "Replace mast chain", "Open");
        job("FL-001", "Check forks", "Open");
        job("FL-001", "Grease chains", "Completed");

        Cn1.tap("Preventative");
        Cn1.await("New");
        List<String> listed = new ArrayList<>();
        for (MultiButton j : Cn1.all(MultiButton.class)) {
            // Each listed button is read as its second and third text lines, the asset number and
            // the description, joined by a space.
            listed.add(j.getTextLine2() + " " + j.getTextLine3());
        }
        // FL-001 comes first even though it was stored second, so the list is sorted by asset
        // rather than kept in insert order.
        assertEquals(List.of("FL-001 Check forks", "FL-002 Replace mast chain"), listed);
        assertNull(Cn1.find("Grease chains"));

        Cn1.tap("Replace mast chain");
        Cn1.await("Notes");
        assertEquals("Replace mast chain", Cn1.title());
    }
}
