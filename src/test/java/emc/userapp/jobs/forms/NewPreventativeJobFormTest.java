package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;

import app.dialogs.HintTextField;
import app.dialogs.SelectionField;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Jobs;
import java.util.List;
import org.junit.Test;

/** A preventative job created from the jobs list's "New" (NewPreventativeJobForm), against the stand-in's DEMO data. */
public class NewPreventativeJobFormTest {

    @Test
    public void jobIsCreatedForTheAssetAndOpensAndNoDescriptionIsRefused() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Cn1.tap("Preventative");
        Cn1.tap("New");
        // The first selection field is the asset. Its text is set on the EDT as "asset no:
        // description".
        SelectionField asset = Cn1.all(SelectionField.class).get(0);
        Cn1.onEdt(() -> asset.setText("FL-001: Forklift 1.5t"));
        // the priority picker, its popup closed on "Finding"; the DEMO parameters show the asset's team for it
        Cn1.touch(Cn1.all(HintTextField.class).get(0));
        Cn1.tap("Done");
        Cn1.await("Team");
        Cn1.tap("OK");
        // OK with no description is refused with a prompt titled Job description.
        assertEquals("Job description", Cn1.ok());

        Cn1.type("", "Replace mast chain");
        Cn1.tap("OK");

        Cn1.await("Notes");
        assertEquals("Replace mast chain", Cn1.title());
        List<Jobs> jobs = AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, Jobs.class), Jobs.class);
        assertEquals(1, jobs.size());
        // The asset number is the part of the text before the colon. The team T-NORTH comes from
        // the DEMO parameters for FL-001.
        assertEquals("FL-001", jobs.get(0).assetNo.value);
        assertEquals("Open", jobs.get(0).jobStatus.value);
        assertEquals("Finding", jobs.get(0).jobPriority.value);
        assertEquals("T-NORTH", jobs.get(0).teamId.value);
    }
}
