/*
 * Shows a full-screen dialog with a live camera preview and decodes QR codes from its frames until
 * one parses as a PairingCode, which is handed to the callback on the UI thread. When the preview
 * texture becomes available, startCamera picks a camera and a stream size on a dedicated worker
 * thread and opens the device. configure then starts a repeating request that feeds both the
 * preview surface and a YUV ImageReader, whose frames go to read. release() frees the camera
 * objects once, guarded by the closed flag and the object lock, and the opening flag together with
 * answered() decides whether release or the open callback stops the worker.
 */
package com.valnetor.questdrop;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Size;
import android.util.TypedValue;
import android.view.Surface;
import android.view.TextureView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.NotFoundException;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Consumer;

final class CameraQrScanner implements AutoCloseable {
    private final Activity activity;
    private final Consumer<PairingCode> found;
    private final Dialog dialog;
    private final TextView status;
    private final TextureView preview;
    /**
     * Hosts every camera callback and the image listener, so these run one at a time; it is
     * stopped only by release() or answered().
     */
    private final HandlerThread worker = new HandlerThread("CapturesQrCamera");
    private final Handler handler;
    private Surface surface;
    private ImageReader images;
    /**
     * The volatile fields are written on the worker thread and read from the UI thread as well
     * (isShowing, message, the found callback).
     */
    private volatile CameraDevice device;
    private volatile CameraCaptureSession session;
    private volatile boolean closed = false;
    // Set while openCamera's answer is due; release() then leaves the worker running for it.
    private boolean opening = false;
    /**
     * Written on the worker before openCamera and read later in onConfigured on the same thread.
     */
    private int focus = CaptureRequest.CONTROL_AF_MODE_OFF;
    /**
     * Only touched in read() on the worker thread; it throttles how often a frame is decoded.
     */
    private long lastFrame = 0;

    CameraQrScanner(Activity activity, Consumer<PairingCode> found) {
        this.activity = activity;
        this.found = found;
        worker.start();
        handler = new Handler(worker.getLooper());
        TypedValue light = new TypedValue();
        activity.getTheme().resolveAttribute(android.R.attr.isLightTheme, light, true);
        // isLightTheme resolves to zero when the theme is not light, and that picks the dark style
        // and colours below.
        boolean dark = light.data == 0;
        dialog = new Dialog(activity, dark ? R.style.CapturesDarkTheme : R.style.CapturesTheme);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(24, 16, 24, 16);
        layout.setBackgroundColor(dark ? 0xff1a1a1a : 0xffdadada);
        TextView heading = new TextView(activity);
        heading.setText("Scan your device screen");
        heading.setTextSize(26);
        heading.setTextColor(dark ? 0xffdadada : 0xff202327);
        layout.addView(heading);
        status = new TextView(activity);
        status.setText("Open pairing.example/connect?pair=1 on your phone, Mac or PC for a fresh QR code. Keep it inside this camera view.");
        status.setTextSize(18);
        status.setTextColor(dark ? 0xffaab6c9 : 0xff4a5668);
        status.setPadding(0, 8, 0, 12);
        layout.addView(status);
        preview = new TextureView(activity);
        // A height of 0 with weight 1 makes the preview take all the space left between the status
        // text and the button.
        layout.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        Button cancel = new Button(activity);
        cancel.setText("Cancel scanning");
        cancel.setMinHeight(64);
        cancel.setOnClickListener(v -> close());
        layout.addView(cancel);
        dialog.setContentView(layout);
        // Any dismissal, not only the cancel button, frees the camera.
        dialog.setOnDismissListener(d -> release());
        preview.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureAvailable(SurfaceTexture t, int w, int h) { startCamera(t); }
            public void onSurfaceTextureSizeChanged(SurfaceTexture t, int w, int h) {}
            // release() stops the camera writing into the texture, and returning true lets the
            // TextureView free the SurfaceTexture itself.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture t) { release(); return true; }
            public void onSurfaceTextureUpdated(SurfaceTexture t) {}
        });
    }

    /**
     * Checking closed makes this report false as soon as release() runs, before the dismissal has
     * finished.
     */
    boolean isShowing() { return !closed && dialog.isShowing(); }
    void show() {
        dialog.show();
        // Stretches the dialog window to the full screen; getWindow() may return null, so it is
        // checked first.
        if (dialog.getWindow() != null) dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }
    /**
     * Callers are mostly on the worker thread, so the update is posted to the UI thread; once
     * closed, late messages are dropped.
     */
    private void message(String text) { activity.runOnUiThread(() -> { if (!closed) status.setText(text); }); }

    private void startCamera(SurfaceTexture texture) {
        // Camera queries and setup run on the worker so the UI thread is not blocked.
        handler.post(() -> {
            try {
                CameraManager manager = (CameraManager) activity.getSystemService(Context.CAMERA_SERVICE);
                // On devices whose manufacturer or brand matches this pattern, the back-facing
                // fallback below is turned off, so only the camera-source key can pick a camera.
                boolean metaDevice = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT).matches(".*(oculus|meta).*");
                CameraCharacteristics.Key<Integer> source = new CameraCharacteristics.Key<>("com.meta.extra_metadata.camera_source", Integer.class);
                String chosen = null;
                CameraCharacteristics chosenCharacteristics = null;
                for (String id : manager.getCameraIdList()) {
                    CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                    Integer cameraSource = null;
                    // A camera that rejects the custom key is treated as having no source value.
                    try { cameraSource = characteristics.get(source); } catch (IllegalArgumentException ignored) {}
                    // A source value of 0 wins at once and ends the loop; a back-facing camera is
                    // only a fallback, so the search keeps looking for source 0 after finding one.
                    if (cameraSource != null && cameraSource == 0) { chosen = id; chosenCharacteristics = characteristics; break; }
                    if (!metaDevice && chosen == null && Objects.equals(characteristics.get(CameraCharacteristics.LENS_FACING), CameraCharacteristics.LENS_FACING_BACK)) {
                        chosen = id; chosenCharacteristics = characteristics;
                    }
                }
                // Returns without opening anything; the dialog stays up and shows this text.
                if (chosen == null) { message("Passthrough camera unavailable. Quest 3/3S and a recent Horizon OS are required. You can still show a QR code instead."); return; }
                StreamConfigurationMap map = chosenCharacteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
                if (map == null) throw new IllegalStateException("No camera output configuration");
                Size[] analysisSizes = map.getOutputSizes(ImageFormat.YUV_420_888);
                Size[] surfaceSizes = map.getOutputSizes(SurfaceTexture.class);
                if (analysisSizes == null || surfaceSizes == null) throw new IllegalStateException("Camera output unavailable");
                // Keeps only the sizes offered for both YUV analysis and the preview texture, so
                // one resolution serves both outputs.
                List<Size> common = new ArrayList<>();
                for (Size analysis : analysisSizes) {
                    for (Size displaySize : surfaceSizes) if (analysis.equals(displaySize)) { common.add(analysis); break; }
                }
                if (common.isEmpty()) throw new IllegalStateException("Camera preview format unavailable");
                // Prefer a 4:3 stream close to 1280x960.
                common.sort(Comparator.comparingDouble(size -> Math.abs(size.getWidth() / (double) size.getHeight() - 4d / 3d) * 10000 + Math.abs((long) size.getWidth() * size.getHeight() - 1280L * 960L) / 1000d));
                // The aspect term outweighs the pixel term: 1280x960 scores 0, 640x480 scores 0 +
                // 921600/1000 = 921.6, and 1920x1080 scores about 0.444*10000 + 844800/1000 ≈
                // 5289, so 640x480 is preferred over 1920x1080.
                Size preferred = common.get(0);
                // A camera with continuous autofocus keeps a code sharp at any distance; a
                // fixed-focus one keeps autofocus off.
                int[] focusModes = chosenCharacteristics.get(CameraCharacteristics.CONTROL_AF_AVAILABLE_MODES);
                if (focusModes != null && Arrays.stream(focusModes).anyMatch(mode -> mode == CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)) focus = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;
                // release() returns early once closed is set, so a surface or reader created after
                // it ran would never be freed. The check, the allocation and the open request hold
                // release()'s lock, so release() runs wholly before or after them.
                synchronized (this) {
                    if (closed) return;
                    texture.setDefaultBufferSize(preferred.getWidth(), preferred.getHeight());
                    surface = new Surface(texture);
                    // With room for two images and acquireLatestImage in read(), older frames are
                    // dropped rather than queued.
                    images = ImageReader.newInstance(preferred.getWidth(), preferred.getHeight(), ImageFormat.YUV_420_888, 2);
                    // The listener runs on the worker, so read() is serialized with the camera
                    // callbacks.
                    images.setOnImageAvailableListener(this::read, handler);
                    manager.openCamera(chosen, new CameraDevice.StateCallback() {
                        public void onOpened(CameraDevice opened) {
                            // If release() already ran it won't see this device, so the device is
                            // closed here, and the worker it left running for this answer stops.
                            synchronized (CameraQrScanner.this) {
                                if (answered()) { opened.close(); return; }
                                device = opened;
                            }
                            // Runs outside the lock; configure re-checks closed itself.
                            configure(opened);
                        }
                        // answered() clears opening, and if release() already ran it stops the
                        // worker that was kept alive for this callback.
                        public void onDisconnected(CameraDevice opened) { answered(); opened.close(); message("Camera disconnected. Cancel and try scanning again."); }
                        public void onError(CameraDevice opened, int code) { answered(); opened.close(); message("Camera unavailable. Check the headset camera permission, then try again."); }
                    }, handler);
                    // The open callbacks are posted to this same worker, which is busy running
                    // this task, so none of them can run before opening is set here.
                    opening = true;
                }
            } catch (Exception error) { message("Could not start the camera. Check headset camera permission and try again, or use Show QR instead."); }
        });
    }

    private void configure(CameraDevice opened) {
        try {
            // release() may have run between onOpened and this call, so closed is checked again.
            if (closed) return;
            // Both the preview surface and the reader surface must be session outputs so the
            // request below can target both.
            opened.createCaptureSession(Arrays.asList(surface, images.getSurface()), new CameraCaptureSession.StateCallback() {
                public void onConfigured(CameraCaptureSession configured) {
                    // release() only closes a session it has seen, so one finishing configuration
                    // after release is closed here.
                    if (closed) { configured.close(); return; }
                    session = configured;
                    try {
                        CaptureRequest.Builder request = opened.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                        request.addTarget(surface); request.addTarget(images.getSurface());
                        request.set(CaptureRequest.CONTROL_AF_MODE, focus);
                        // No per-capture callback is needed; frames arrive through the
                        // ImageReader.
                        configured.setRepeatingRequest(request.build(), null, handler);
                    } catch (Exception error) { message("Camera preview could not start. Cancel and try again."); }
                }
                public void onConfigureFailed(CameraCaptureSession failed) { message("Camera preview unavailable. Cancel and try again."); }
            }, handler);
        } catch (Exception error) { message("Camera preview unavailable. Cancel and try again."); }
    }

    private void read(ImageReader reader) {
        // try-with-resources closes the image on every path, including the early returns, so the
        // reader's two buffers are returned.
        try (Image image = reader.acquireLatestImage()) {
            if (image == null || closed) return;
            long now = SystemClock.elapsedRealtime();
            // Frames within 180 ms of the last attempt are skipped, which caps decoding at about
            // five or six frames a second; lastFrame is updated even when decoding then fails.
            if (now - lastFrame < 180) return;
            lastFrame = now;
            // Copy the luminance plane into a tightly packed buffer for the decoder.
            Image.Plane plane = image.getPlanes()[0];
            ByteBuffer buffer = plane.getBuffer();
            int width = image.getWidth();
            int height = image.getHeight();
            int rowStride = plane.getRowStride();
            int pixelStride = plane.getPixelStride();
            int start = buffer.position();
            byte[] luma = new byte[width * height];
            for (int y = 0; y < height; y++) {
                // Row y starts rowStride bytes after row y-1. With width 1280, rowStride 1344 and
                // pixelStride 1, pixel (2,1) is read at start+1346 and stored at 1282, which drops
                // the row padding.
                for (int x = 0; x < width; x++) luma[y * width + x] = buffer.get(y * rowStride + start + x * pixelStride);
            }
            // Throws NotFoundException when no code is in the frame; that is caught below without
            // a message so scanning just continues.
            String decoded = QrDecoder.decode(luma, width, height);
            PairingCode pairing;
            // Text that does not parse as a pairing code shows a hint and scanning carries on.
            try { pairing = new PairingCode(decoded); }
            catch (IllegalArgumentException invalid) { message("That isn't a CaptureHop code. Open pairing.example/connect on your phone."); return; }
            if (closed) return;
            // Two frames can both post here before close() runs; the closed re-check on the UI
            // thread delivers only the first. close() runs before the callback so the camera is
            // freed first.
            activity.runOnUiThread(() -> { if (!closed) { close(); found.accept(pairing); } });
        } catch (NotFoundException ignored) {
        } catch (Exception error) { if (!closed) message("Keep the whole QR code visible. Move your phone a little farther away."); }
    }

    /**
     * Frees the session, device, reader and surface, then stops the worker thread, unless the
     * camera's answer to openCamera is still due: answered() stops it then. It is synchronized
     * because it can be reached from both the UI and worker threads.
     */
    private synchronized void release() {
        // Cancel, dismissal and texture destruction can each call this; every call after the first
        // does nothing.
        if (closed) return;
        closed = true;
        if (session != null) { session.close(); session = null; }
        if (device != null) { device.close(); device = null; }
        if (images != null) { images.close(); images = null; }
        if (surface != null) { surface.release(); surface = null; }
        // While an open request is pending, the worker must stay alive to deliver its callback,
        // and answered() quits it then.
        if (!opening) worker.quitSafely();
    }
    /**
     * The camera has answered the open request. Returns whether release() already ran; the worker
     * that it left running for this answer then stops.
     */
    private synchronized boolean answered() {
        opening = false;
        if (closed) worker.quitSafely();
        return closed;
    }
    /**
     * Dismissing fires the dismiss listener, which calls release() again; that second call returns
     * at once.
     */
    @Override public void close() { release(); if (dialog.isShowing()) dialog.dismiss(); }

}
