/*
 * Takes a photo for a job, draws one horizontal line on it in the markup form and saves it. It
 * then checks that exactly one IMAGE attachment is stored and that the attachment's file holds the
 * drawn pixels.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;

import app.session.AppBootstrap;
import app.shared.core.ui.layout.ImageCanvas;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Attachments;
import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Display;

/** A photo just taken for a job, marked up (PhotoMarkupForm) and saved. */
public class PhotoMarkupFormTest {

    @Test
    public void lineDrawnOnANewPhotoIsSavedIntoItsFileAndThePhotoListed() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Photos");
        Cn1.tap("Take Photo");
        Cn1.pick(Cn1.image());
        Cn1.await("Photo");

        // the tool buttons, before the title bar's: move, line, text, undo, done, cancel
        List<Button> tools = Cn1.all(Button.class).subList(0, 6);
        // The second tool is the line tool.
        Cn1.touch(tools.get(1));
        ImageCanvas canvas = Cn1.all(ImageCanvas.class).get(0);
        // The stroke starts 40 pixels below the canvas top and runs from x+20 to x+220 at that
        // height, in two drag steps.
        int x = Cn1.get(canvas::getAbsoluteX), y = Cn1.get(canvas::getAbsoluteY) + 40;
        Display.getInstance().pointerPressed(new int[] {x + 20}, new int[] {y});
        Display.getInstance().pointerDragged(new int[] {x + 120}, new int[] {y});
        Display.getInstance().pointerDragged(new int[] {x + 220}, new int[] {y});
        Display.getInstance().pointerReleased(new int[] {x + 220}, new int[] {y});
        // Done pressed and released as Cn1.tap does: a touch sent just after the drag is not taken by the form here
        Cn1.onEdt(() -> {
            tools.get(4).pressed();
            tools.get(4).released();
        });

        Cn1.await("Back");
        assertEquals("Images", Cn1.title());
        List<Attachments> saved = AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, Attachments.class), Attachments.class);
        assertEquals(1, saved.size());
        assertEquals("IMAGE", saved.get(0).type.value);
        BufferedImage marked;
        try (InputStream in = FileSystemStorage.getInstance().openInputStream((String) saved.get(0).attachmentFilePath.value)) {
            marked = ImageIO.read(in);
        }
        // Pixel (120, 40) lies on the stroke and must be red once alpha is masked off, while (120,
        // 60) lies off it and must be blue. This assumes canvas and image pixels line up one to
        // one at these offsets.
        assertEquals(0xff0000, marked.getRGB(120, 40) & 0xffffff);
        assertEquals(0x0000ff, marked.getRGB(120, 60) & 0xffffff);
    }
}
