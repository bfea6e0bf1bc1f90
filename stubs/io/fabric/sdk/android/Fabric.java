// Stand-in for the crash-report SDK's Fabric, which no registry here serves:
// only what BluetoothService.onCreate calls. It starts nothing and reports nothing.
package io.fabric.sdk.android;

import android.content.Context;

import com.crashlytics.android.Crashlytics;

public class Fabric {

    public static void with(Context context, Crashlytics kit) {
    }
}
