// Stand-in for the crash-report SDK's Crashlytics kit, which no registry here serves:
// only what BluetoothService.onCreate creates. It collects nothing.
package com.crashlytics.android;

public class Crashlytics {
}
