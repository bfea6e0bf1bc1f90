/*
 * Robolectric tests of MainActivity's auto-start checkbox and startup. With no stored setting,
 * opening the screen starts BluetoothService and asks for CALL_PHONE, so the preference reads true
 * by default. Clicks on the box store the new value and stop or start the service. A reopened
 * screen shows the stored state and starts nothing when it is off.
 */
package com.solronix.FineCall_Phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Records the services started and stopped through the application, which the asserts read one
     * at a time.
     */
    private final ShadowApplication shadowApp = shadowOf(app);

    // MainActivity as AgreementActivity opens it
    private MainActivity open() {
        // Each call builds a fresh activity. Only the stored preference carries over between
        // calls.
        return Robolectric.buildActivity(MainActivity.class, new Intent(app, MainActivity.class)).setup().get();
    }

    @Test
    public void startsTheServiceAndAsksForCallPermission() {
        MainActivity activity = open();

        assertEquals(BluetoothService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void autoStartBoxStoresTheSettingAndStartsOrStopsTheService() {
        CheckBox box = open().findViewById(R.id.check_bt_auto_start);
        // Clears the start made by open(), so the asserts below see only what the clicks cause.
        shadowApp.clearStartedServices();

        // The box starts ticked, so the first click unticks it: the stored value becomes false and
        // the service is stopped.
        box.performClick();
        assertFalse(new DataInstance(app).getBtAutoStartPref());
        assertEquals(BluetoothService.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());

        box.performClick();
        assertTrue(new DataInstance(app).getBtAutoStartPref());
        assertEquals(BluetoothService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());
        // A third click leaves the box unticked, so the reopened screen below must show it
        // unticked and start no service.
        box.performClick();

        box = open().findViewById(R.id.check_bt_auto_start);
        assertFalse(box.isChecked());
        assertNull(shadowApp.getNextStartedService());
    }
}
