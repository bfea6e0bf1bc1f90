/*
 * Runs as a sticky foreground service that keeps a BluetoothManager running while the adapter is
 * on and turns received text into phone calls. onCreate registers a receiver for adapter state
 * changes and starts the manager only if the adapter exists and is enabled; otherwise it shows a
 * toast and stops itself. onStartCommand builds the FineNotiControl notification used by
 * startForeground. The state receiver then changes that notification's text and starts or stops
 * the manager as Bluetooth turns on or off. The manager reports back through mHandler, which takes
 * the number after the prefix from read data and places a call with ACTION_CALL.
 */
package com.solronix.FineCall_Phone;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

public class BluetoothService extends Service {
    private static final String TAG = BluetoothService.class.getSimpleName();

    // phone number prefix define
    private static final String PHONE_NUM_PRIFIX = "finecall:";

    private String mConnectedDeviceName = null;

    // Intent request codes
    public static final int REQUEST_CONNECT_DEVICE_SECURE = 1;
    public static final int REQUEST_CONNECT_DEVICE_INSECURE = 2;
    public static final int REQUEST_ENABLE_BT = 3;

    private BluetoothAdapter mBluetoothAdapter = null;
    private BluetoothManager mBtMgr = null;

    private NotificationManager mNotiManager;

    @Override
    public void onCreate() {
        super.onCreate();

        Fabric.with(this, new Crashlytics());

        Log.d(TAG, "onCreate");

        IntentFilter filter = new IntentFilter( BluetoothAdapter.ACTION_STATE_CHANGED );
        // Registered before the adapter checks, so onDestroy can unregister it even when the
        // service stops itself right away.
        registerReceiver( mbluetoothStateReceiver, filter );

        // 상태바를 컨트롤하기위한 노티피케이션 매니저
        mNotiManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Get local Bluetooth adapter
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // If the adapter is null, then Bluetooth is not supported
        if (mBluetoothAdapter == null) {
            Toast.makeText(this, R.string.noti_not_support_bt, Toast.LENGTH_SHORT).show();
            this.stopSelf();
        }
        // If BT is not on, stop the service.
        else if (!mBluetoothAdapter.isEnabled()) {
            Toast.makeText(this, R.string.noti_turnon_bt, Toast.LENGTH_SHORT).show();
            this.stopSelf();
        } else {
            // A manager is created at most once per service instance and is reused by the state
            // receiver.
            if( mBtMgr == null )
                mBtMgr = new BluetoothManager( this, mHandler);

            // The static running flag on BluetoothManager is checked so that start is not called
            // on a manager that is already running.
            if( BluetoothManager.mbRunning == false ) {
                Log.d(TAG, "Bluetooth Manager start");
                mBtMgr.start();
            }
            else
                Log.d(TAG, "Bluetooth Manager is already running");
        }
    }

    private FineNotiControl mFineNotiControl;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A new control is built on every start command and the state receiver uses the latest
        // one. While it is still null, before the first start command, the receiver does nothing.
        mFineNotiControl = new FineNotiControl(getApplicationContext());

        // Notification id 1 is reused by the state receiver, so each startForeground call replaces
        // the same notification.
        startForeground(1, mFineNotiControl.getNoti());

        // START_STICKY asks the system to recreate the service after it has been killed.
        return START_STICKY;
    }

    // 블루투스 on/off 상태에 따라 블루투스 매니저 구동/정지
    private final BroadcastReceiver mbluetoothStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if( action.equals( BluetoothAdapter.ACTION_STATE_CHANGED ) ) {
                // ERROR is the fallback when the extra is missing and matches neither case, so
                // such broadcasts are ignored, as are the turning-on and turning-off states.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                    {
                        if( mFineNotiControl != null ) {
                            mFineNotiControl.setRun( false );
                            // Calling startForeground again with id 1 posts the rebuilt
                            // notification, which now shows the not-running text.
                            startForeground(1, mFineNotiControl.getNoti());
                            if (mBtMgr != null) {
                                mBtMgr.stop();
                            }
                        }
                        break;
                    }
                    case BluetoothAdapter.STATE_ON:
                    {
                        if( mFineNotiControl != null ) {
                            mFineNotiControl.setRun( true );
                            startForeground(1, mFineNotiControl.getNoti());
                            // Created here with the application context if onCreate never built
                            // one, for example when Bluetooth was off when the service was
                            // created.
                            if( mBtMgr == null )
                                mBtMgr = new BluetoothManager( getApplicationContext(), mHandler);

                            if( BluetoothManager.mbRunning == false )
                                mBtMgr.start();
                        }
                        break;
                    }
                }
            }
        }
    };

    private final IBinder mBinder = new Binder();
    public class Binder extends android.os.Binder {
        public BluetoothService getService() {
            return BluetoothService.this;
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        Log.d(TAG, "onBind");
        return mBinder;
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");

        unregisterReceiver( mbluetoothStateReceiver );

        if( mBtMgr != null ) {
            mBtMgr.stop();
            mBtMgr = null;
        }

        // Close All Notification
        cancelNotificationAll();

        super.onDestroy();
    }

    // The Handler that gets information back from the BluetoothManager
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: // state change
                    break;
                case 2: // read
                    // arg1 holds the count of valid bytes in the buffer, so only that many are
                    // decoded, using the platform default charset.
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);

                    Log.d(TAG, "Read :" + readMessage);
                    // Example: the text "abc finecall:5551234" gives the substring after the first
                    // prefix, "5551234", which is passed unchanged to makeaCall. Text without the
                    // prefix is only logged.
                    if (readMessage.contains(PHONE_NUM_PRIFIX)) {
                        String phoneNum = readMessage.substring(readMessage.indexOf(PHONE_NUM_PRIFIX) + PHONE_NUM_PRIFIX.length(), readMessage.length());

                        makeaCall( phoneNum );
                    }
                    break;
                case 4: // device name
                    // save the connected device's name
                    mConnectedDeviceName = msg.getData().getString("device_name");
                    break;
                case 5: // toast
                    if (null != getApplicationContext()) {
                        Toast.makeText(getApplicationContext(), msg.getData().getString("toast"),
                                Toast.LENGTH_LONG).show();
                    }
                    break;
            }
        }
    };


    /**
     * Builds a tel: URI from the raw text and starts ACTION_CALL only when CALL_PHONE is granted;
     * without that permission no call is placed and nothing is reported.
     */
    private void makeaCall(String phoneNum) {
        // Creating intent with action as CALL
        Uri call = Uri.parse("tel:" + phoneNum);
        Intent callIntent = new Intent(Intent.ACTION_CALL, call);
        // Check Permission and start activity for call,
        // if permission is given
        if (ContextCompat.checkSelfPermission(BluetoothService.this, Manifest.permission.CALL_PHONE) ==
                PackageManager.PERMISSION_GRANTED) {
            // set flags for launcing a new task
            callIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // NEW_TASK is needed because a service has no activity task to start into.
            startActivity(callIntent);
        }
    }


    // 누르면 MainActivity 를 여는 상태바 노티 표시
    public void showNoti(int id, String text) {
        // Tapping the notification brings an existing MainActivity to the front instead of
        // stacking a new one. The notification is ongoing and not auto-cancelled, so it stays
        // until it is cancelled in code.
        Intent notificationIntent = new Intent(getApplicationContext(), MainActivity.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, notificationIntent, 0);

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(getApplicationContext())
                        .setSmallIcon(R.mipmap.ic_launcher)
                        .setContentTitle("T원샷콜 (폰용)")
                        .setContentText(text)
                        .setContentIntent(contentIntent)
                        .setDefaults(Notification.DEFAULT_LIGHTS)
                        .setAutoCancel(false)
                        .setOngoing(true)
                        .setWhen(System.currentTimeMillis());

        notification(id, mBuilder.build());
    }


    /**
     * Cancels any notification with the same id before posting, so the new one replaces it. Does
     * nothing before onCreate has set mNotiManager.
     */
    public void notification( int id, Notification noti ) {
        if ( mNotiManager != null ) {
            cancelNotification( id );
            mNotiManager.notify(id, noti);
        }
    }

    public void cancelNotification(int id) {
        if (mNotiManager != null) {
            mNotiManager.cancel(id);
        }
    }

    /**
     * Cancels only the notification with id 0.
     */
    public void cancelNotificationAll() {

        if (mNotiManager != null) {
            cancelNotification(0);
        }
    }
}
