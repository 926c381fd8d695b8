/*
 * Shows the bundled privacy-policy HTML page from the app's assets in a full-screen WebView.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 类名称：PrivacyPolicyActivity
 * 类描述：隐私政策
 */
public class PrivacyPolicyActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_privacy_policy);

        WebView webPrivacyPage = (WebView) findViewById(R.id.webPrivacyPage);

        // The page is read from the APK's asset folder through the file URL scheme, not from the
        // network.
        webPrivacyPage.loadUrl("file:android_asset/privacy_policy.html");
    }
}
