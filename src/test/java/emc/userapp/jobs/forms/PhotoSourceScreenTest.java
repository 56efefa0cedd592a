/*
 * Checks that taking a job photo writes exactly one file to the Capture folder and opens the
 * markup canvas. No attachment row may be written until markup is done.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.shared.core.ui.layout.ImageCanvas;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Attachments;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Image;

/** A job's photo taken from its Photos screen (PhotoSourceScreen), the camera giving a file. */
public class PhotoSourceScreenTest {

    @Test
    public void photoTakenIsStoredForMarkupAndNotSavedUntilThen() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Photos");

        Cn1.tap("Take Photo");
        Cn1.pick(Cn1.image());

        Cn1.await("Photo");
        assertEquals(1, Cn1.all(ImageCanvas.class).size());
        // Exactly one file must be in Capture, so the folder has to be empty before the photo is
        // taken.
        String[] taken = FileSystemStorage.getInstance().listFiles(DataUtils.getBaseFolder() + "Capture");
        assertEquals(1, taken.length);
        // The captured file is read back from Capture, and its height must be 500.
        Image img = Image.createImage(DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + taken[0]);
        assertEquals(500, img.getHeight());
        // No Attachments row may exist yet; the row is written only when markup finishes.
        assertTrue(AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, Attachments.class), Attachments.class).isEmpty());
    }
}
