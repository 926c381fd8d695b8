/*
 * Serves as the app's hub Activity. It keeps a static handle to the latest instance, creates a
 * persistent device id, starts the central-server Client, checks for app updates, and reports
 * server callbacks to dialogs and to the embedded page through JavaScript. To launch a game,
 * playGame probes the worker's LAN and WAN endpoints in parallel, reconciles the local save with
 * the worker's HTTP service, then opens PlayerActivity. If both probes fail it falls back to a
 * backward connect, and then to a relay request. Setup order matters: onCreate (Settings),
 * initHostConst (URLs), initOkHttpClient (okclient), setWebView and initPalCentreClient (client)
 * must run before the methods that read those fields.
 */
package com.galbeza.nebulabox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.azhon.appupdate.manager.DownloadManager;
import com.limelight.PcView;
import com.galbeza.nebulabox.alipay.PayResult;
import com.galbeza.nebulabox.nboxclient.Client;
import com.galbeza.nebulabox.nboxclient.NBoxClientInst;
import com.tencent.smtt.sdk.WebView;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class DispatchBoxActivity extends Activity {

    // 当前活动实例
    private static DispatchBoxActivity _current;
    /**
     * Returns whichever instance was constructed last, because the constructor overwrites the
     * static field; null until one has been constructed.
     */
    public static DispatchBoxActivity getCurrent() {
        return _current;
    }


    // 持有的nboxclient服务实例，用以连上总部
    protected Client client;
    /**
     * Host and port used only by initPalCentreClient; they are separate from HOST_URL, which
     * initHostConst changes.
     */
    private String centreSrvHost = "www.streaming-centre.example";
    private int centreSrvPort = 8007;


    // 支持修改HOST地址
    private String  HOST_URL = "www.streaming-centre.example";

    /**
     * Null until initHostConst runs; checkUpdate builds its request from it.
     */
    String queryVersionUrl;
    private String DOWNLOAD_PAGE;
    private WebView webView;
    OkHttpClient okclient = null;
    /**
     * Snapshot of the latest playGame request; useNetTransit reads it, so playGame must have run
     * before a relay endpoint arrives.
     */
    RequestPlayInfo requestPlayInfo;
    /**
     * Holds only the dialog from the latest showPleaseWait call; dismissPleaseWait cancels that
     * one.
     */
    private AlertDialog pleaseWaitDlg;
    private AlertDialog uploadingDlg;
    /**
     * Static, so getDeviceId_2 can read it without an instance; readDeviceId fills it.
     */
    protected static String localDeviceId;
    /**
     * Created in onCreate; readDeviceId reads its preferences, so initPalCentreClient must not run
     * before onCreate.
     */
    private Settings settings = null;

    //网络转化功能相关变量
    private volatile IPEndPoint serverEndPoint;
    /**
     * Number of failed endpoint probes for the current playGame. A value of 2 means both LAN and
     * WAN failed; goBackwardConnect sets it to 3 when its own request fails.
     */
    private volatile int connectionFailCount;

    /**
     * Values of one play request, kept so a later relay callback can rebuild the launch Intent
     * without the original arguments.
     */
    public static class RequestPlayInfo {
        public String clientUserId;
        public String console;
        public String gameName;
        public String workerDeviceId;
        public String orderId;
        public int httpSrvPort;
        public RequestPlayInfo(String clientUserId,
                               String console, String gameName,
                               String workerDeviceId,
                               String orderId,
                               int httpSrvPort) {
            this.clientUserId = clientUserId;
            this.console = console;
            this.gameName = gameName;
            this.orderId = orderId;
            this.workerDeviceId = workerDeviceId;
            this.httpSrvPort = httpSrvPort;
        }
    }

    /**
     * Registers each new instance as current, so getCurrent returns it.
     */
    public DispatchBoxActivity() {
        _current = this;
    }

    public Client getClient() { return client; }

    /**
     * Returns null until readDeviceId has run in this process.
     */
    public static String getDeviceId_2() {
        return localDeviceId;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must precede readDeviceId, which reads preferences through this object.
        settings = new Settings(this);
    }

    public void initHostConst(String hostUrl) {
        this.HOST_URL = hostUrl;
        DOWNLOAD_PAGE = "http://" + HOST_URL + "/download";
        queryVersionUrl = "http://" + HOST_URL + "/downloads/andversion.json";
    }

    /**
     * Generates a random UUID only on first run and stores it with commit, which writes
     * synchronously, so every later launch reuses the same id.
     */
    private void readDeviceId() {
        SharedPreferences sharedPref = settings.getSharedPref();
        if (sharedPref.contains("deviceId") == false) {
            localDeviceId = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString("deviceId", localDeviceId);
            editor.commit();
        } else {
            localDeviceId = sharedPref.getString("deviceId", null);
        }
    }

    /**
     * The device id must be read first because the Client takes it. The account id is 0 when
     * setQuickRemoteSuccess has never stored one. The client is published through NBoxClientInst
     * before start so other code can reach it.
     */
    public void initPalCentreClient() {
        readDeviceId();
        SharedPreferences sp = getSharedPreferences("quickAccount", MODE_PRIVATE);
        long accountId = sp.getLong("id", 0);
        client = new Client(this, centreSrvHost, centreSrvPort, localDeviceId, accountId);
        NBoxClientInst.set(client);
        client.start();
    }

    public void setWebView(WebView webView) {
        this.webView = webView;
    }

    /**
     * Needs setWebView and initHostConst to have run first.
     */
    public void loadShellIndex() {
        webView.loadUrl("http://" + HOST_URL + "/home/shellindex");
    }

    public WebView getWebView() {
        return webView;
    }

    /**
     * Builds a client with default settings; if building throws, okclient stays null and later
     * network calls cannot be made.
     */
    public void initOkHttpClient() {
        try {
            OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder();
            okclient = okHttpClientBuilder.build();
        } catch (Exception e) {
            Log.d("MainActivity", e.getMessage() + " >>> (" + e.getStackTrace().toString() + ")");
        }
    }

    /**
     * Version code and name fall back to 0 and "" if the package lookup throws. With 0, any
     * positive server versionCode counts as newer.
     */
    public void checkUpdate() {
        int appVersionCode = 0;
        String appVersionName = "";
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersionCode = info.versionCode;
            appVersionName = info.versionName;
        } catch (Exception e) {
        }

        final int finalAppVersionCode = appVersionCode;
        final String finalAppVersionName = appVersionName;


        // Appending the current millisecond count makes each URL distinct, so no cached copy of
        // the version file is returned.
        Request request = new Request.Builder()
                .url(queryVersionUrl + "?v" + System.currentTimeMillis())
                .get()
                .build();

        okclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("onFailure", e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-200 replies are closed and sent to onFailure, which only logs them.
                if (response.code() != 200) {
                    response.close();
                    onFailure(call, new IOException("response.code != 200"));
                    return;
                }
                String respStr = response.body().string();

                String versionName = null;
                int versionCode = 0;
                String versionDesc = null;
                String updateUrl = null;
                try {
                    JSONObject rootObj = new JSONObject(respStr);
                    // Fields are read only when "code" is 0. Otherwise versionCode stays 0, and
                    // the comparison below cannot exceed an installed code of 0 or more.
                    if (rootObj.has("code") && rootObj.getInt("code") == 0) {
                        versionCode = rootObj.getInt("versionCode");
                        versionName = rootObj.getString("versionName");
                        versionDesc = rootObj.getString("desc");
                        updateUrl = rootObj.getString("updateUrl");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
                // Example: installed code 5 and server code 6 start a download; equal codes do
                // nothing.
                if (versionCode > finalAppVersionCode) {
                    final String tempVersionName = versionName;
                    final String tempVersioDesc = versionDesc;
                    final String tempUpdateUrl = updateUrl;
                    final int tempVersionCode = versionCode;
                    // OkHttp runs this callback on a background thread, so the download manager is
                    // built and started on the UI thread.
                    runOnUiThread(() -> {
                        String desc = finalAppVersionName + " -> " + tempVersionName
                                + "\r\n\r\n" + tempVersioDesc;
                        final DownloadManager manager = new DownloadManager.Builder(DispatchBoxActivity.this)
                                .apkUrl(tempUpdateUrl)
                                .apkName("galbeza.apk")
                                .smallIcon(R.drawable.ic_launcher)
                                .apkVersionCode(tempVersionCode)
                                .apkVersionName(tempVersionName)
                                .apkDescription(desc)
                                .build();
                        manager.download();
                    });

                }
                Log.i("result", respStr);
            }
        });
    }

    /**
     * Records the request, resets the shared probe state, then starts three threads: a LAN probe,
     * a WAN probe and a watcher that acts on the first result.
     */
    public void playGame(String orderId, String console,
                         String gameName,
                         String wanEndPointRaw,
                         String lanEndPointRaw,
                         String workerDeviceId,
                         int httpSrvPort) {
        String userId = client.getUserId();
        requestPlayInfo = new RequestPlayInfo(userId, console, gameName, workerDeviceId, orderId, httpSrvPort);

        IPEndPoint wanEndPoint = IPEndPoint.parse(wanEndPointRaw);
        IPEndPoint lanEndPoint = IPEndPoint.parse(lanEndPointRaw);
        // Both fields are reset before the threads start, so results from an earlier call cannot
        // trigger this one.
        serverEndPoint = null;
        connectionFailCount = 0;

        // The LAN probe uses a 1-second connect timeout and, on success, assigns the endpoint
        // regardless of what the WAN probe did.
        new Thread(() -> {
            try {
                Socket testSocket1 = new Socket();
                testSocket1.connect(new InetSocketAddress(lanEndPoint.address, lanEndPoint.port), 1000);
                testSocket1.close();
                serverEndPoint = lanEndPoint;
            }
            catch (Exception e) {
                // Inside the lambda, this is the activity, so both probes lock the same object and
                // neither increment is lost.
                synchronized (this) { connectionFailCount += 1; }
            }
        }).start();

        // The WAN probe allows 3 seconds and takes the slot only if it is still empty, so a LAN
        // success that arrives first is kept.
        new Thread(() -> {
            try {
                Socket testSocket = new Socket();
                testSocket.connect(new InetSocketAddress(wanEndPoint.address, wanEndPoint.port), 3000);
                testSocket.close();
                if (serverEndPoint == null) {
                    serverEndPoint = wanEndPoint;
                }
            }
            catch (Exception e) {
                synchronized (this) { connectionFailCount += 1; }
            }
        }).start();

        // The watcher polls every 15 ms. It stops at the first chosen endpoint, or once both
        // probes have failed.
        new Thread(() -> {
            while (true) {
                if (serverEndPoint != null) {
                    // A "yes" from the save check uploads the local save and launches on
                    // completion; a "no" launches directly. serverInLan is true only when the
                    // chosen object is the LAN endpoint itself.
                    checkPlayerSave(serverEndPoint.address, httpSrvPort, userId, gameName, () -> {
                        uploadPlayerSave(userId, gameName, serverEndPoint.address, httpSrvPort, new UploadPlayerSaveCallback() {
                            @Override
                            public void onCompleted() {
                                dismissPleaseWait();
                                startPlayerActivity(userId, console, gameName, orderId, workerDeviceId,
                                        serverEndPoint == lanEndPoint,
                                        serverEndPoint.address, serverEndPoint.port, httpSrvPort);
                            }

                            @Override
                            public void onCanceled() {

                            }
                        });
                    }, () -> {
                        dismissPleaseWait();
                        startPlayerActivity(userId, console, gameName, orderId, workerDeviceId,
                                serverEndPoint == lanEndPoint,
                                serverEndPoint.address, serverEndPoint.port, httpSrvPort);
                    });
                    return;
                } else if (connectionFailCount == 2) {
                    goBackwardConnect(gameName, orderId, workerDeviceId, userId);
                    return;
                } else {
                    try {
                        Thread.sleep(15);
                    } catch (InterruptedException e) {
                    }
                }
            }
        }).start();
    }

    /**
     * Asks the central server for this device's external address, then opens PlayerActivity in
     * backward-connect mode with that address. A failed request or unparsable reply escalates to
     * threeConnectionFailure.
     */
    private void goBackwardConnect(String gameName, String orderId, String workerDeviceId, String myUserId) {
        Request request = new Request.Builder()
                .removeHeader("User-Agent")
                .addHeader("User-Agent", "Mozilla/5.0 like NebulaBOX-Android")
                .url("http://www.streaming-centre.example/api/getip")
                .post(RequestBody.create(null, ""))
                .build();
        okclient.newCall(request).enqueue(new Callback() {
            // Field of the anonymous callback, so the UI-thread lambda can read the value parsed
            // in onResponse.
            String externalAddress = null;

            @Override
            public void onFailure(Call call, IOException e) {
                connectionFailCount = 3;
                threeConnectionFailure(workerDeviceId, orderId);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONObject jResp = new JSONObject(response.body().string());
                    externalAddress = jResp.getString("address");
                }
                catch (JSONException e) {
                    connectionFailCount = 3;
                    threeConnectionFailure(workerDeviceId, orderId);
                    return;
                }
                // Closes the wait dialog before the player opens; it runs only after the address
                // parsed successfully.
                dismissPleaseWait();
                runOnUiThread(() -> {
                    Intent intent = new Intent(DispatchBoxActivity.this, PlayerActivity.class);
                    intent.putExtra("isBackwardConnect", true);
                    intent.putExtra("workerDeviceId", workerDeviceId);
                    intent.putExtra("externalAddress", externalAddress);
                    intent.putExtra("gameName", gameName);
                    intent.putExtra("orderId", orderId);
                    intent.putExtra("userId", myUserId);
                    intent.putExtra("palCentreTicket", client.getTicket());
                    startActivityForResult(intent, 12381);
                });
            }
        });
    }

    /**
     * Writes a 2-byte message code followed by UTF-8 text with no length prefix, then shows a wait
     * dialog on the UI thread. Worker "w1" and order "o9" send the text "w1#o9".
     */
    public void threeConnectionFailure(String workerDeviceId, String orderId) {
        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(12);
        msg.writeCharSequence(workerDeviceId + "#" + orderId, StandardCharsets.UTF_8);
        client.getChannel().writeAndFlush(msg);
        runOnUiThread(() -> showPleaseWait("尝试使用中转服务器"));
    }

    /**
     * Decides whether the local save should be uploaded. It calls yesCallback only when the user
     * chooses upload in the dialog, and calls noCallback in every other outcome.
     */
    private void checkPlayerSave(String serverIp, int httpSrvPort,
                                 String userId, String gameName,
                                 Runnable yesCallback, Runnable noCallback) {
        // Save files are named per user and game; user "u1" and game "g" give "sav_u1_g.zip". The
        // same name is used by uploadPlayerSave.
        String savFilename = "sav_" + userId + "_" + gameName + ".zip";
        File savFile = new File(MyApplication.getUserDataDir().getAbsolutePath(), savFilename);
        // With no local save, noCallback runs at once on the calling thread, not the UI thread.
        if (savFile.exists() == false) {
            noCallback.run();
            return;
        }

        if (serverIp.indexOf("::ffff:") != -1) {
            serverIp = serverIp.substring(7);
        }

        String checkUrl = "http://" + serverIp + ":" + httpSrvPort + "/playersavelast?userId=" + userId + "&game=" + Uri.encode(gameName);
        Request request = new Request.Builder()
                .url(checkUrl)
                .get()
                .build();
        // Every outcome of the request ends in exactly one callback, posted to the UI thread.
        okclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("onFailure", e.getMessage());
                runOnUiThread(() -> {
                    Toast.makeText(DispatchBoxActivity.this, "访问主机HTTP服务失败，无法进行存档操作",
                            Toast.LENGTH_LONG).show();
                    noCallback.run();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != 200) {
                    response.close();
                    onFailure(call, new IOException("response.code != 200"));
                    return;
                }
                try {
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    int code = jsonObject.getInt("code");
                    if (code == 0) {
                        // The server's millisecond timestamp is compared with the local file's.
                        // Only a strictly newer local file asks the user; for example, local 2000
                        // against server 1500 shows the dialog, and equal values skip it.
                        long lastModified = jsonObject.getLong("result");
                        long current = savFile.lastModified();
                        if (current > lastModified) {
                            runOnUiThread(() -> {
                                new AlertDialog.Builder(DispatchBoxActivity.this)
                                        .setMessage("发现本地游戏存档较新，是否上传？")
                                        .setPositiveButton("上传", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                yesCallback.run();
                                            }
                                        })
                                        .setNegativeButton("跳过", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                noCallback.run();
                                            }
                                        })
                                        .setNeutralButton("删除存档", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Deletes the local save, then continues as if there
                                                // were no save.
                                                savFile.delete();
                                                noCallback.run();
                                            }
                                        })
                                        .show();
                            });
                        } else {
                            runOnUiThread(() -> noCallback.run());
                        }
                    } else {
                        // A nonzero code shows the server's message and continues without upload.
                        String msg = jsonObject.getString("msg");
                        runOnUiThread(() -> {
                            Toast.makeText(DispatchBoxActivity.this, "主机HTTP服务错识:" + msg, Toast.LENGTH_LONG).show();
                            noCallback.run();
                        });
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    runOnUiThread(() -> {
                        Toast.makeText(DispatchBoxActivity.this, "主机HTTP服务错识，无法进行存档操作",
                                Toast.LENGTH_LONG).show();
                        noCallback.run();
                    });
                    return;
                }
            }
        });

    }

    /**
     * onCompleted lets the launch continue; onCanceled stops it. playGame's onCanceled is empty,
     * so cancelling leaves the game unlaunched.
     */
    private interface UploadPlayerSaveCallback {
        void onCompleted();

        void onCanceled();
    }
    /**
     * Uploads the save named as in checkPlayerSave. A missing file counts as completed straight
     * away, and the uploading dialog is dismissed on each path that finishes.
     */
    private void uploadPlayerSave(String userId, String gameName, String serverIp, int httpSrvPort, UploadPlayerSaveCallback callback) {
        String savFilename = "sav_" + userId + "_" + gameName + ".zip";
        File savFile = new File(MyApplication.getUserDataDir().getAbsolutePath(), savFilename);
        if (savFile.exists() == false) {
            callback.onCompleted();
            return;
        }

        // The dialog cannot be cancelled, so the user waits until a result arrives.
        runOnUiThread(() -> {
            uploadingDlg = new AlertDialog.Builder(DispatchBoxActivity.this)
                    .setMessage("正在上传存档")
                    .setCancelable(false)
                    .show();
        });


        // The file is sent as form field "file" under its save file name.
        MultipartBody requestBody = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", savFilename, RequestBody.create(MediaType.parse("multipart/form-data"), savFile))
                .build();

        String endPoint = serverIp;
        if (endPoint.indexOf("::ffff:") != -1) {
            endPoint = endPoint.substring(7);
        }
        // A fresh random Authorization value is sent on each request, and the file's last-modified
        // millis go in the query string.
        Request request = new Request.Builder()
                .header("Authorization", "Client-ID " + UUID.randomUUID())
                .url("http://" + endPoint + ":" + httpSrvPort + "/uploadplayersave?userId=" + userId + "&game=" + Uri.encode(gameName) + "&lastmodified=" + savFile.lastModified())
                .post(requestBody)
                .build();
        okclient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Offers retry, run anyway, or cancel. Retry calls this method again with the same
                // arguments, which shows a new uploading dialog.
                runOnUiThread(() -> {
                    uploadingDlg.dismiss();
                    new AlertDialog.Builder(DispatchBoxActivity.this)
                            .setMessage("上传游戏存档失败是否重试？")
                            .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    uploadPlayerSave(userId, gameName, serverIp, httpSrvPort, callback);
                                }
                            })
                            .setNeutralButton("直接运行", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onCompleted();
                                }
                            })
                            .setNegativeButton("取消运行", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.onCanceled();
                                }
                            })
                            .show();
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.code() != 200) {
                    response.close();
                    // Non-200 replies go to the same retry dialog; the exception argument is not
                    // read there.
                    onFailure(call, null);
                    return;
                }
                String contentType = response.header("Content-Type");
                // Only a JSON reply with a nonzero code stops the normal finish. If the JSON
                // cannot be parsed, code stays 0 and the upload counts as completed.
                if (contentType != null && contentType.equals("application/json")) {
                    int code = 0;
                    String msg = null;
                    try {
                        JSONObject jObj = new JSONObject(response.body().string());
                        code = jObj.getInt("code");
                        msg = jObj.getString("msg");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if (code != 0) {
                        String finalMsg = msg;
                        runOnUiThread(() -> {
                            uploadingDlg.dismiss();
                            new AlertDialog.Builder(DispatchBoxActivity.this)
                                    .setMessage(finalMsg)
                                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                                        // Pressing OK still completes the upload, so the game
                                        // launches after the error is shown.
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            runOnUiThread(() -> uploadingDlg.dismiss());
                                            callback.onCompleted();
                                        }
                                    })
                                    .show();
                        });
                        return;
                    }

                } else {
                    // A non-JSON reply shows a notice but still falls through to completion below.
                    runOnUiThread(() -> {
                        new AlertDialog.Builder(DispatchBoxActivity.this)
                                .setMessage("服务器未能正确回应")
                                .show();
                    });
                }

                runOnUiThread(() -> uploadingDlg.dismiss());
                callback.onCompleted();
            }
        });
    }

    /**
     * Builds a dialog directly, so it must be called on the UI thread. The fixed message does not
     * include errMsg.
     */
    public void showConnectionFail(String errMsg) {
        dismissPleaseWait();

        new AlertDialog.Builder(this)
                .setTitle("连接失败")
                .setMessage("您的串流服务端口可能未被允许通过防火墙，或者您的IP无法从外网访问")
                .show();
    }
    /**
     * Tells the page's onShellLoginResult function that login succeeded; it does nothing before a
     * WebView is set.
     */
    public void loginCentreSuccess() {
        if (webView != null)
            webView.evaluateJavascript("onShellLoginResult(true)", value -> {});
    }
    /**
     * Only code 1 gets a dialog, whose button opens DOWNLOAD_PAGE and finishes this activity;
     * every other code is only logged.
     */
    public void loginCentreFail(int errorCode) {
        Log.d(getClass().getName(), " 登录失败："+errorCode);
        if (errorCode == 1) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setMessage("版本过低，登录失败！")
                    .setPositiveButton("确定", (dialog, which) -> {
                        Uri uri = Uri.parse(DOWNLOAD_PAGE);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                        finish();
                    });
            builder.show();
        }
    }

    /**
     * The stored id is what initPalCentreClient passes to the Client on the next start.
     */
    public void setQuickRemoteSuccess(long accountId) {
        dismissPleaseWait();
        SharedPreferences sp = getSharedPreferences("quickAccount", MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong("id", accountId);
        editor.commit();
    }

    /**
     * Codes -1 and -2 share the wrong-credentials message and -3 shows the remote-offline message;
     * any other code only closes the wait dialog.
     */
    public void setQuickRemoteError(int errorCode) {
        dismissPleaseWait();
        switch (errorCode) {
            case -2:
            case -1:
                new AlertDialog.Builder(DispatchBoxActivity.this)
                        .setMessage("账号或密码错误！")
                        .setPositiveButton("确定", null)
                        .show();
                break;
            case -3:
                new AlertDialog.Builder(DispatchBoxActivity.this)
                        .setMessage("远程电脑不在线！")
                        .setPositiveButton("确定", null)
                        .show();
                break;
        }
    }

    /**
     * Closes the wait dialog and forwards the code and description to the page, if a WebView is
     * set.
     */
    public void onRunWorkerFail(int errorCode, String errorDesc) {
        dismissPleaseWait();
        if (webView != null) {
            // 以转义后的字符串字面量传入，避免描述中的引号破坏脚本
            webView.evaluateJavascript("onRunWorkerFail("+ errorCode +","+ JSONObject.quote(errorDesc) +")", null);
        }
    }

    /**
     * Each call replaces pleaseWaitDlg with a new non-cancelable dialog. Its close button stays
     * disabled for the first 1000 ms, so an early tap cannot dismiss it.
     */
    public void showPleaseWait(String title) {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_please_wait, null);
        View closeButton = view.findViewById(R.id.btnClose);
        pleaseWaitDlg = new AlertDialog.Builder(this)
                .setView(view)
                .setTitle(title)
                .setCancelable(false)
                .create();
        closeButton.setEnabled(false);
        closeButton.postDelayed(() -> closeButton.setEnabled(true), 1000);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pleaseWaitDlg.dismiss();
            }
        });
        pleaseWaitDlg.show();
    }

    public void requestRunGameSendFailed() {
        dismissPleaseWait();
        new AlertDialog.Builder(this)
                .setMessage("发送请求失败，请稍后重试")
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * Does nothing before the first showPleaseWait call.
     */
    public void dismissPleaseWait() {
        if (pleaseWaitDlg == null)
            return;
        pleaseWaitDlg.cancel();
    }

    /**
     * Launches the direct-connection player with useNetTransit false. All launch paths use the
     * same request code, 12381.
     */
    private void startPlayerActivity(String userId, String console,
                                     String gameName, String orderId,
                                     String workerDeviceId,
                                     boolean serverInLan,
                                     String ip, int port, int httpSrvPort) {
        Intent intent = new Intent(DispatchBoxActivity.this, PlayerActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("console", console);
        intent.putExtra("orderId", orderId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("workerDeviceId", workerDeviceId);
        intent.putExtra("serverInLan", serverInLan);
        intent.putExtra("serverIp", ip);
        intent.putExtra("serverPort", port);
        intent.putExtra("httpSrvPort", httpSrvPort);
        intent.putExtra("useNetTransit", false);
        intent.putExtra("palCentreTicket", client.getTicket());
        startActivityForResult(intent, 12381);
    }

    /**
     * Launches the player through a relay endpoint using the ticket and id provided. The remaining
     * values come from requestPlayInfo, plus this device's id; the wait dialog closes after the
     * launch is requested.
     */
    public void useNetTransit(IPEndPoint transitEndPoint, String ticket, String jointId) {
        Intent intent = new Intent(DispatchBoxActivity.this, PlayerActivity.class);
        intent.putExtra("useNetTransit", true);
        intent.putExtra("ticket", ticket);
        intent.putExtra("jointId", jointId);

        intent.putExtra("userId", requestPlayInfo.clientUserId);
        intent.putExtra("console", requestPlayInfo.console);
        intent.putExtra("gameName", requestPlayInfo.gameName);
        intent.putExtra("serverIp", transitEndPoint.address);
        intent.putExtra("serverPort", transitEndPoint.port);
        intent.putExtra("myDeviceId", localDeviceId);
        intent.putExtra("workerDeviceId", requestPlayInfo.workerDeviceId);
        intent.putExtra("orderId", requestPlayInfo.orderId);

        intent.putExtra("httpSrvPort", requestPlayInfo.httpSrvPort);
        intent.putExtra("palCentreTicket", client.getTicket());

        startActivityForResult(intent, 12381);
        dismissPleaseWait();
    }

    /*
     * 远程手控相关消息
     */
    public void remoteControlConnect(long remoteId, String password) {
        remoteControlConnect(null, remoteId, password);
    }
    /**
     * Saves the id and password before sending, so reconnectRemoteControl can resend them later.
     * The message is a 2-byte code, the 8-byte remote id, then UTF-8 "password#nonce" with a new
     * UUID nonce each time; for example, password "abc" sends "abc#" followed by the UUID.
     */
    public void remoteControlConnect(SharedPreferences sharedPreferences, long remoteId, String password) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("remoteAccount", MODE_PRIVATE);
        }
        final String nonce = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putLong("id", remoteId);
        editor.putString("password", password);
        editor.commit();

        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(221);
        msg.writeLong(remoteId);
        String extra = password + "#" + nonce;
        msg.writeCharSequence(extra, StandardCharsets.UTF_8);
        client.getChannel().writeAndFlush(msg);

        showPleaseWait("正在连接，请稍等...");
    }

    /**
     * Resends the saved request with a new nonce. If nothing was saved, it sends id 0 and an empty
     * password.
     */
    public void reconnectRemoteControl() {
        SharedPreferences sharedPreferences = getSharedPreferences("remoteAccount", MODE_PRIVATE);
        final String nonce = UUID.randomUUID().toString();
        long remoteId = sharedPreferences.getLong("id", 0);
        String password = sharedPreferences.getString("password", "");

        ByteBuf msg = Unpooled.buffer();
        msg.writeShort(221);
        msg.writeLong(remoteId);
        String extra = password + "#" + nonce;
        msg.writeCharSequence(extra, StandardCharsets.UTF_8);
        client.getChannel().writeAndFlush(msg);
        showPleaseWait("正在连接，请稍等...");
    }

    /**
     * Opens PcView as a normal activity, without a request code.
     */
    public void goMoonLight() {
        Intent intent = new Intent(this, PcView.class);
        startActivity(intent);
    }

    /**
     * 初始化Handler
     */
    @SuppressLint("HandlerLeak")
    public final Handler alipayCallbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String resultInfo = payResult.getResult();// 同步返回需要验证的信息
                    String resultStatus = payResult.getResultStatus();

                    // 以转义后的字符串字面量传入，避免结果中的引号破坏脚本
                    webView.evaluateJavascript("onAlipayCallback(" + JSONObject.quote(resultInfo) + "," + JSONObject.quote(resultStatus) + ")", value -> {});
                    break;
                }
                default:
                    break;
            }
        };
    };

}
