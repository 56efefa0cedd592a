/*
 * Logs in once for the class and rebuilds Home before each test. It then drives the Machine Day
 * Readings screens. One test seeds rows and checks which are listed and how today's row is styled.
 * The other enters a reading through the New flow and checks its validation and the stored row.
 * Rows are read straight from the local database through readings().
 */
package emc.userapp.main.screens.readings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.MachineHours;
import java.util.Date;
import java.util.List;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.codename1.components.MultiButton;
import com.codename1.ui.Component;

/**
 * The machine day readings (Home tile "Machine Day Readings") as ben.mechanic of DEMO enters them, against
 * the server stand-in.
 */
public class MachineReadingsTest {

    /**
     * Runs once per class, so both tests share the session and the database; they use different
     * assets, TRK-01 and FL-001.
     */
    @BeforeClass
    public static void login() throws Exception {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
    }

    /** Each test starts on Home, as the screens' Back leaves it. */
    @Before
    public void home() throws Exception {
        // Building HomeScreen on the EDT puts each test back on Home, whatever screen the previous
        // test ended on.
        Cn1.onEdt(HomeScreen::new);
    }

    private static List<MachineHours> readings(String assetNo) throws Throwable {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, MachineHours.class);
        q.addCondition(MachineHours.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
        return AppBootstrap.getDatabase().selectList(q, MachineHours.class);
    }

    @Test
    public void todaysReadingsAreListed() throws Throwable {
        // readings NewReadingScreen stored today and yesterday
        Date yesterday = new Date(System.currentTimeMillis() - 24 * 3600 * 1000L);
        // Two readings share a start value, and their end values tell them apart: today's 120488.0
        // should be listed and yesterday's 120470.0 should not.
        for (Date day : new Date[] {new Date(), yesterday}) {
            MachineHours reading = new MachineHours();
            reading.assetNo.setValue("TRK-01");
            reading.start.setValue(120450.0);
            reading.startDate.setValue(DataUtils.formatDate(day));
            reading.startTime.setValue(DataUtils.formatTime(day));
            // Identity comparison works because day is the same Date object as yesterday on the
            // second pass.
            reading.end.setValue(day == yesterday ? 120470.0 : 120488.0);
            AppBootstrap.getDatabase().save(reading);
        }

        Cn1.tap("Machine");
        Component row = Cn1.await("TRK-01 : 120488.0");
        assertEquals("Machine Readings", Cn1.title());
        // Walks up from the found label to the enclosing MultiButton on the EDT and reads its
        // UIID; if no ancestor is a MultiButton, getParent reaches null and the loop throws.
        assertEquals("MultiButtonGreen", Cn1.get(() -> {
            Component c = row;
            while (!(c instanceof MultiButton)) {
                c = c.getParent();
            }
            return c.getUIID();
        }));
        assertNull(Cn1.find("TRK-01 : 120470.0"));
    }

    @Test
    public void newReadingIsStoredFromTheAssetsLastReading() throws Throwable {
        Cn1.tap("Machine");
        Cn1.tap("New");
        Cn1.type("", "FL-001");
        Cn1.choose("FL-001: Forklift 1.5t");
        Cn1.tap("OK");
        // 1500 is below the asset's last reading of 1520.5, so the screen refuses it with the
        // message awaited below.
        Cn1.type("", "1500");
        Cn1.tap("OK");
        Cn1.await("The entered reading value should be equal or greater than 1520.5");
        Cn1.ok();
        // Replaces "1500" with a comma-decimal value; it is stored as 1534.25 and shown with one
        // decimal, 1534.3.
        Cn1.type("1500", "1534,25");
        Cn1.tap("OK");
        Cn1.await("FL-001 : 1534.3");

        List<MachineHours> stored = readings("FL-001");
        assertEquals(1, stored.size());
        // The start is not typed by the user; it is taken from the asset's last reading, 1520.5,
        // the same figure the refusal message quoted.
        assertEquals(1520.5, (Double) stored.get(0).start.value, 0);
        assertEquals(1534.25, (Double) stored.get(0).end.value, 0);
        assertEquals(DataUtils.formatDate(new Date()), stored.get(0).startDate.value);
        assertEquals(DataUtils.formatDate(new Date()), stored.get(0).endDate.value);
        assertEquals(-1.0, (Double) stored.get(0).emcRecordId.value, 0);
    }
}
