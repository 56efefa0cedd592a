package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataStore;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.data.model.TripScrap;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import org.json.JSONObject;
import org.junit.Test;
import stub.server.CompanyServer;

/**
 * A finished visit on route R300 (VER) with its signature and scrap photo, then the sync as the program runs it
 * (Cn1.syncTwice) against the company server's stand-in: the visit goes up once, with both files.
 */
public class DeliveryVisitUploadTest {

    @Test
    public void visitWithSignatureAndScrapPhotoGoesUpOnceWithItsFiles() throws Throwable {
        Cn1.startApp("VER");
        Cn1.login("dan.driver@ver.test", "dan-pass");
        CompanyServer server = Cn1.server();
        DataStore db = AppBootstrap.getDatabase();

        // route R300 started (RouteScreen); the first stop's scrap counted with a photo (ScrapView), then the visit
        // confirmed with a signature (ConfirmationScreen)
        Date start = new Date();
        TripMaster m = new TripMaster();
        m.tripId.set("R300");
        m.started.set(true);
        m.startDate.set(start);
        m.startTime.set(start);
        db.save(m);
        TripScrap scrap = new TripScrap();
        scrap.tripId.set("R300");
        scrap.lineNumber.set(1);
        scrap.itemType.set("SCRAP-LEAD");
        // Expected to arrive as qty 3 in the visit's first scrap entry.
        scrap.quantity.set(3);
        db.save(scrap);
        TripLines l = new TripLines();
        l.tripId.set("R300");
        l.lineNumber.set(1);
        l.customerId.set("C001");
        l.started.set(true);
        l.startDate.set(start);
        l.startTime.set(start);
        l.endDate.set(new Date());
        l.endTime.set(new Date());
        // The scrap photo and signature are uploaded as files named after the server ids in ids.
        l.scrapFilePath.set(Cn1.photo());
        l.signatureName.set("J Smith");
        l.signatureFilePath.set(Cn1.photo());
        l.completed.set(true);
        db.save(l);

        Cn1.syncTwice();

        // The filter on customer C001 leaves out other VER uploads in the shared server store.
        List<JSONObject> visits = server.store().find("uploadTrip", "VER", t -> "C001".equals(t.optString("customer")));
        assertEquals("the visit goes up once", 1, visits.size());
        JSONObject visit = visits.get(0).getJSONObject("data");
        assertEquals(3, visit.getJSONArray("scrap").getJSONObject(0).getInt("qty"));
        assertEquals("J Smith", visit.getString("signedBy"));
        JSONObject ids = visit.getJSONObject("ids");
        assertTrue("signature", Files.isRegularFile(server.store().file("Warranty", ids.getLong("visitId") + "_Signature.png")));
        assertTrue("scrap photo", Files.isRegularFile(server.store().file("Warranty", ids.getLong("scrapId") + "_Photo.png")));
    }
}
