package emc.userapp.delivery;

import com.codename1.components.MultiButton;
import com.codename1.ui.Component;

import static org.junit.Assert.assertEquals;

import emc.userapp.Cn1;
import org.junit.Test;

/** The detail list of one item (TYRE-22, serial TY-8002) collected at VER's second stop (route R300, Hill Motors). */
public class ItemListViewTest {

    @Test
    public void listShowsEachDetailAndWhetherItIsDone() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Hill Motors");
        Cn1.tap("Collections");
        Cn1.tap("TYRE-22");
        assertEquals("Collections - TYRE-22", Cn1.title());
        // MultiButtonRed marks a detail not yet collected; after its scan it shows
        // MultiButtonGreen.
        assertEquals("MultiButtonRed", style("TY-8002"));
        Cn1.tap("Back");

        Cn1.tap("Start Scanning");
        Cn1.scan("TY-8002");
        Cn1.await("Scanning not supported. Please enter the value manually.");
        Cn1.tap("Cancel");
        Cn1.tap("TYRE-22");
        assertEquals("MultiButtonGreen", style("TY-8002"));
    }

    /** The style of the list entry showing the serial. */
    private static String style(String serial) throws Exception {
        Component entry = Cn1.await(serial);
        return Cn1.get(() -> {
            Component c = entry;
            // Walks up from the label to the first MultiButton ancestor. If there is none,
            // getParent() gives null and the next step throws NullPointerException.
            while (!(c instanceof MultiButton)) {
                c = c.getParent();
            }
            return c.getUIID();
        });
    }
}
