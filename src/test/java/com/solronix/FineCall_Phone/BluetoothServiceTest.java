/*
 * Robolectric tests that run BluetoothService with its real BluetoothManager thread against the
 * shadow Bluetooth adapter. A test device connects through the shadow server socket and writes
 * text. The tests then check the outcome: a dial intent when CALL_PHONE is granted, a toast and a
 * fresh listening socket when the link drops, and the notification text. They also cover stopping
 * itself without usable Bluetooth, following adapter on and off broadcasts, and the bound status
 * notification. The manager thread works in the background while the test thread polls with await.
 * The static mbRunning flag is reset before each test and decides the teardown.
 */
package com.solronix.FineCall_Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept in a field so tearDown can destroy whichever service the test last started.
     */
    private ServiceController<BluetoothService> controller;

    @Before
    public void setUp() {
        // mbRunning is static, so it would carry over from an earlier test without this reset.
        BluetoothManager.mbRunning = false;
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        // Destroys the service only if the server is still running. Tests that stopped or
        // destroyed it themselves are skipped here.
        if (BluetoothManager.mbRunning)
            controller.destroy();
    }

    // BluetoothService as Android creates and starts it
    private BluetoothService start() {
        // Runs onCreate and then onStartCommand with flags 0 and start id 1, as the system would.
        controller = Robolectric.buildService(BluetoothService.class).create().startCommand(0, 1);
        return controller.get();
    }

    /**
     * Checks once, then up to 500 times sleeps 10 ms and idles the main looper, so it waits about
     * 5 seconds at most. Idling lets posted main-looper work, such as handler messages, run before
     * each recheck.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        boolean met = done.getAsBoolean();
        for (int i = 0; i < 500 && !met; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            met = done.getAsBoolean();
        }
        assertTrue(met);
    }

    // The manager's listening socket, once it is another than the old one
    private BluetoothServerSocket listening(BluetoothService service, BluetoothServerSocket old) throws Exception {
        // Reads the private manager and its server socket by reflection.
        BluetoothManager manager = ReflectionHelpers.getField(service, "mBtMgr");
        // Waits for a socket other than old, because after a dropped link the manager opens a new
        // one through listen().
        await(() -> { Object s = ReflectionHelpers.getField(manager, "mServerSocket"); return s != null && s != old; });
        return ReflectionHelpers.getField(manager, "mServerSocket");
    }

    // The device connects and sends the text; the link stays open
    private OutputStream send(BluetoothServerSocket server, String text) throws Exception {
        // Makes the shadow server socket's accept() return a socket connected to this remote
        // device.
        BluetoothSocket socket = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        // Bytes written to this stream become what the manager's read() returns.
        OutputStream device = shadowOf(socket).getInputStreamFeeder();
        device.write(text.getBytes());
        device.flush();
        return device;
    }

    private String notiText(BluetoothService service) {
        Notification noti = shadowOf(service).getLastForegroundNotification();
        return ((TextView) noti.contentView.apply(app, null).findViewById(R.id.tvText)).getText().toString();
    }

    @Test
    public void dialsTheDevicesNumberOnlyWithCallPermission() throws Exception {
        BluetoothService service = start();
        assertTrue(BluetoothManager.mbRunning);
        assertEquals(app.getString(R.string.noti_running), notiText(service));

        // not granted: nothing is dialled; the link drops, a toast tells it and the manager listens again
        BluetoothServerSocket server = listening(service, null);
        // Closing the feeder ends the stream, so read() returns -1. The manager closes the link,
        // posts the lost-connection toast and listens again. Without CALL_PHONE, no activity is
        // started.
        send(server, "finecall:01012345678").close();
        await(() -> app.getString(R.string.noti_connection_lost).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(app).getNextStartedActivity());

        // Once the permission is granted, the same text on the new listening socket starts an
        // ACTION_CALL intent with a tel: URI.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        OutputStream device = send(listening(service, server), "finecall:01012345678");
        Intent[] call = new Intent[1];
        await(() -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CALL, call[0].getAction());
        assertEquals("tel:01012345678", call[0].getDataString());

        // bytes before the prefix are not part of the number
        device.write("\nfinecall:01098765432".getBytes());
        device.flush();
        await(() -> (call[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals("tel:01098765432", call[0].getDataString());
    }

    @Test
    public void stopsItselfWithoutUsableBluetooth() {
        // A disabled adapter makes the service show a toast and stop itself. An unsupported
        // adapter gives a different toast, and the server is never marked running.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BluetoothService service = start();
        assertEquals(app.getString(R.string.noti_turnon_bt), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());

        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        service = start();
        assertEquals(app.getString(R.string.noti_not_support_bt), ShadowToast.getTextOfLatestToast());
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertFalse(BluetoothManager.mbRunning);
    }

    @Test
    public void followsBluetoothTurnedOffAndOn() {
        BluetoothService service = start();

        // The broadcast is delivered only when the main looper idles. The notification text and
        // mbRunning must follow the adapter state both ways.
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.noti_not_running), notiText(service));
        assertFalse(BluetoothManager.mbRunning);

        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.noti_running), notiText(service));
        assertTrue(BluetoothManager.mbRunning);
    }

    @Test
    public void boundServicePostsAStatusNotificationThatOpensMain() {
        start();
        // The Binder returned by onBind gives back the service instance itself.
        BluetoothService service = ((BluetoothService.Binder) controller.get().onBind(new Intent())).getService();
        // Posts notification id 7. It must be ongoing, and its content intent must open
        // MainActivity.
        service.showNoti(7, "연결됨");

        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification noti = shadowOf(manager).getNotification(7);
        assertNotNull(noti);
        assertTrue((noti.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(),
                shadowOf(noti.contentIntent).getSavedIntent().getComponent().getClassName());

        // Destroying the service stops the manager and clears mbRunning, so tearDown skips it.
        controller.destroy();
        assertFalse(BluetoothManager.mbRunning);
    }
}
