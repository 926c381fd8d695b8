/*
 * Shows the bundled service-agreement HTML page from the app's assets in a WebView when the
 * activity is created.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * 类名称：ServiceProtocolActivity
 * 类描述：服务协议
 */
public class ServiceProtocolActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_service_protocol);

        WebView webServiceProtocolPage = (WebView) findViewById(R.id.webServiceProtocolPage);
        // Loads the local asset file through the file URL scheme, so no network access is needed
        // to show it.
        webServiceProtocolPage.loadUrl("file:android_asset/service_protocol.html");
    }
}
