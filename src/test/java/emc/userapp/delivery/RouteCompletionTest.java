package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataStore;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.tables.Attachments;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import stub.server.CompanyServer;

/**
 * Completing route R100 (WAIDLER, part linking) with one visit that linked two parts with their photos and one
 * stop closed unvisited, then the sync as the program runs it (Cn1.syncTwice) against the company server's
 * stand-in: each line goes up once with uploadTrip, each part's photos reach the part the server named, and the
 * trip is closed once with completeTrip.
 */
public class RouteCompletionTest {

    @Test
    public void completedRouteWithLinkedPartsGoesUpOnceWithItsPhotos() throws Throwable {
        Cn1.startApp("WAIDLER");
        Cn1.login("carl.collector@waidler.test", "carl-pass");
        CompanyServer server = Cn1.server();
        DataStore db = AppBootstrap.getDatabase();

        // route R100 as RouteScreen stores it, started
        Date start = new Date();
        TripMaster m = new TripMaster();
        m.tripId.set("R100");
        m.started.set(true);
        m.startDate.set(start);
        m.startTime.set(start);
        db.save(m);
        // at the first stop two parts linked (PartLinkDialog), each with its part number, overview and tag photos
        for (String serial : new String[] {"SN-LINK-1", "SN-LINK-2"}) {
            TripDetails part = new TripDetails();
            part.tripId.set("R100");
            part.lineNumber.set(1);
            part.detailType.set("Collections");
            part.itemId.set("BAT-100");
            part.quantity.set(1);
            part.linkedSerial.set(serial);
            part.notes.set("cracked case");
            part.scannedOut.set(Boolean.TRUE);
            db.save(part);
            // PN, OV and WT are expected on the server as _Part_Number, _Overview and
            // _Warranty_Tag files.
            for (String type : new String[] {"PN", "OV", "WT"}) {
                Attachments photo = new Attachments();
                photo.jobRecordId.set(part.recordId.get());
                photo.type.set(type);
                photo.attachmentFilePath.set(Cn1.photo());
                photo.tripId.set("R100");
                db.save(photo);
            }
        }
        // then the first stop's visit confirmed and signed (ConfirmationScreen), the second closed unvisited
        for (int line = 1; line <= 2; line++) {
            TripLines l = new TripLines();
            l.tripId.set("R100");
            l.lineNumber.set(line);
            l.customerId.set(line == 1 ? "C001" : "C002");
            l.completed.set(true);
            if (line == 1) {
                l.startDate.set(start);
                l.startTime.set(start);
                l.endDate.set(new Date());
                l.endTime.set(new Date());
                l.signatureName.set("J Smith");
                l.signatureFilePath.set(Cn1.photo());
            } else {
                l.cancelled.set(true);
            }
            db.save(l);
        }
        // CompleteRouteForm's "Yes"
        m.completed.set(true);
        m.endDate.set(new Date());
        m.endTime.set(new Date());
        db.save(m);

        Cn1.syncTwice();

        List<JSONObject> visits = server.store().find("uploadTrip", "WAIDLER", t -> "R100".equals(t.optString("tripId")));
        // The cancelled line counts too, so there are two uploads, one per line.
        assertEquals("one upload a line", 2, visits.size());
        JSONObject visit = visits.stream().map(v -> v.getJSONObject("data")).filter(v -> "C001".equals(v.optString("customer"))).findFirst().get();
        JSONObject ids = visit.getJSONObject("ids");
        assertTrue("signature", Files.isRegularFile(server.store().file("Warranty", ids.getLong("visitId") + "_Signature.png")));
        // The server returns one id per linked part, under c. That id, not the local recordId,
        // names the part's files.
        JSONArray parts = ids.getJSONArray("parts");
        assertEquals(2, parts.length());
        for (Object p : parts) {
            String c = ((JSONObject) p).getString("c");
            for (String name : new String[] {"_Part_Number.png", "_Overview.png", "_Warranty_Tag.png"}) {
                assertTrue(c + name, Files.isRegularFile(server.store().file("Warranty", c + name)));
            }
        }
        // The trip is closed exactly once even after two sync passes.
        assertEquals(1, server.store().find("completeTrip", "WAIDLER", t -> "R100".equals(t.optString("tripId"))).size());
    }
}
