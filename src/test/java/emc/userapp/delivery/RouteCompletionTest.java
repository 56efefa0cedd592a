package emc.userapp.delivery;

import static org.junit.Assert.assertEquals;

import app.emc.tables.BaseTable;
import app.session.AppBootstrap;
import app.store.DataStore;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.EMCDriverApp;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Date;
import org.junit.Test;
import stub.server.CompanyServer;

/**
 * Completing a route (CompleteRouteForm, then the sync's upload through MechanicSync) against the
 * company server's stand-in: each line goes up with uploadTrip, then the trip is closed with completeTrip.
 */
public class RouteCompletionTest {

    @Test
    public void completedRouteIsUploadedAndClosedOnTheServer() throws Throwable {
        Cn1.init();
        CompanyServer server = CompanyServer.start(0, Path.of("../stubs/server/data.json"), Files.createTempDirectory(Path.of("target"), "store"));
        try {
            // the app as Codename One starts it (its tables on MechanicSync); no trip R100 left from an earlier run
            Cn1.onEdt(() -> new EMCDriverApp().init(null));
            DataStore db = AppBootstrap.getDatabase();
            for (Class<? extends BaseTable> c : Arrays.<Class<? extends BaseTable>>asList(TripMaster.class, TripLines.class, TripDetails.class)) {
                QueryBuilder clear = new QueryBuilder(StatementType.DELETE, c);
                clear.addCondition(c, "tripId", ComparisonOperator.EQUALS, "R100");
                db.executeUpdate(clear);
            }
            // Server Preferences for WAIDLER and the login's user
            AppBootstrap.setActiveUserName("127.0.0.1");
            AppBootstrap.setActiveUserToken(String.valueOf(server.port()));
            AppBootstrap.setServerUser("emc");
            AppBootstrap.setServerKey("app");
            AppBootstrap.setServerAppId("WAIDLER");

            // route R100 as RouteScreen stores it, started; then CompleteRouteForm's "Yes" with no visit made
            Date start = new Date();
            TripMaster m = new TripMaster();
            m.tripId.set("R100");
            m.started.set(true);
            m.startDate.set(start);
            m.startTime.set(start);
            m.completed.set(true);
            m.endDate.set(new Date());
            m.endTime.set(new Date());
            db.save(m);
            for (String[] d : new String[][] {{"1", "C001", "Collections", "CO-8001", "PAL-STD"}, {"2", "C002", "Collections", "CO-8002", "TYRE-22"}}) {
                TripLines l = new TripLines();
                l.tripId.set("R100");
                l.lineNumber.set(Integer.valueOf(d[0]));
                l.customerId.set(d[1]);
                l.completed.set(true);
                l.cancelled.set(true);
                db.save(l);
                TripDetails det = new TripDetails();
                det.tripId.set("R100");
                det.lineNumber.set(Integer.valueOf(d[0]));
                det.detailType.set(d[2]);
                det.referenceNumber.set(d[3]);
                det.itemId.set(d[4]);
                db.save(det);
            }

            // the sync's upload (Complete Route -> AppBootstrap.sync -> flushQueue)
            db.isReady();

            assertEquals(2, server.store().find("uploadTrip", "WAIDLER", t -> "R100".equals(t.optString("tripId"))).size());
            assertEquals(1, server.store().find("completeTrip", "WAIDLER", t -> "R100".equals(t.optString("tripId"))).size());
        } finally {
            server.stop();
        }
    }
}
