/*
 * Robolectric tests of AgreementActivity as the launcher screen. The agree button is enabled, at
 * full alpha, only while all three consent boxes are ticked. The all box mirrors and drives those
 * three. The agree or disagree choice is stored in preferences, and agreeing opens MainActivity,
 * as do later launches. The terms page is reloaded after load errors, at most four times.
 */
package com.solronix.FineCall_Phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AgreementActivityTest {
    private static final String TERMS = "http://terms.example:8196/terms/t_oneshotcall/terms.html";

    /**
     * Reads the same preferences the activity writes, so the tests can check the stored decision.
     */
    private final DataInstance data = new DataInstance(RuntimeEnvironment.getApplication());

    // AgreementActivity started as the launcher starts it
    private AgreementActivity launch() {
        // The intent is resolved from the package manager, so each launch also checks that the
        // manifest's launcher is AgreementActivity.
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        assertEquals(AgreementActivity.class.getName(), launcher.getComponent().getClassName());
        return Robolectric.buildActivity(AgreementActivity.class, launcher).setup().get();
    }

    /**
     * Passes only if the next activity started is MainActivity and the agreement screen is
     * finishing.
     */
    private void assertOpenedMain(AgreementActivity activity) {
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void agreeButtonIsEnabledOnlyWhileAllThreeBoxesAreTicked() {
        AgreementActivity activity = launch();
        CheckBox all = activity.findViewById(R.id.check_allow_all);
        CheckBox[] boxes = {activity.findViewById(R.id.check_am_personal_1),
                activity.findViewById(R.id.check_am_personal_2), activity.findViewById(R.id.check_am_age14)};
        Button agree = activity.findViewById(R.id.intro_agreement_btn_yes);

        // The disabled state is asserted before each click. This covers zero, one and two ticked
        // boxes at alpha 0.7; only the third click enables the button.
        for (CheckBox box : boxes) {
            assertFalse(agree.isEnabled());
            assertEquals(0.7f, agree.getAlpha(), 0.001f);
            box.performClick();
        }
        assertTrue(agree.isEnabled());
        assertEquals(1f, agree.getAlpha(), 0.001f);
        assertTrue(all.isChecked());

        // Unticking any one box disables the button again and unticks the all box.
        boxes[1].performClick();
        assertFalse(agree.isEnabled());
        assertFalse(all.isChecked());

        // The all box ticks or unticks all three boxes together, and the button follows.
        all.performClick();
        assertTrue(agree.isEnabled());
        for (CheckBox box : boxes) assertTrue(box.isChecked());
        all.performClick();
        assertFalse(agree.isEnabled());
        for (CheckBox box : boxes) assertFalse(box.isChecked());
    }

    @Test
    public void agreeStoresTheAgreementAndOpensMainThenLaterLaunchesSkipTheTerms() {
        AgreementActivity activity = launch();
        ((CheckBox) activity.findViewById(R.id.check_allow_all)).performClick();
        activity.findViewById(R.id.intro_agreement_btn_yes).performClick();

        assertTrue(data.getAgreement1802());
        assertOpenedMain(activity);

        // A second launch goes straight to MainActivity because the agreement is already stored.
        assertOpenedMain(launch());
    }

    @Test
    public void disagreeStoresFalseAndCloses() {
        AgreementActivity activity = launch();
        activity.findViewById(R.id.intro_agreement_btn_no).performClick();

        // contains() tells a stored false apart from a key that was never written; both read false
        // through getAgreement1802.
        assertTrue(activity.getSharedPreferences(DataInstance.PREF_NAME, 0).contains("PREF_KEY_AGREE_1802"));
        assertFalse(data.getAgreement1802());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void termsPageIsLoadedAndReloadedAfterLoadErrorsUpToALimit() {
        AgreementActivity activity = launch();
        WebView web = activity.findViewById(R.id.webAgreement);
        ShadowWebView shadow = shadowOf(web);
        assertEquals(TERMS, shadow.getLastLoadedUrl());

        // Each pass loads a blank page, then reports a load error for the terms page. Errors 1 to
        // 4 reload the terms, so the last URL is the terms page again. Errors 5 and 6 leave the
        // blank page, and the load count stops at 4.
        for (int i = 1; i <= 6; i++) {
            web.loadUrl("about:blank");
            shadow.getWebViewClient().onReceivedError(web, -2, "host lookup", TERMS);
            assertEquals(i <= 4 ? TERMS : "about:blank", shadow.getLastLoadedUrl());
        }
        assertEquals(4, activity.webViewLoadCount);
    }
}
