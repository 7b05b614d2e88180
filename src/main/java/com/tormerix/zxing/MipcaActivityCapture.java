/*
 * Opens the camera in onResume, releases it in onPause, and starts the preview only once both the
 * camera and the SurfaceView's surface exist, whichever of onResume and surfaceCreated comes
 * second. Each preview frame goes to onPreviewFrame, which decodes it with one reused zxing reader
 * and sends the first decoded text through finishWith. A camera failure, the timeout and Back also
 * end in finishWith. Its done flag lets only the first outcome be broadcast and makes any frames
 * that arrive later be ignored.
 */
package com.tormerix.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.tormerix.base.application.BaseActivity;
import com.tormerix.language.LanguageUtils;
import com.tormerix.log.LogUtil;
import com.tormerix.utils.MResource;

import java.io.IOException;

/**
 * Local scan screen: shows the camera preview, decodes its frames with zxing, broadcasts the first
 * code found (extra "result") on the action ScanBinder listens on, and finishes. When no code is
 * found within ScanTimeout seconds, or the scan is cancelled, it broadcasts extra "error" instead.
 */
public class MipcaActivityCapture extends BaseActivity implements SurfaceHolder.Callback, Camera.PreviewCallback {
    /**
     * Reused for every frame, so its state is cleared after each attempt in onPreviewFrame.
     */
    private final MultiFormatReader reader = new MultiFormatReader();
    private SurfaceHolder holder;
    /**
     * Set by surfaceCreated and cleared by surfaceDestroyed, so onResume knows whether the surface
     * already exists.
     */
    private boolean hasSurface = false;
    private Camera camera;
    /**
     * Read in onResume, because a frame arrives as bare bytes and its dimensions must come from
     * the camera.
     */
    private Camera.Size previewSize;
    /**
     * Turned on by the first finishWith and never reset, so one instance reports one outcome.
     */
    private boolean done = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(MResource.getIdByName(this, "layout", "activity_capture"));
        SurfaceView preview = (SurfaceView) findViewById(MResource.getIdByName(this, "id", "preview_view"));
        holder = preview.getHolder();
        holder.addCallback(this);
        setTimeoutSec(mApp.ScanTimeout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open can throw when the camera is busy or unavailable, and can return null
            // when there is no back-facing camera; both cases end in the error broadcast below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            LogUtil.e(getClass(), "camera open failed");
            finishWith("error", LanguageUtils.getInstanse().getLanguageString("无法打开摄像头", "cannot open the camera"));
            return;
        }
        previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewCallback(this);
        if (hasSurface) {
            startPreview();
        }
    }

    @Override
    protected void onPause() {
        if (camera != null) {
            // The callback is removed before release so that no frame reaches a released camera,
            // and camera is nulled so that surfaceCreated won't start a preview on it.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        super.onPause();
    }

    private void startPreview() {
        try {
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            LogUtil.e(getClass(), "preview failed: " + e.getMessage());
            finishWith("error", LanguageUtils.getInstanse().getLanguageString("无法打开摄像头", "cannot open the camera"));
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        hasSurface = true;
        if (camera != null) {
            startPreview();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        hasSurface = false;
    }

    /** Decodes one NV21 preview frame; frames without a code are dropped. */
    @Override
    public void onPreviewFrame(byte[] data, Camera cam) {
        if (done) {
            return;
        }
        // The crop is the whole frame (left and top 0, full width and height), only luminance is
        // read, and the frame is not mirrored.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, previewSize.width, previewSize.height,
                0, 0, previewSize.width, previewSize.height, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            LogUtil.si(getClass(), "decoded " + result.getBarcodeFormat());
            finishWith("result", result.getText());
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            // Runs whether or not a code was found, so nothing from this frame carries into the
            // next decode.
            reader.reset();
        }
    }

    @Override
    protected void handlerTimeoutMsg() {
        finishWith("error", LanguageUtils.getInstanse().getLanguageString("扫码超时", "scan timed out"));
    }

    @Override
    public void onBackPressed() {
        finishWith("error", LanguageUtils.getInstanse().getLanguageString("扫码已取消", "scan cancelled"));
    }

    /** Broadcasts the scan's end (once) and closes the screen. */
    private void finishWith(String extra, String value) {
        if (done) {
            return;
        }
        done = true;
        Intent intent = new Intent(mApp.ScanBroadCast);
        intent.putExtra(extra, value);
        sendBroadcast(intent);
        finish();
    }
}
