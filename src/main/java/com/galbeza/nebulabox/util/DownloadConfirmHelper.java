package com.galbeza.nebulabox.util;

import android.app.AlertDialog;

import com.qq.e.comm.compliance.DownloadConfirmListener;

/**
 * The ad SDK asks through DOWNLOAD_CONFIRM_LISTENER before an ad downloads an app; the dialog
 * passes the user's answer back to the SDK.
 */
public class DownloadConfirmHelper {

    public static boolean USE_CUSTOM_DIALOG = true;

    public static final DownloadConfirmListener DOWNLOAD_CONFIRM_LISTENER = (activity, scenes, infoUrl, callBack) ->
            new AlertDialog.Builder(activity)
                    .setTitle("下载确认")
                    .setMessage("是否确认下载该应用？")
                    .setPositiveButton("下载", (dialog, which) -> callBack.onConfirm())
                    .setNegativeButton("取消", (dialog, which) -> callBack.onCancel())
                    .setOnCancelListener(dialog -> callBack.onCancel())
                    .show();
}
