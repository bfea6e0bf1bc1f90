/*
 * Checks that FineNotiControlView can be built and brought to the resumed state from an intent
 * with no extras. Each lifecycle step must run without reading any extra.
 */
package com.solronix.FineCall_Phone;

import static org.junit.Assert.assertNotNull;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FineNotiControlViewTest {
    // the intent as FineNotiControl.setListener builds it: no extras
    @Test
    public void opensFromAnIntentWithoutExtras() {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), FineNotiControlView.class);
        // setup() runs create, start, post-create, resume and make-visible in order.
        assertNotNull(Robolectric.buildActivity(FineNotiControlView.class, i).setup().get());
    }
}
