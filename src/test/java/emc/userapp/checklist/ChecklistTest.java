/*
 * Drives the asset checklist screens end to end as one driver user. Before login, a server-side
 * upload record marks the truck's daily check as done for today, so only the forklift is left
 * needing one. The methods run in name order (a_ to h_) on one running app, and each picks up the
 * forms and rows the one before left behind. Reordering, renaming or running one on its own breaks
 * later steps. After screen actions, most steps check the local checklist tables through Cn1.rows.
 */
package emc.userapp.checklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.emc.tables.AppParametersTable;
import app.session.AppBootstrap;
import app.store.DataUtils;
import emc.userapp.Cn1;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.checklist2.ChecklistService;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListOutcomes;
import emc.userapp.data.tables.checklist.CompletedCheckLists;
import java.time.LocalDate;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.codename1.io.FileSystemStorage;

/**
 * The asset checklists (Home tile "Checklist") as anna.driver of DEMO fills them in, against the server
 * stand-in. The tests run in name order on one logged-in app: each goes on from what the one before left.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChecklistTest {

    @BeforeClass
    public static void login() throws Throwable {
        // The server record has to be in place before login, because what login downloads depends
        // on it.
        Cn1.startApp("DEMO");
        // the truck's daily check went up earlier today, so only the forklift FL-001 still needs its daily check
        Cn1.server().store().add("uploadCheckList", "DEMO", new JSONObject().put("checks", new JSONArray().put(new JSONObject()
                .put("asset", "TRK-01").put("checkListId", "CL-TRUCK-DAILY").put("checkDate", LocalDate.now().toString()))));
        Cn1.login("anna.driver@demo.test", "anna-pass");
    }

    @Test
    public void a_checklistHomeGeneratesTheRequiredChecklist() throws Throwable {
        Cn1.tap("Checklist");
        Cn1.await("We have generated the required checklists for you.");
        Cn1.ok();
        Cn1.await("FL-001");
        // FL-001's daily check gives two rows, one per check, in order: F-FORKS first, then the
        // mast chains check seen later in d_. Neither row is marked done yet.
        List<AssetCheckList> checks = Cn1.rows(AssetCheckList.class, "assetNo", "FL-001");
        assertEquals(2, checks.size());
        assertEquals("CL-FORK-DAILY", checks.get(0).checkListId.value);
        assertEquals("F-FORKS", checks.get(0).checkId.value);
        assertEquals(false, checks.get(1).masterDone.value);
    }

    @Test
    public void b_newChecklistIsAddedForAnAssetOnlyWhenNoneIsOpen() throws Throwable {
        Cn1.tap("New Checklist");
        // The search field is found by an empty label.
        Cn1.type("", "FL-001");
        Cn1.choose("FL-001: Forklift 1.5t");
        Cn1.tap("Forklift daily check");
        Cn1.tap("Yes");
        // The forklift's daily check is still open from a_, so adding it again is refused. The
        // monthly inspection that follows is accepted.
        Cn1.await("The selected checklist already exists. Please complete it before adding a new one.");
        Cn1.ok();
        Cn1.tap("Forklift monthly inspection");
        Cn1.tap("Yes");
        Cn1.await("New Checklist Added.");
        Cn1.ok();
        assertEquals("Checklist", Cn1.title());
        List<AssetCheckList> checks = Cn1.rows(AssetCheckList.class, "checkListId", "CL-FORK-MONTHLY");
        assertEquals(1, checks.size());
        // The new monthly checklist holds one check row, M-HOSES, whose section (Hydraulics) is
        // the one e_ reports as unanswered.
        assertEquals("M-HOSES", checks.get(0).checkId.value);
    }

    @Test
    public void c_anAssetsOpenChecklistsAreListedAndOpenOnTheirSections() throws Throwable {
        Cn1.tap("FL-001");
        Cn1.await("Forklift monthly inspection");
        Cn1.tap("Forklift daily check");
        Cn1.await("Mast and forks");
        // Seeing "Done" shows that the checklist opened on its section list, not on a check.
        Cn1.await("Done");
    }

    @Test
    public void d_checksAreAnsweredWithOutcomeRemarksAndPhoto() throws Throwable {
        Cn1.tap("Mast and forks");
        Cn1.await("Forks free of cracks");
        // A Finding outcome needs remarks. Pressing Next before typing any brings up the warning
        // and keeps the same check on screen.
        Cn1.choose("Finding - report");
        Cn1.tap("Next");
        Cn1.await("The selected outcome is of a Finding type. Please enter a remarks.");
        Cn1.ok();
        Cn1.type("Remarks", "Hairline crack at the heel");
        Cn1.tap("Photo");
        // Cn1.image() supplies the picture that the photo picker returns.
        Cn1.pick(Cn1.image());
        Cn1.tap("Next");
        Cn1.await("Mast chains");
        Cn1.choose("In order");
        Cn1.tap("Next");
        Cn1.await("Done");

        List<AssetCheckList> checks = Cn1.rows(AssetCheckList.class, "checkListId", "CL-FORK-DAILY");
        assertEquals("FIND", checks.get(0).outcome.value);
        assertEquals("Hairline crack at the heel", checks.get(0).remarks.value);
        // The photo path is stored on the answered check row and must point to a file that exists
        // in FileSystemStorage.
        assertTrue(FileSystemStorage.getInstance().exists((String) checks.get(0).photoPath.value));
        assertEquals("OK", checks.get(1).outcome.value);
        // the first check's photo is not carried to the next
        assertNull(checks.get(1).photoPath.value);
        for (AssetCheckList check : checks) {
            // Answering every check sets both the detail flag and the section (line) flag on each
            // row. masterDone stays false until Done in e_.
            assertEquals(true, check.detailDone.value);
            assertEquals(true, check.lineDone.value);
        }
    }

    @Test
    public void e_doneCompletesAChecklistOnlyOnceEveryCheckIsAnswered() throws Throwable {
        Cn1.tap("Back");
        Cn1.tap("FL-001");
        Cn1.tap("Forklift monthly inspection");
        Cn1.tap("Done");
        // Done on the monthly inspection is refused and names the first unanswered check with its
        // section. Only the fully answered daily check completes.
        Cn1.await("Check Hoses and fittings in section Hydraulics has not been done yet.");
        Cn1.ok();
        Cn1.tap("Back");
        Cn1.tap("FL-001");
        Cn1.tap("Forklift daily check");
        Cn1.tap("Done");
        // Completing the checklist goes back to the checklist home, where the "New Checklist"
        // button shows.
        Cn1.await("New Checklist");

        List<CompletedCheckLists> completed = Cn1.rows(CompletedCheckLists.class, "checkListId", "CL-FORK-DAILY");
        assertEquals(1, completed.size());
        assertEquals("FL-001", completed.get(0).assetNo.value);
        // checkedDate is compared with DataUtils' formatted form of today, so it is stored as
        // formatted text, not as a Date.
        assertEquals(DataUtils.formatDate(new Date()), completed.get(0).checkedDate.value);
        for (AssetCheckList check : Cn1.rows(AssetCheckList.class, "checkListId", "CL-FORK-DAILY")) {
            assertEquals(true, check.masterDone.value);
        }
    }

    @Test
    public void f_theReadingPhotoIsTakenWhenTheParameterAsksForIt() throws Throwable {
        // the company's parameter "Force Photo at Start of Checklist" on, as the parameter download stores it
        AppParametersTable force = AppBootstrap.getParameter("Force Photo at Start of Checklist");
        // The parameter row is saved straight to the database, so the checklist code reads it the
        // same way it would read a downloaded value.
        force.booleanValue.setValue(true);
        AppBootstrap.getDatabase().save(force);
        Cn1.tap("New Checklist");
        Cn1.type("", "TRK-01");
        Cn1.choose("TRK-01: Delivery truck 01");
        Cn1.tap("Truck pre-trip check");
        Cn1.tap("Yes");
        Cn1.await("New Checklist Added.");
        Cn1.ok();
        Cn1.tap("TRK-01");
        Cn1.tap("Truck pre-trip check");
        Cn1.tap("Done");
        // With the parameter on, Done first asks for a reading photo, before it checks that any
        // answers exist.
        Cn1.await("Please take a photo of the assets reading.");
        Cn1.ok();
        Cn1.tap("Photo");
        Cn1.await("Checklist Photo");
        Cn1.tap("Photo");
        Cn1.pick(Cn1.image());
        // After the photo, Back returns to the sections, and Done now gets past the photo step to
        // the check that every check is answered.
        Cn1.tap("Back");
        Cn1.tap("Done");
        // past the photo, Done asks for the checks
        Cn1.await("Check Tyres and wheel nuts in section Outside has not been done yet.");
        Cn1.ok();

        List<AssetCheckListPhoto> photos = Cn1.rows(AssetCheckListPhoto.class, "assetNo", "TRK-01");
        assertEquals(1, photos.size());
        // The reading photo shares groupId with the truck's check rows, which ties it to this
        // checklist instance.
        assertEquals(Cn1.rows(AssetCheckList.class, "assetNo", "TRK-01").get(0).groupId.value, photos.get(0).groupId.value);
        assertTrue(FileSystemStorage.getInstance().exists((String) photos.get(0).photoPath.value));
    }

    @Test
    public void g_aCheckWithNoOutcomesSendsBackToTheSections() throws Throwable {
        // the truck's lights and brakes came down with no outcomes
        for (String check : new String[] {"T-LIGHTS", "T-BRAKES"}) {
            // Each check's outcomes are found through its detail recordId. Deleting them copies a
            // download that sent the check with no outcomes.
            Object detail = Cn1.rows(CheckListDetails.class, "checkId", check).get(0).recordId.value;
            for (CheckListOutcomes outcome : Cn1.rows(CheckListOutcomes.class, "detailRecordID", detail)) {
                AppBootstrap.getDatabase().delete(outcome);
            }
        }
        Cn1.tap("Outside");
        Cn1.await("Tyres and wheel nuts");
        Cn1.choose("In order");
        Cn1.tap("Next");
        // Cn1.ok() returns the dialog's title. Here a check with no outcomes ends the section with
        // a "Check List" dialog instead of opening it.
        assertEquals("Check List", Cn1.ok());
        Cn1.await("Cab");
        // The outcome-less lights check is left off the sections screen, while the Cab section
        // still shows.
        assertNull(Cn1.find("Lights and indicators"));
        Cn1.tap("Cab");
        // Cab holds only T-BRAKES, which has no outcomes either, so opening it shows the same
        // dialog and goes back to the sections.
        assertEquals("Check List", Cn1.ok());
        Cn1.await("Outside");
        assertEquals("Checklists", Cn1.title());
    }

    @Test
    public void h_checksAnsweredForOneAssetStayAnsweredWhileAnotherHasThemOpen() throws Throwable {
        // the forklift FL-002 has its daily check open too
        CheckListMaster daily = Cn1.rows(CheckListMaster.class, "checkListId", "CL-FORK-DAILY").get(0);
        // Runs on the EDT because the test thread cannot run UI work. FL-002 gets its own open
        // daily checklist, using the same master.
        Cn1.onEdt(() -> ChecklistService.createChecklist("FL-002", daily, false, false));
        Cn1.tap("Back");
        Cn1.tap("New Checklist");
        Cn1.type("", "FL-001");
        Cn1.choose("FL-001: Forklift 1.5t");
        Cn1.tap("Forklift daily check");
        Cn1.tap("Yes");
        Cn1.await("New Checklist Added.");
        Cn1.ok();
        Cn1.tap("FL-001");
        Cn1.tap("Forklift daily check");
        Cn1.tap("Mast and forks");
        Cn1.await("Forks free of cracks");
        Cn1.choose("In order");
        Cn1.tap("Next");
        Cn1.await("Mast chains");
        // After answering the first check and going back, reopening the section skips the answered
        // one even though FL-002 has the same checks open.
        Cn1.tap("Back");
        Cn1.tap("Mast and forks");
        Cn1.await("Mast chains");
        assertNull(Cn1.find("Forks free of cracks"));
    }
}
