/*
 * Runs a Bluetooth RFCOMM server on its own thread and passes each connection's events to the
 * handler given at construction. The loop opens a listening socket, accepts one device and then
 * closes the listening socket. It sends the device's name, then forwards each chunk it reads as a
 * fresh byte array. When the link ends while this thread is still current, it closes the sockets,
 * posts a toast message and listens again. stop() clears the thread field before closing the
 * sockets, so the thread ends quietly. The static mbRunning flag is set by start() and cleared by
 * stop() or by a failed listen.
 */
package com.solronix.FineCall_Phone;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 블루투스 RFCOMM 서버
 * 페어링된 기기의 연결을 기다렸다가 받은 데이터를 BluetoothService 의 핸들러로 넘긴다
 */

public class BluetoothManager {
    private static final String TAG = BluetoothManager.class.getSimpleName();

    // Serial Port Profile UUID
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * Shared by every instance and read from outside the class. Tests reset it and check it to see
     * whether the server is running.
     */
    public static boolean mbRunning = false;

    private Context mContext;
    private Handler mHandler;

    /**
     * Volatile so the server thread sees stop() set this to null and leaves its loop.
     */
    private volatile Thread mThread;
    private BluetoothServerSocket mServerSocket;
    private BluetoothSocket mSocket;

    public BluetoothManager( Context context, Handler handler ) {
        mContext = context;
        mHandler = handler;
    }

    public synchronized void start() {
        mbRunning = true;

        mThread = new Thread() {
            @Override
            public void run() {
                // The identity check comes first, so a thread that stop() has replaced or cleared
                // never opens a new listening socket. If listen() fails, the loop ends and
                // mbRunning is left false.
                while ( mThread == this && listen() ) {
                    try {
                        mSocket = mServerSocket.accept();
                        // Only one device is served at a time. The next loop pass reopens the
                        // listening socket through listen().
                        mServerSocket.close();

                        sendString(4, "device_name", mSocket.getRemoteDevice().getName());

                        // 읽은 바이트는 핸들러가 메인 스레드에서 읽으므로 따로 복사해 넘긴다
                        InputStream in = mSocket.getInputStream();
                        byte[] buffer = new byte[1024];
                        int bytes;
                        while ((bytes = in.read(buffer)) != -1) {
                            // arg1 carries the byte count and obj a copy trimmed to that count.
                            // For example, a read of 20 bytes into the 1024-byte buffer sends arg1
                            // 20 and a 20-byte array.
                            mHandler.obtainMessage(2, bytes, -1, Arrays.copyOf(buffer, bytes)).sendToTarget();
                        }
                    } catch (IOException e) {
                        // This is also reached when stop() closes the socket under a blocked
                        // accept or read. In that case the check below fails, so no toast is sent.
                        Log.d(TAG, "Connection closed", e);
                    }

                    // 실행 중에 연결이 끊기면 알리고 다시 대기
                    if ( mThread == this ) {
                        close();
                        sendString(5, "toast", mContext.getString(R.string.noti_connection_lost));
                    }
                }
            }
        };
        mThread.start();
    }

    /**
     * mThread is cleared before close(). The server thread then sees it is no longer current when
     * its accept or read fails, skips the lost-connection toast and exits.
     */
    public synchronized void stop() {
        mbRunning = false;

        if ( mThread != null )
            mThread.interrupt();
        mThread = null;

        close();
    }

    /**
     * Replaces mServerSocket on each call. A failure clears mbRunning and returns false, which
     * ends the server loop.
     */
    private boolean listen() {
        try {
            mServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord(TAG, SPP_UUID);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Listen failed", e);
            mbRunning = false;
            return false;
        }
    }

    /**
     * Closes both sockets. This makes a blocked accept or read throw, so the server thread wakes
     * up. The fields keep their references afterwards.
     */
    private void close() {
        try {
            if ( mServerSocket != null )
                mServerSocket.close();
            if ( mSocket != null )
                mSocket.close();
        } catch (IOException e) {
            Log.e(TAG, "Close failed", e);
        }
    }

    /**
     * Wraps one string under one key in the message's Bundle. The handler reads the value by that
     * key.
     */
    private void sendString( int what, String key, String value ) {
        Message msg = mHandler.obtainMessage(what);
        Bundle bundle = new Bundle();
        bundle.putString(key, value);
        msg.setData(bundle);
        mHandler.sendMessage(msg);
    }
}
