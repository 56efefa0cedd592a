/*
 * Tests the job photo gallery, with two helpers that other tests in the package share. storedPhoto
 * writes an image file under the Capture folder and saves an IMAGE attachment for a job;
 * thumbnails finds the gallery's labels by icon width. The test stores two photos for one job and
 * one for another, opens the gallery and deletes one photo.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Display;
import com.codename1.ui.Label;

/** A job's photo gallery (ImagesScreen, the Photos screen's "Select Photo"). */
public class ImagesScreenTest {

    /** A photo of the job as PhotoMarkupForm's Done leaves it: its file in Capture and its attachment row. */
    static Attachments storedPhoto(Jobs job, String name) throws Throwable {
        // The path is the base folder, then Capture, the separator and the given name, so the file
        // lands in Capture next to any photo the app takes.
        String path = DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + name;
        try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(path)) {
            out.write(Files.readAllBytes(Cn1.image()));
        }
        Attachments photo = new Attachments();
        photo.jobRecordId.set(job.recordId.value);
        photo.attachmentFilePath.set(path);
        photo.type.set("IMAGE");
        AppBootstrap.getDatabase().save(photo);
        return photo;
    }

    /** The thumbnails shown: labels with an image half the display wide. */
    static List<Label> thumbnails() throws Exception {
        List<Label> found = new ArrayList<>();
        for (Label l : Cn1.all(Label.class)) {
            // Only labels whose icon is exactly half the display width count, using integer
            // division, so a 1081-pixel display expects 540; other icons are ignored.
            if (l.getIcon() != null && l.getIcon().getWidth() == Display.getInstance().getDisplayWidth() / 2) {
                found.add(l);
            }
        }
        return found;
    }

    @Test
    public void theJobsPhotosAreListedAndOneIsDeleted() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Jobs job = PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        storedPhoto(job, "1.png");
        storedPhoto(job, "2.png");
        storedPhoto(PreventativeMenuTest.job("FL-002", "Replace mast chain", "Open"), "3.png");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Photos");

        Cn1.tap("Select Photo");
        Cn1.await("Back");
        assertEquals("Images", Cn1.title());
        // The count is two, not three, because the photo stored for FL-002's job must not appear
        // under this job.
        assertEquals(2, thumbnails().size());

        Cn1.touch(thumbnails().get(0));
        Cn1.tap("Delete");
        Cn1.await("Back");
        assertEquals(1, thumbnails().size());
        // The thumbnails drop to one, but all three attachment rows remain in the database, so
        // Delete here does not remove the stored row.
        assertEquals(2, AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, Attachments.class), Attachments.class).size());
    }
}
