/*
 * Gates entry to MainActivity behind a terms-consent screen: onCreate reads the stored consent
 * flag through DataInstance, and if it is already true it launches MainActivity and finishes
 * without showing any UI. Otherwise it inflates the agreement layout, and init_AgreementUI wires a
 * WebView showing the terms, three consent checkboxes and a select-all box. Each click on a single
 * checkbox runs checkAgreement, which enables the agree button only when all three are checked,
 * and then checkAllcheck, which keeps the select-all box in step. The agree button stores consent
 * through setAgree and opens MainActivity; the disagree button stores false and finishes.
 */
package com.solronix.FineCall_Phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;

public class AgreementActivity extends Activity {

    private Context mContext;

    /**
     * Counts reloads after load errors; it starts at 0 and only the error callback increments it,
     * so retries stop once it passes 3.
     */
    protected int  webViewLoadCount;
    private WebView mWebView = null ;

    private CheckBox mcbAll, mcbAgree_Personal_1, mcbAgree_Personal_2, mcbAgree_Age14;
    public Button mbtnAgree, mbtnDisAgree;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept as a field so setAgree and setDisagree, which run from click listeners, can build a
        // DataInstance with this activity.
        mContext = this;

        // 이전에 이미 동의 한 경우 인트로 스킵
        DataInstance inst = new DataInstance( mContext );
        /* Agreement is done. */
        if ( inst.getAgreement1802() ) {

            // Consent is already stored, so the terms screen is skipped; finish removes this
            // activity so that Back does not return to it.
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();

        } else {

            setContentView(R.layout.activity_agreement);

            /* Show Agreement Activity */
            init_AgreementUI();
        }
    }

    /**
     * Must run after setContentView, because every view is looked up by id in the agreement
     * layout. Listeners refer to fields that are assigned further down, which works because no
     * click can arrive before this method returns.
     */
    private void init_AgreementUI() {
        mWebView = (WebView) findViewById(R.id.webAgreement);

        WebSettings setting = mWebView.getSettings();
        setting.setJavaScriptEnabled(true);
        mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // History and cache are cleared so the terms page is fetched again instead of being shown
        // from a cached copy.
        mWebView.clearHistory();
        mWebView.clearCache(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // 로딩 실패 시 재시도
                if ( webViewLoadCount <= 3) {
                    // The check above lets this run while the count is 0 to 3, so a page that
                    // keeps failing is reloaded at most four times after the first load; each
                    // reload can trigger this callback again.
                    webViewLoadCount++;
                    mWebView.loadUrl("http://terms.example:8196/terms/t_oneshotcall/terms.html");
                }
            }
        });
        mWebView.loadUrl("http://terms.example:8196/terms/t_oneshotcall/terms.html");


        // 전체선택 CheckBox 설정
        mcbAll = (CheckBox) findViewById(R.id.check_allow_all);

        mcbAll.setClickable(true);
        mcbAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Select-all sets the three boxes and the agree button directly instead of calling
                // checkAgreement. When checked it ticks all three and enables the button at full
                // opacity; when unchecked it clears them and disables the button, dimmed to 0.7.
                if (mcbAll.isChecked()) {
                    mcbAgree_Personal_1.setChecked(true);
                    mcbAgree_Personal_2.setChecked(true);
                    mcbAgree_Age14.setChecked(true);
                    mbtnAgree.setEnabled(true);
                    mbtnAgree.setAlpha(1);
                } else {
                    mcbAgree_Personal_1.setChecked(false);
                    mcbAgree_Personal_2.setChecked(false);
                    mcbAgree_Age14.setChecked(false);
                    mbtnAgree.setEnabled(false);
                    mbtnAgree.setAlpha((float) 0.7);
                }
            }
        });

        // 개인정보 수집 및 이용 동의
        mcbAgree_Personal_1 = (CheckBox) findViewById(R.id.check_am_personal_1);

        mcbAgree_Personal_1.setClickable(true);
        mcbAgree_Personal_1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // checkAgreement updates the button and checkAllcheck updates the select-all box.
                // Both read the same three boxes, so their order does not change the outcome; the
                // two other checkbox listeners do the same.
                checkAgreement();
                checkAllcheck();
            }
        });

        // 개인정보의 제 3자 제공 동의
        mcbAgree_Personal_2 = (CheckBox) findViewById(R.id.check_am_personal_2);

        mcbAgree_Personal_2.setClickable(true);
        mcbAgree_Personal_2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAgreement();
                checkAllcheck();
            }
        });

        // 만14세 이상
        mcbAgree_Age14 = (CheckBox) findViewById(R.id.check_am_age14);

        mcbAgree_Age14.setClickable(true);
        mcbAgree_Age14.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                checkAgreement();
                checkAllcheck();
            }
        });

        // Agreement Information Initial
        mcbAll.setChecked(false);
        mcbAgree_Personal_1.setChecked(false);
        mcbAgree_Personal_2.setChecked(false);


        // 약관 동의 YES
        mbtnAgree = (Button) findViewById(R.id.intro_agreement_btn_yes);

        mbtnAgree.setClickable(true);
        // Starts disabled and dimmed to match the cleared boxes above; only checkAgreement or the
        // select-all listener enables it.
        mbtnAgree.setEnabled(false);
        mbtnAgree.setAlpha((float) 0.7);
        mbtnAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // setAgree writes consent only if all three boxes are checked. The button is
                // enabled only in that state, so the flag is stored as true before MainActivity
                // starts.
                setAgree();

                Intent i = new Intent(AgreementActivity.this, MainActivity.class);
                startActivity(i);

                finish();
            }
        });

        // 약관 동의 NO
        mbtnDisAgree = (Button) findViewById(R.id.intro_agreement_btn_no);
        mbtnDisAgree.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores false so the next launch shows this screen again; finish closes the
                // activity without opening MainActivity.
                setDisagree();

                finish();
            }
        });
    }

    /**
     * Returns true only when all three consent boxes are checked, and also sets the agree button:
     * enabled at alpha 1 when true, disabled at alpha 0.7 otherwise. For example, personal 1 and 2
     * checked with the age box clear makes agree false and dims the button.
     */
    public boolean checkAgreement() {
        boolean agree = true;

        if (mcbAgree_Personal_1.isChecked()) {
            if (mcbAgree_Personal_2.isChecked()) {
                if (mcbAgree_Age14.isChecked()) {
                    mbtnAgree.setEnabled(true);
                    mbtnAgree.setAlpha(1);
                } else {
                    agree = false;
                }
            } else {
                agree = false;
            }
        } else {
            agree = false;
        }

        if (!agree) {
            mbtnAgree.setEnabled(false);
            mbtnAgree.setAlpha((float) 0.7);
        }

        return agree;
    }

    /**
     * Runs the same three-box test as checkAgreement but acts on the select-all box: it is checked
     * when all three are checked and cleared as soon as any one is cleared.
     */
    private boolean checkAllcheck() {
        boolean agree = true;

        if (mcbAgree_Personal_1.isChecked()) {
            if (mcbAgree_Personal_2.isChecked()) {
                if (mcbAgree_Age14.isChecked()) {
                    mcbAll.setChecked(true);
                } else {
                    agree = false;
                }
            } else {
                agree = false;
            }
        } else {
            agree = false;
        }

        if (!agree) {
            mcbAll.setChecked(false);
        }

        return agree;
    }

    public void setDisagree() {
        DataInstance inst = new DataInstance(mContext);
        inst.putAgreement1802( false );
    }

    /**
     * Persists consent only when all three boxes are checked; otherwise nothing is written and the
     * stored flag keeps its previous value.
     */
    public void setAgree() {

        if ( mcbAgree_Personal_1.isChecked() &&
                mcbAgree_Personal_2.isChecked() &&
                mcbAgree_Age14.isChecked() ) {

            DataInstance inst = new DataInstance(mContext);
            inst.putAgreement1802(true);
        }

    }
}
