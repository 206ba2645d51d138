/*
 * Robolectric tests of ride recording. SportsActivity times a ride, sums its distance from the
 * bike's speed and draws the GPS fixes on a Google map. On finish it either discards the ride or
 * stores it through GPSInfoService, and the summary and the ride history then read those stored
 * rows. Before each test the location permissions are granted, the GPS provider is enabled and
 * kilometres are chosen, so a 20 km/h ride reads as 20.00km/h. The helpers chain the steps as a
 * user would: a fix, start, two fixes, pause, finish. Later tests store rows directly to check how
 * the history groups days and how a summary treats missing permission.
 */
package com.elmetro.evercross.sports;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;

import com.elmetro.evercross.AppTest;
import com.elmetro.evercross.R;
import com.elmetro.evercross.utils.MyApplication;
import com.elmetro.evercross.vehicle.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import bike.BikeStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Record a ride, its summary, the ride history; then the history's rules. */
public class SportsTest extends AppTest {
    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Shadow of the app's LocationManager, used both to feed fixes and to check which listeners a
     * screen has left registered.
     */
    private final ShadowLocationManager gps = shadowOf((LocationManager) app.getSystemService(Application.LOCATION_SERVICE));
    /**
     * Set by sports() and used by ride() to set the speed, so ride() needs sports() to run first.
     */
    private BikeStandIn bike;

    @Before
    public void phone() {
        grantPermissions(FINE, Manifest.permission.ACCESS_COARSE_LOCATION);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        MyApplication.preferences.edit().putString("Unit", "KMH").commit();
    }

    /** Main → Discover: the bike is found, tapped and unlocked; then Main → Ride. */
    private FragmentActivity sports(boolean feiShen) throws Exception {
        bike = bikeInRange(feiShen);
        Activity main = open(MainActivity.class);
        connect(main, bike);
        // The bike is connected on Main first so the ride screen shows its speed.
        return openFrom(main, R.id.main_sports);
    }

    private void fix(double lat) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        // Fixes differ only in latitude; 0.001° of latitude is about 111 m.
        l.setLongitude(106.8);
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        // A second lets the fix reach the screen's listener before the next step.
        pass(1000);
    }

    /** At 20 km/h: a fix, start, two fixes 111 m apart, until the clock shows a second or more. */
    private void ride(Activity sports) {
        // This fix comes before start, and the stored track must leave it out. The speed check
        // after one second makes sure the bike's frames have arrived.
        fix(-6.2);
        bike.startRide(20);
        pass(1000);
        assertEquals("20.00km/h", text(sports, R.id.sports_speed));
        click(sports, R.id.sports_start);
        fix(-6.201);
        fix(-6.202);
        waitFor(() -> shown(sports) > 0);
    }

    // the clock shows the seconds before the latest tick
    private static int shown(Activity sports) {
        // Takes the text after "hh:mm:", so "00:00:05" gives 5. The result is right only while the
        // ride stays under a minute, as these tests keep it.
        return Integer.parseInt(text(sports, R.id.sports_time).substring(6));
    }

    /** Pauses; returns the seconds ridden (ticks of the ride's timer). */
    private static int pause(Activity sports) {
        click(sports, R.id.sports_pause);
        // One more than shown, because the display lags the timer by one tick: a clock showing 4
        // means 5 ticks ridden.
        return shown(sports) + 1;
    }

    private static void finish(Activity sports, int button) {
        click(sports, R.id.sports_finish);
        // Clicks the chosen button of the finish dialog, save or return, then lets its work
        // settle.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        idle();
    }

    private static String km(double km) {
        // Always two decimals with a point, whatever the default locale. For example, 9 s at 20
        // km/h gives 0.05.
        return String.format(Locale.ROOT, "%.2f", km);
    }

    private static GoogleMap map(FragmentActivity a) {
        // The callback fills the array slot, and idle() runs it on the main looper. Null comes
        // back if the callback never ran.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        idle();
        return map[0];
    }

    private static List<LatLng> track(GoogleMap map) {
        // The latest polyline, which the tests treat as the ride's track.
        return map.getPolylines().get(map.getPolylines().size() - 1).getPoints();
    }

    private Cursor rides() {
        return new GPSInfoService(app).select();
    }

    private static String columnValue(Cursor c, String name) {
        return c.getString(c.getColumnIndex(name));
    }

    @Test
    public void recordRide() throws Exception {
        FragmentActivity sports = sports(BikeStandIn.AA);
        ride(sports);
        click(sports, R.id.top_back);
        // Back during a running ride is refused with a pause-first toast.
        assertEquals(sports.getString(R.string.sports_pause_navigation), toast());

        click(sports, R.id.sports_lock);
        View flipper = sports.findViewById(R.id.viewFlipper);
        assertTrue(flipper.isShown());
        assertFalse(sports.findViewById(R.id.top_back).isClickable());
        View unlock = sports.findViewById(R.id.sports_slide_unlock);
        // A downward drag on the slider, from y 10 to y 300, unlocks the screen; pass(800) gives
        // the unlock time to complete.
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        unlock.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, 300, 0));
        pass(800);
        assertFalse(flipper.isShown());
        assertTrue(sports.findViewById(R.id.top_back).isClickable());

        click(sports, R.id.sports_map);
        List<LatLng> live = track(map(sports));
        // The live track holds only the two fixes taken after start.
        assertEquals(2, live.size());
        assertEquals(-6.202, live.get(1).latitude, 1e-9);
        click(sports, R.id.map_return);

        int s = pause(sports);
        // Distance follows speed over the ticks ridden: 9 s × 20 / 3600 = 0.05 km.
        assertEquals(km(s * 20 / 3600.0), text(sports, R.id.sports_distance));
        click(sports, R.id.sports_resume);
        // Resume, wait for at least one more second, then pause again, so the total covers both
        // parts of the ride.
        waitFor(() -> shown(sports) > s);
        int total = pause(sports);
        assertEquals(km(total * 20 / 3600.0), text(sports, R.id.home_miles));
        click(sports, R.id.top_back);
        // Back while paused is refused too, with a stop-first toast.
        assertEquals(sports.getString(R.string.sports_stop_navigation), toast());
        bike.startRide(10); // slower now: the ride's top speed stays 20
        pass(1000);
        // the stored ride keeps what it had. Holding SQLite's register of open databases
        // makes a save run off the main thread wait until the screen has reset its figures.
        synchronized (ReflectionHelpers.getStaticField(SQLiteDatabase.class, "sActiveDatabases")) {
            finish(sports, R.id.sports_save);
        }
        Cursor row = rides();
        assertTrue(row.moveToFirst());
        // Stored time is the tick count and distance follows the same formula. Top and average
        // speed are both 20, since the speed was 20 throughout the timed part.
        assertEquals("" + total, columnValue(row, "time"));
        assertEquals(total * 20 / 3600.0, Double.parseDouble(columnValue(row, "distance")), 1e-9);
        assertEquals("20.0", columnValue(row, "topspeed"));
        assertEquals(20, Double.parseDouble(columnValue(row, "avgspeed")), 1e-9);

        // the summary after the ride
        ActivityController<FragmentActivity> shown = start(waitForStarted(sports));
        FragmentActivity summary = shown.get();
        String distance = km(total * 20 / 3600.0);
        assertEquals(distance, text(summary, R.id.activities_to_history_distance));
        assertEquals(" km", text(summary, R.id.activities_to_history_distance_unit));
        // Time is shown as hh:mm:ss; totals under a minute fill only the seconds.
        assertEquals(String.format("00:00:%02d", total), text(summary, R.id.activities_to_history_time));
        assertEquals("20.00", text(summary, R.id.activities_to_history_speed)); // the ride's own average
        assertTrue(text(summary, R.id.activities_to_history_detail_date)
                .startsWith(new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(new Date())));
        GoogleMap map = map(summary);
        int points = track(map).size();
        shown.pause().stop().restart().resume(); // the screen goes off and on: the track and markers once
        List<LatLng> track = track(map(summary));
        assertEquals(points, track.size());
        // the ride's own fixes, once each: not the one before its start
        assertEquals(2, points);
        assertEquals(-6.201, track.get(0).latitude, 1e-9);
        assertEquals(-6.202, track.get(track.size() - 1).latitude, 1e-9);
        // One marker at each end of the track.
        assertEquals(2, map.getMarkers().size());
        summary.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {0}); // drawn again: not doubled
        assertEquals(points, track(map).size());
        click(summary, R.id.top_back);
        // Back from the summary opens SportsActivity again.
        assertEquals(SportsActivity.class.getName(), waitForStarted(summary).getComponent().getClassName());
    }

    @Test
    public void rideHistory() throws Exception {
        FragmentActivity sports = sports(BikeStandIn.FD);
        Activity history = openFrom(sports, R.id.top_setting);
        // An empty history shows "no activities", and loading more with nothing stored must not
        // fail.
        assertEquals("no activities", toast());
        ((HistoryMemoryActivity) history).onLoadMore(); // pulled up with nothing to show
        pass(2000);
        click(history, R.id.top_back);
        assertTrue(history.isFinishing());

        // discarded: nothing kept
        ride(sports);
        pause(sports);
        finish(sports, R.id.sports_return);
        // Returning from the finish dialog stores nothing.
        assertFalse(rides().moveToFirst());
        // The finish opens a new ride screen, which the rest of the test uses.
        sports = open(waitForStarted(sports));
        // kept, from FD speed frames
        ride(sports);
        int s = pause(sports);
        finish(sports, R.id.sports_save);
        Cursor stored = rides();
        assertTrue(stored.moveToFirst());
        // A speed from the FD bike reaches the stored row just as one from the AA bike does: top
        // speed 20.0.
        assertEquals("20.0", columnValue(stored, "topspeed"));
        Activity summary = open(waitForStarted(sports));
        sports = openFrom(summary, R.id.top_back);
        history = openFrom(sports, R.id.top_setting);
        View row = row(history, R.id.listView, 0);
        // The first row of a day carries that day's header, weekday then date.
        assertEquals(new SimpleDateFormat("E MMM d yyyy", Locale.ENGLISH).format(new Date()), header(row));
        assertEquals(km(s * 20 / 3600.0), text(row, R.id.listview_item_distance));
        assertEquals("km", text(row, R.id.listview_item_distance_unit));
        // Time reads hours, minutes and seconds, so 9 s shows as "0 h 0 m 9 s".
        assertEquals("0 h 0 m " + s + " s", text(row, R.id.listview_item_time));
        assertEquals("20.00", text(row, R.id.listview_item_speed));

        // the summary from the history, first without the location permission
        shadowOf(app).denyPermissions(FINE);
        row.findViewById(R.id.rl_item).performClick();
        FragmentActivity record = open(waitForStarted(history));
        assertEquals(km(s * 20 / 3600.0), text(record, R.id.activities_to_history_distance));
        // Without the permission the summary asks with request code 1 and draws no track. Once the
        // permission is granted, its result draws the two stored fixes.
        assertEquals(1, shadowOf(record).getLastRequestedPermission().requestCode);
        GoogleMap map = map(record);
        assertTrue(map.getPolylines().isEmpty());
        shadowOf(app).grantPermissions(FINE);
        record.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {0});
        assertEquals(2, track(map).size());
        // Cleared so the check below sees only what back starts. Back must finish the screen
        // without opening another one.
        shadowOf(record).clearNextStartedActivities();
        click(record, R.id.top_back);
        assertTrue(record.isFinishing());
        assertNull(shadowOf(record).getNextStartedActivity());

        // a long press, and its release opens no record over the delete dialog
        View item = row.findViewById(R.id.rl_item);
        long t = SystemClock.uptimeMillis();
        item.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Held for a second, long enough for a long press, before the up event.
        pass(1000);
        item.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        idle();
        // The release must not open the record; the long press has opened the delete dialog
        // instead.
        assertNull(shadowOf(history).getNextStartedActivity());
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_record).performClick();
        // Deleting reopens the history, now empty, and the stored row is gone.
        open(waitForStarted(history));
        assertEquals("no activities", toast());
        assertFalse(rides().moveToFirst());
    }

    // a ride as SportsActivity stores it, started on 2024-03-<day> at <hour>
    private void store(int day, int hour, String seconds) {
        // Start time in epoch seconds, taken in the default zone and stored as text like the other
        // fields.
        long start = LocalDate.of(2024, 3, day).atTime(hour, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
        new GPSInfoService(app).insert(new GPSInfo("[{\"altitude\":0.0,\"longitude\":106.8,\"latitude\":-6.2}]",
                "" + start, "5.0", seconds, "20.0", "18.0"));
    }

    private static String header(View row) {
        View week = row.findViewById(R.id.listview_item_week);
        // Null when the row has no week view or hides it, meaning the row continues the day above.
        // Otherwise it joins the weekday and the date.
        return week == null || !week.isShown() ? null
                : text(row, R.id.listview_item_week) + " " + text(row, R.id.listview_item_date);
    }

    @Test
    public void historyGroupsByDay() throws Exception {
        // Two rides on one day, at 10:00 and 23:00, and one at midnight the next day, so the
        // grouping must follow the local calendar day.
        store(4, 10, "600");
        store(4, 23, "900");
        store(5, 0, "1200");
        Activity history = open(HistoryMemoryActivity.class);
        assertEquals("Mon Mar 4 2024", header(row(history, R.id.listView, 0)));
        // Row 1, the 900 s ride on the same day, has no header and reads 0 h 15 m 0 s. The next
        // day's ride starts a new group.
        assertNull(header(row(history, R.id.listView, 1)));
        assertEquals("0 h 15 m 0 s", text(row(history, R.id.listView, 1), R.id.listview_item_time));
        assertEquals("Tue Mar 5 2024", header(row(history, R.id.listView, 2)));
        // the summary of a past ride, from the history, shows when it started; it asks for the location it lacks
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        row(history, R.id.listView, 0).findViewById(R.id.rl_item).performClick();
        Activity record = open(waitForStarted(history));
        assertTrue(text(record, R.id.activities_to_history_detail_date).startsWith("Mar 4, 2024 - 10:00"));
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
                shadowOf(record).getLastRequestedPermission().requestedPermissions[0]);

        // a summary given only its start and average speed shows that speed
        record = open(new Intent(app, MotionRecordActivity.class).putExtra("time", "1709546400").putExtra("avgSpeed", "18.0"));
        assertEquals("18.00", text(record, R.id.activities_to_history_speed));
    }

    /** One service stores a ride, finds it and deletes it by its id. */
    @Test
    public void oneServiceStoresFindsAndDeletes() {
        GPSInfoService service = new GPSInfoService(app);
        service.insert(new GPSInfo("[]", "1709546400", "5.0", "600", "20.0", "18.0"));
        // The first row in this fresh database is expected to get id 1. It is found and then
        // deleted by that id, and find returns null once it is gone.
        assertEquals("600", service.find(1).getTime());
        service.delete(1);
        assertNull(service.find(1));
    }

    /** Started before location is allowed, the ride starts once it is; closing the screen stops its clock and the
     *  location updates. */
    @Test
    public void rideStartsOnPermissionAndStopsWithItsScreen() throws Exception {
        shadowOf(app).denyPermissions(FINE);
        ActivityController<SportsActivity> c = Robolectric.buildActivity(SportsActivity.class).setup();
        SportsActivity sports = c.get();
        click(sports, R.id.sports_start);
        // Start without the fine location permission asks for it with request code 1 instead of
        // starting the ride.
        assertEquals(1, shadowOf(sports).getLastRequestedPermission().requestCode);
        grantPermissions(FINE);
        // The grant result starts the ride that was asked for.
        sports.onRequestPermissionsResult(1, new String[] {FINE}, new int[] {0});
        waitFor(() -> shown(sports) > 0);
        assertFalse(gps.getLocationUpdateListeners().isEmpty());
        c.pause().stop().destroy();
        // Destroy removes the screen's location listener.
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        int s = shown(sports);
        Thread.sleep(1500);
        idle();
        // 1.5 s later the clock has not moved, so its timer ended with the screen.
        assertEquals(s, shown(sports));
    }
}
