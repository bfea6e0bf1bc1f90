/*
 * Activity that reads an optional string extra named Foo from its launch intent and compares it
 * with "bar". A missing bundle yields null, which the equals call handles without error.
 */
package com.solronix.FineCall_Phone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class FineNotiControlView extends Activity {

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent i = getIntent();
        Bundle bundle = i.getExtras();
        String foo = bundle == null ? null : (String) bundle.get("Foo");

        if( "bar".equals(foo)) {

        }

    }
}
