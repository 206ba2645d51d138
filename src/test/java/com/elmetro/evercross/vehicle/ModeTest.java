/*
 * Runs once for each protocol handed to the BikeTest constructor: with Main connected it opens the
 * mode screen and checks, through assertMode, that the stored select_mode value and the
 * mode_select image follow the bike, both after each mode button and after the bike's own reports.
 */
package com.elmetro.evercross.vehicle;

import android.app.Activity;

import com.elmetro.evercross.R;
import com.elmetro.evercross.bluetoothcore.BikeTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import static org.junit.Assert.assertEquals;

/** The riding mode in both protocols: the bike's mode shown, each mode's commands (checksums) taken by the bike. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ModeTest extends BikeTest {

    public ModeTest(String protocol) {
        super(protocol);
    }

    @Test
    public void mode() throws Exception {
        mainConnected();
        Activity mode = openFrom(main, R.id.main_mode);
        report();
        assertMode(mode, 2, R.mipmap.mode_nor);

        // button, image, then power, max speed, sensitivity the bike takes
        int[][] modes = {{R.id.mode_advanced, 3, R.mipmap.mode_adv, 6, 15, 10},
                {R.id.mode_beginner, 1, R.mipmap.mode_beginner, 1, 8, 3},
                {R.id.mode_normal, 2, R.mipmap.mode_nor, 4, 10, 3}};
        for (int[] m : modes) {
            // Zeroed first because the normal and beginner modes send 3, the bike's starting
            // sensitivity; without this the check would pass even if nothing was sent.
            bike.sensitivity = 0;
            click(mode, m[0]);
            pass(400);
            assertEquals(m[3], bike.power);
            assertEquals(m[4], bike.maxSpeed);
            assertEquals(m[5], bike.sensitivity);
            assertMode(mode, m[1], m[2]);
        }

        // the bike changes mode by itself; a power that is no mode changes nothing
        bike.power = 6;
        report();
        assertMode(mode, 3, R.mipmap.mode_adv);
        bike.power = 5;
        report();
        // A power of 5 matches none of the table's modes (1, 4, 6), so select_mode keeps 3 and the
        // advanced image stays.
        assertMode(mode, 3, R.mipmap.mode_adv);
    }

    private static void assertMode(Activity mode, int stored, int image) {
        assertEquals(String.valueOf(stored), pref("select_mode"));
        assertEquals(image, imageResource(mode.findViewById(R.id.mode_select)));
    }
}
