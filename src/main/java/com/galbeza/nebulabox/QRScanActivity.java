/*
 * Scans a QR code with the camera. onResume opens the camera and registers this activity for
 * preview frames, and the preview starts once both the camera and the surface exist, whichever
 * comes second. Each frame's luminance goes to zxing. The first decoded text ends the activity,
 * and the camera is released on pause, on destroy and after a hit.
 */
package com.galbeza.nebulabox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;

/**
 * 扫描二维码：相机预览的每一帧（NV21）交给 zxing 解码，
 * 识别到第一个二维码即以 RESULT_OK 返回，文本放在 "qrcode" 中。
 */
@SuppressWarnings("deprecation")
public class QRScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    private SurfaceView surfaceView;
    /**
     * Set by the surface callbacks, so onResume can tell whether it must start the preview itself.
     */
    private boolean surfaceReady = false;
    private Camera camera;
    private int previewWidth;
    private int previewHeight;
    private final QRCodeReader reader = new QRCodeReader();
    /**
     * Frames that still arrive after the first result are ignored until the camera is released.
     */
    private boolean found = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        surfaceView = new SurfaceView(this);
        surfaceView.getHolder().addCallback(this);
        setContentView(surfaceView);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open returns null when there is no back-facing camera and throws when the
            // camera can't be opened; both end the activity with a toast.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Read once here; decode assumes every frame has this width and height.
        Camera.Size size = camera.getParameters().getPreviewSize();
        previewWidth = size.width;
        previewHeight = size.height;
        // Only rotates what is shown on the surface; the frames given to onPreviewFrame keep the
        // sensor orientation.
        camera.setDisplayOrientation(getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_PORTRAIT ? 90 : 0);
        camera.setPreviewCallback(this);
        if (surfaceReady) {
            startPreview(surfaceView.getHolder());
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseCamera();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public void onBackPressed() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void startPreview(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            Toast.makeText(this, "相机预览失败", Toast.LENGTH_SHORT).show();
        }
    }

    private void releaseCamera() {
        if (camera == null)
            return;
        // The callback is removed before stopping so no frame is delivered during release; the
        // null check makes the repeat calls from onDestroy or after a hit do nothing.
        camera.setPreviewCallback(null);
        camera.stopPreview();
        camera.release();
        camera = null;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceReady = true;
        if (camera != null) {
            startPreview(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceReady = false;
        if (camera != null) {
            camera.stopPreview();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        if (found || data == null)
            return;
        String text = decode(data, previewWidth, previewHeight);
        if (text != null) {
            found = true;
            Intent intent = new Intent();
            intent.putExtra("qrcode", text);
            setResult(RESULT_OK, intent);
            releaseCamera();
            finish();
        }
    }

    /** 解码一帧 NV21 预览图像中的二维码，没有识别到时返回 null。 */
    String decode(byte[] nv21, int width, int height) {
        // NV21 starts with width*height luminance bytes, the only part the source reads, cropped
        // to the whole frame: a 640x480 preview reads the first 307200 bytes.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            Result result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (ReaderException e) {
            // No code in the frame, a failed checksum or a format error all give null, and the
            // next frame is tried.
            return null;
        } finally {
            // Clears the reader's state so one frame's attempt does not carry into the next.
            reader.reset();
        }
    }
}
