/*
 * Builds the goods page address from the userId, deviceId and ticket intent extras, URL-encoded,
 * and loads it in an X5 WebView that exposes shellapi. A pay call from the page runs the payment
 * on a new thread and posts the result map to the handler inherited from DispatchBoxActivity.
 * onDestroy clears that handler's queue before the WebView is destroyed.
 */
package com.galbeza.nebulabox;

import android.os.Bundle;
import android.os.Message;
import android.webkit.JavascriptInterface;

import com.alipay.sdk.app.PayTask;
import com.galbeza.nebulabox.nboxclient.NBoxClientInst;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * 充值页面：在 X5 WebView 中打开该用户的商品页，页面通过 shellapi.pay(orderInfo) 发起支付宝支付，
 * 结果经 alipayCallbackHandler 回传给页面的 onAlipayCallback。
 */
public class GoodsActivity extends DispatchBoxActivity {
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 本活动构造时成为 DispatchBoxActivity.getCurrent()，沿用已连上总部的客户端
        client = NBoxClientInst.get();

        webView = new WebView(this);
        setContentView(webView);
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setWebViewClient(new WebViewClient());
        webView.addJavascriptInterface(new GoodsJsInterface(), "shellapi");
        setWebView(webView);

        webView.loadUrl("http://www.boxcloud.example/home/goods?userId=" + encode(getIntent().getStringExtra("userId"))
                + "&deviceId=" + encode(getIntent().getStringExtra("deviceId"))
                + "&ticket=" + encode(getIntent().getStringExtra("ticket")));
    }

    @Override
    protected void onDestroy() {
        // Removes every pending message and callback of the handler, including a pay result that
        // was still queued.
        alipayCallbackHandler.removeCallbacksAndMessages(null);
        webView.destroy();
        super.onDestroy();
    }

    private static String encode(String value) {
        // A missing extra becomes an empty parameter rather than the text null.
        if (value == null)
            return "";
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }

    public class GoodsJsInterface {
        @JavascriptInterface
        public void pay(String orderInfo) {
            // payV2 blocks until the payment flow ends, so it runs on its own thread and the
            // bridge call returns at once.
            new Thread(() -> {
                Map<String, String> result = new PayTask(GoodsActivity.this).payV2(orderInfo, true);
                Message msg = new Message();
                // A message with what = 1 and the result map as obj is how a payment result
                // reaches the handler.
                msg.what = 1;
                msg.obj = result;
                alipayCallbackHandler.sendMessage(msg);
            }).start();
        }
    }
}
