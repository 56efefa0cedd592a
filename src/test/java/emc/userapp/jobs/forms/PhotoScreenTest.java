/*
 * Opens a stored job photo from the gallery and checks that the photo viewer shows it at full
 * size, then that Back returns to the gallery.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;

import com.codename1.components.ImageViewer;
import com.codename1.ui.Image;

import emc.userapp.Cn1;
import emc.userapp.tables.Jobs;
import org.junit.Test;

/** One of a job's photos viewed from its gallery (PhotoScreen). */
public class PhotoScreenTest {

    @Test
    public void photoChosenInTheGalleryIsShownFullSize() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Jobs job = PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        ImagesScreenTest.storedPhoto(job, "1.png");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Photos");
        Cn1.tap("Select Photo");
        Cn1.await("Back");

        Cn1.touch(ImagesScreenTest.thumbnails().get(0));
        Cn1.tap("View");

        Cn1.await("Back");
        assertEquals("Photo", Cn1.title());
        Image shown = Cn1.get(() -> Cn1.all(ImageViewer.class).get(0).getImage());
        // The viewer's image is 400 by 300, not the half-display width used for thumbnails.
        assertEquals(400, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // Back from the viewer must return to the gallery, titled Images.
        Cn1.tap("Back");
        Cn1.await("Back");
        assertEquals("Images", Cn1.title());
    }
}
