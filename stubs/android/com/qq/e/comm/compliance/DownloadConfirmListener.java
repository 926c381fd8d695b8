// Stand-in for the ad SDK's DownloadConfirmListener (com.qq.e.comm.compliance): asks the app to
// confirm an ad's app download. Written from the project's callers; not the SDK's code.
package com.qq.e.comm.compliance;

import android.app.Activity;

public interface DownloadConfirmListener {
    void onDownloadConfirm(Activity activity, int scenes, String infoUrl, DownloadConfirmCallBack callBack);
}
