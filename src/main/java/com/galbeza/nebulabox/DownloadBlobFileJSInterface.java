/*
 * Saves a blob: download from the WebView in two steps. A generated javascript: URL makes the page
 * fetch the blob and read it as a data URL. The page then calls getBase64FromBlobData, which
 * strips the data-URL prefix, decodes the Base64 and writes the bytes into the user data
 * directory. Success or failure is shown as a toast on the UI thread, because the bridge call does
 * not arrive on it.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.util.Base64;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

/**
 * blob: 地址的下载（游戏存档等），以 blobConvert 的名字加入 WebView。
 * 网页内读取blob并转为base64交回本类，写入用户数据目录。
 */
public class DownloadBlobFileJSInterface {
    private final Activity activity;

    public DownloadBlobFileJSInterface(Activity activity) {
        this.activity = activity;
    }

    // 生成在网页中读取blob内容并交给 blobConvert.getBase64FromBlobData 的脚本地址
    public static String getBase64StringFromBlobUrl(String blobUrl, String filename) {
        // JSONObject.quote turns both values into JavaScript string literals, escaping any quotes
        // and backslashes they contain.
        String script = "(function() {"
                + "var xhr = new XMLHttpRequest();"
                + "xhr.open('GET', " + JSONObject.quote(blobUrl) + ", true);"
                + "xhr.responseType = 'blob';"
                + "xhr.onload = function() {"
                + "var reader = new FileReader();"
                + "reader.onloadend = function() {"
                + "blobConvert.getBase64FromBlobData(reader.result, " + JSONObject.quote(filename) + ");"
                + "};"
                + "reader.readAsDataURL(xhr.response);"
                + "};"
                + "xhr.send();"
                + "})()";
        // javascript: 地址执行前会做百分号解码，文件名里的%需要保留
        return "javascript:" + script.replace("%", "%25");
    }

    @JavascriptInterface
    public void getBase64FromBlobData(String base64Data, String filename) {
        File file = new File(MyApplication.getUserDataDir(), filename);
        try {
            // 去掉 data:...;base64, 前缀
            byte[] data = Base64.decode(base64Data.substring(base64Data.indexOf(",") + 1), Base64.DEFAULT);
            // Overwrites any existing file of the same name.
            FileOutputStream out = new FileOutputStream(file);
            out.write(data);
            out.close();
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "已保存到：" + file.getAbsolutePath(), Toast.LENGTH_LONG).show());
        } catch (Exception e) {
            activity.runOnUiThread(() ->
                    Toast.makeText(activity, "保存失败：" + e.getMessage(), Toast.LENGTH_LONG).show());
        }
    }
}
