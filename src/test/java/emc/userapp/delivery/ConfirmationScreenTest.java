/*
 * Drives the visit confirmation. The first test does the stop's deliveries and returns, is refused
 * completion while unsigned, draws a stroke on the signature pad, and then checks the stored line
 * and signature image. The second opens the screen directly on an unsaved visit. Tests run in name
 * order, so the signed visit comes first.
 */
package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.base.core.dialogs.widgets.SignaturePad;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripLines;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Component;

/**
 * Completing the visit at VER's first stop (route R300, Harbour Tyres) once its deliveries and
 * returns are done: the customer signs on the pad and the signer's name is typed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ConfirmationScreenTest {

    @Test
    public void signedVisitIsCompleted() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Deliveries");
        Cn1.tap("Start Scanning");
        Cn1.scan("PAL-01");
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        Cn1.tap("ACID-5L");
        Cn1.type("", "4");
        Cn1.tap("OK");
        Cn1.tap("Back");
        Cn1.tap("Returns");
        Cn1.tap("Start Scanning");
        Cn1.scan("SN070555");
        Cn1.await("1/1");
        Cn1.tap("Back");

        Cn1.tap("Complete Visit");
        Cn1.await("Signature Name");
        // the pallet is not collected: the driver goes on without it; nobody has signed yet
        Cn1.tap("Complete Visit");
        Cn1.tap("Yes");
        Cn1.await("Please have the customer sign the confirmation.");
        assertEquals("Signature", Cn1.ok());

        Cn1.tap("Signature");
        // The pad is expected as the first component of the form's content pane.
        Component pad = Cn1.get(() -> Cn1.form().getContentPane().getComponentAt(0));
        assertTrue(pad instanceof SignaturePad);
        // Presses 20 pixels in from the pad's corner, drags down to (+60, +30) from there and back
        // up to (+120, 0), then releases; the pointer events go to the form on the EDT.
        Cn1.onEdt(() -> {
            int x = pad.getAbsoluteX() + 20, y = pad.getAbsoluteY() + 20;
            Cn1.form().pointerPressed(x, y);
            Cn1.form().pointerDragged(x + 60, y + 30);
            Cn1.form().pointerDragged(x + 120, y);
            Cn1.form().pointerReleased(x + 120, y);
        });
        Cn1.tap("Done");
        Cn1.type("", "Jo Bloggs");
        Cn1.tap("Complete Visit");
        Cn1.tap("Yes");
        Cn1.await("Hill Motors");
        // Completing the visit returns to the stop list, where the next stop shows and this one is
        // gone.
        assertNull(Cn1.find("Harbour Tyres"));

        TripLines line = Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0);
        assertTrue(line.completed.<Boolean>get());
        assertEquals("Jo Bloggs", line.signatureName.get());
        // the stored signature holds the stroke drawn
        java.awt.image.BufferedImage sig = javax.imageio.ImageIO.read(FileSystemStorage.getInstance().openInputStream(line.signatureFilePath.get()));
        // Scans row 20 of the image, the height at which the stroke starts and ends relative to
        // the pad; a pixel counts as ink when its RGB, with alpha masked off, is 0.
        boolean inked = false;
        for (int x = 0; x < sig.getWidth(); x++) {
            inked |= (sig.getRGB(x, 20) & 0xffffff) == 0;
        }
        assertTrue(inked);
    }

    @Test
    public void visitWhoseCustomerIsNotStoredOpens() throws Exception {
        // A visit row built in memory and never saved, for customer C404; the screen must still
        // open and show the customer id as its title.
        TripLines visit = new TripLines();
        visit.tripId.set("R300");
        visit.lineNumber.set(3);
        visit.customerId.set("C404");
        visit.startTime.set(new java.util.Date());
        Cn1.onEdt(() -> new ConfirmationScreen(visit));
        assertEquals("C404", Cn1.title());
        Cn1.await("Signature Name");
    }
}
