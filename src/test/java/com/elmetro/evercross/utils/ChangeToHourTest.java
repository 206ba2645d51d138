/*
 * Checks the ChangeToHour formatters: three duration formats at minute and hour boundaries, date
 * and weekday strings for a fixed afternoon, and reading the system 12/24-hour setting.
 */
package com.elmetro.evercross.utils;

import android.provider.Settings;

import com.elmetro.evercross.AppTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChangeToHourTest extends AppTest {

    @Test
    public void durationsAtTheirEdges() {
        // Each value sits at or just past a boundary: 3599 is one second short of an hour, 3659 is
        // an hour and 59 seconds, and 36061 is 10 h 1 m 1 s.
        int[] secs = {59, 60, 3599, 3600, 3659, 7260, 36061};
        String[] ride = {"0 h 0 m 59 s", "0 h 1 m 0 s", "0 h 59 m 59 s", "1 h 0 m 0 s", "1 h 0 m 59 s",
                "2 h 1 m 0 s", "10 h 1 m 1 s"};
        String[] clock = {"00:00:59", "00:01:00", "00:59:59", "01:00:00", "01:00:59", "02:01:00", "10:01:01"};
        // The hour-minute form drops the seconds and does not round them, so 3659 gives "01:00".
        String[] hourMin = {"00:00", "00:01", "00:59", "01:00", "01:00", "02:01", "10:01"};
        for (int i = 0; i < secs.length; i++) {
            assertEquals(ride[i], ChangeToHour.change(secs[i]));
            assertEquals(clock[i], ChangeToHour.changeTomin(secs[i]));
            assertEquals(hourMin[i], ChangeToHour.changeToHourMin(secs[i]));
        }
    }

    @Test
    public void datesIn12And24HourStyle() {
        Calendar c = Calendar.getInstance();
        // Calendar months are zero-based, so the constant MARCH is used; the time is 15:05:09
        // local, which the 12-hour form shows as 3:05 PM.
        c.set(2024, Calendar.MARCH, 4, 15, 5, 9);
        long t = c.getTimeInMillis();
        assertEquals("Mar 4 2024", ChangeToHour.changeTimeToDate(t));
        assertEquals("Mon", ChangeToHour.changeTimeToWeek(t));
        assertEquals("Mar 4, 2024 - 15:05", ChangeToHour.changeTimeToDetailDate(t));
        assertEquals("Mar 4, 2024 - 3:05 PM", ChangeToHour.changeTimeToDetailDate2(t));

        android.content.Context app = RuntimeEnvironment.getApplication();
        // With TIME_12_24 unset the method returns false; it returns true only once the setting is
        // "12".
        assertFalse(ChangeToHour.getTime_12_24(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
        assertTrue(ChangeToHour.getTime_12_24(app));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertFalse(ChangeToHour.getTime_12_24(app));
    }
}
