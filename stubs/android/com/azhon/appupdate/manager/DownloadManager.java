// Stand-in for the app-update library's DownloadManager (com.azhon.appupdate.manager). It hands
// the apk download to Android's own android.app.DownloadManager, which does the work. Written
// from the project's callers; not the library's code.
package com.azhon.appupdate.manager;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

/**
 * Unlike the library, which downloads through its own service with a progress notification, this
 * stub only queues the file with the system download service. The Builder stores smallIcon,
 * apkVersionCode and apkVersionName, but nothing here reads them.
 */
public class DownloadManager {
    private final Activity activity;
    private final String apkUrl;
    private final String apkName;
    private final String apkDescription;

    private DownloadManager(Builder builder) {
        this.activity = builder.activity;
        this.apkUrl = builder.apkUrl;
        this.apkName = builder.apkName;
        this.apkDescription = builder.apkDescription;
    }

    /** Enqueues the apk in the system DownloadManager, saved in the app's external Downloads folder. */
    public void download() {
        android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(Uri.parse(apkUrl));
        request.setTitle(apkName);
        request.setDescription(apkDescription);
        request.setDestinationInExternalFilesDir(activity, Environment.DIRECTORY_DOWNLOADS, apkName);
        android.app.DownloadManager dm = (android.app.DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
        long id = dm.enqueue(request);
        Log.i("AppUpdate", "apk download enqueued: id=" + id + " url=" + apkUrl);
    }

    public static class Builder {
        private final Activity activity;
        private String apkUrl;
        private String apkName;
        private int smallIcon;
        private int apkVersionCode;
        private String apkVersionName;
        private String apkDescription;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder apkUrl(String apkUrl) {
            this.apkUrl = apkUrl;
            return this;
        }

        public Builder apkName(String apkName) {
            this.apkName = apkName;
            return this;
        }

        public Builder smallIcon(int smallIcon) {
            this.smallIcon = smallIcon;
            return this;
        }

        public Builder apkVersionCode(int apkVersionCode) {
            this.apkVersionCode = apkVersionCode;
            return this;
        }

        public Builder apkVersionName(String apkVersionName) {
            this.apkVersionName = apkVersionName;
            return this;
        }

        public Builder apkDescription(String apkDescription) {
            this.apkDescription = apkDescription;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(this);
        }
    }
}
