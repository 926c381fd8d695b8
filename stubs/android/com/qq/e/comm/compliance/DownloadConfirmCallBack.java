// Stand-in for the ad SDK's DownloadConfirmCallBack (com.qq.e.comm.compliance): the answer to
// a download-confirm prompt. Written from the project's callers; not the SDK's code.
package com.qq.e.comm.compliance;

public interface DownloadConfirmCallBack {
    void onConfirm();

    void onCancel();
}
