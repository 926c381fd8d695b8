/*
 * Shows a WebView from the imported SDK inside webViewContainer and loads a fixed inspector debug
 * page, with JavaScript, file access, zoom, database and DOM storage turned on.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;

public class X5DebugActivity extends Activity {
    WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_x5_debug);
        //x5内核查看
        mWebView = new WebView(this);
        ViewGroup webViewContainer = findViewById(R.id.webViewContainer);

        webViewContainer.addView(mWebView);

        WebSettings webSetting = mWebView.getSettings();
        webSetting.setJavaScriptEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setSupportZoom(true);
        webSetting.setDatabaseEnabled(true);
        webSetting.setAllowFileAccess(true);
        webSetting.setDomStorageEnabled(true);
        mWebView.loadUrl("https://debugtbs.qq.com/?inspector=true");
    }

    @Override
    protected void onDestroy() {
        // Destroys the WebView created in onCreate before the activity itself is torn down.
        mWebView.destroy();
        super.onDestroy();
    }
}
