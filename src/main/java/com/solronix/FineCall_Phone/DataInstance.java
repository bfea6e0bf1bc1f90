/*
 * Wraps one private SharedPreferences file that holds two boolean settings: the terms-consent flag
 * and a Bluetooth auto-start flag. Each getter and setter opens the file through the stored
 * Context, so an instance can be created wherever a Context exists, as AgreementActivity does.
 * createInstance also keeps one shared instance. Writes use apply, so they take effect in memory
 * at once and are saved to disk asynchronously.
 */
package com.solronix.FineCall_Phone;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Shared Preference 기능을 구현하기 위한 클래스
 * 어플에서 자주 참조되는 정보를 담아놓는 용도
 */

public class DataInstance {

    // Shared preference name to load/save into
    public static final String PREF_NAME = "FINEDRIVE.FINE_CALL_SMARTPHONE";

    private static final String PREF_KEY_AGREE_1802 = "PREF_KEY_AGREE_1802";
    private static final String KEY_BT_AUTO_START = "KEY_BT_AUTO_START";

    // Singleton
    private static DataInstance _instance;
    private Context mContext;

    /**
     * Stores the given context as is; all reads and writes go through it.
     */
    public DataInstance( Context context ) {
        mContext = context;
    }

    /**
     * Creates one instance on first use and returns it on later calls, ignoring the context passed
     * then. Not synchronized.
     */
    public static DataInstance createInstance( Context context ) {
        if( _instance == null )
            _instance = new DataInstance( context );

        return _instance;
    }

    // 약관 동의 여부 저장
    public void putAgreement1802( boolean val ) {
        SharedPreferences prefs = mContext.getSharedPreferences( PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(PREF_KEY_AGREE_1802, val);

        prefEditor.apply();
    }

    public boolean getAgreement1802() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install shows the agreement screen.
        return prefs.getBoolean(PREF_KEY_AGREE_1802, false);
    }

    public void putBtAutoStartPref( boolean val ) {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor prefEditor = prefs.edit();
        prefEditor.putBoolean(KEY_BT_AUTO_START, val);

        prefEditor.apply();
    }

    public boolean getBtAutoStartPref() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        // Defaults to true when nothing has been stored yet.
        return prefs.getBoolean(KEY_BT_AUTO_START, true);
    }
}
