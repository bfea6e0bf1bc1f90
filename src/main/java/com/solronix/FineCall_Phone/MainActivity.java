/*
 * Shows the Bluetooth auto-start checkbox and keeps the stored preference and the running
 * BluetoothService in step with it. Each click saves the new state, then starts or stops the
 * service. On every creation the service is started if the preference is set. CALL_PHONE is
 * requested whenever it has not been granted.
 */
package com.solronix.FineCall_Phone;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.widget.CheckBox;

public class MainActivity extends Activity {

    private Context mContext;

    private CheckBox mcbBtAutoStart;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.activity_main);

        // Reads and writes the stored auto-start preference that the click listener and the check
        // below use.
        final DataInstance inst = new DataInstance( mContext );
        final Intent service = new Intent(this, BluetoothService.class);

        // 블루투스 자동 시작 설정
        mcbBtAutoStart = (CheckBox) findViewById(R.id.check_bt_auto_start);
        mcbBtAutoStart.setChecked( inst.getBtAutoStartPref() );
        mcbBtAutoStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is saved before the service is started or stopped, so a later
                // onCreate sees the same state.
                inst.putBtAutoStartPref( mcbBtAutoStart.isChecked() );

                if (mcbBtAutoStart.isChecked())
                    startService(service);
                else
                    stopService(service);
            }
        });

        // Calling startService on an already running service just delivers another start command.
        if ( inst.getBtAutoStartPref() )
            startService(service);

        // 전화 걸기 권한이 없으면 요청 (BluetoothService.makeaCall)
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.CALL_PHONE) !=
                PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CALL_PHONE}, 0);
        }
    }
}
