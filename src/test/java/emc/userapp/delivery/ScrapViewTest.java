package emc.userapp.delivery;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Component;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emc.userapp.Cn1;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripScrap;
import org.junit.Test;

/** Scrap taken at VER's first stop (route R300, Harbour Tyres): a quantity, then its photo. */
public class ScrapViewTest {

    @Test
    public void quantityAndPhotoAreStored() throws Exception {
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Harbour Tyres");
        Cn1.tap("Scrap");
        Cn1.tap("Photo");
        // Photo tapped before any quantity is entered is refused, and nothing is taken.
        Cn1.await("Please fill in your scrap quantities before adding the photo.");
        assertEquals("Photo", Cn1.ok());

        // the Motorcycle quantity, typed into its field (touched first) and kept when the Photo button is touched
        Component motorcycle = Cn1.get(() -> {
            // The quantity field is taken to be the component just after the Motorcycle label in
            // the same parent, so reordering that row breaks the lookup.
            Component label = Cn1.find("Motorcycle");
            return label.getParent().getComponentAt(label.getParent().getComponentIndex(label) + 1);
        });
        Cn1.touch(motorcycle);
        Cn1.type("", "3");
        Cn1.touch(Cn1.find("Photo"));
        Cn1.pick(Cn1.image());
        // the photo is saved once the camera returns
        long end = System.currentTimeMillis() + 10000;
        while (Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0).scrapFilePath.get() == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
        }
        assertEquals(3, (int) Cn1.rows(TripScrap.class, "tripId", "R300", "itemType", "Motorcycle").get(0).quantity.<Integer>get());
        String photo = Cn1.rows(TripLines.class, "tripId", "R300", "lineNumber", 1).get(0).scrapFilePath.get();
        assertTrue(photo, FileSystemStorage.getInstance().exists(photo));
    }
}
