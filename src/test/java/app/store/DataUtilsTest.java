/*
 * Checks DataUtils' zero-padded date and time formatting, a date's round trip through parseDate,
 * null results for an unmatched pattern or a null date, and the great-circle distance in metres.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;
import org.junit.Test;

/**
 * DataUtils date, time and distance rules.
 */
public class DataUtilsTest {

    @Test
    public void dateAndTimeArePaddedAndDatesParseBack() {
        // Calendar months count from zero, so MARCH is the third month; the single-digit day,
        // hour, minute and second make the padding visible.
        Calendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 5, 7);
        assertEquals("2024-03-05", DataUtils.formatDate(cal.getTime()));
        assertEquals("09:05:07", DataUtils.formatTime(cal.getTime()));
        assertEquals("2024-12-25", DataUtils.formatDate(DataUtils.parseDate("2024-12-25")));
        assertNull(DataUtils.parseDate("25/12/2024"));
        assertNull(DataUtils.formatDate(null));
    }

    @Test
    public void distanceIsHaversineInMetres() {
        assertEquals(0.0, DataUtils.distanceMeters(51.5, -0.1, 51.5, -0.1), 1e-6);
        // One degree along a meridian: 6371000 × π / 180 ≈ 111195 m.
        assertEquals(111195.0, DataUtils.distanceMeters(0, 0, 1, 0), 1.0);
        // London to Paris, about 343.5 km
        assertEquals(343556.0, DataUtils.distanceMeters(51.5074, -0.1278, 48.8566, 2.3522), 500.0);
    }
}
