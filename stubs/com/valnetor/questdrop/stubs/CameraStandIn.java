package com.valnetor.questdrop.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ImageFormat;
import android.graphics.RectF;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowTextureView;
import org.robolectric.shadows.StreamConfigurationMapBuilder;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;
import org.robolectric.util.reflector.Reflector;

/**
 * A stand-in for the headset camera under Robolectric, which has no camera: one back-facing camera
 * offering 640x480 and 1280x960 YUV_420_888 and SurfaceTexture outputs, a preview texture that
 * becomes available when a TextureView is attached, and, while a capture session repeats a request,
 * about ten frames a second whose luminance is the picture held up (hold, holdText). Frames reach
 * an ImageReader through its own listener. Robolectric's clock stands still, so each frame also
 * moves it on by the frame's interval, as time passes between real frames. Needs install() in
 * each Robolectric environment and Preview, Reader and Session in @Config(shadows = ...).
 */
public final class CameraStandIn {
  private static final long FRAME_MS = 100;
  private static final ScheduledExecutorService frames = Executors.newSingleThreadScheduledExecutor(task -> {
    Thread thread = new Thread(task, "CameraStandInFrames"); thread.setDaemon(true); return thread;
  });
  private static final Map<Session, Collection<Surface>> streaming = new ConcurrentHashMap<>();
  private static volatile Bitmap held;

  static {
    // A failed frame is reported and the next one still comes; an escaping error would end them.
    frames.scheduleWithFixedDelay(() -> { try { frame(); } catch (RuntimeException error) { error.printStackTrace(); } },
        FRAME_MS, FRAME_MS, TimeUnit.MILLISECONDS);
  }

  private CameraStandIn() {}

  /** Adds the camera to this environment's CameraManager; nothing is held up at first. */
  public static void install() {
    held = null;
    streaming.clear();
    StreamConfigurationMapBuilder outputs = StreamConfigurationMapBuilder.newBuilder();
    for (Size size : new Size[] {new Size(640, 480), new Size(1280, 960)}) {
      outputs.addOutputSize(ImageFormat.YUV_420_888, size);
      outputs.addOutputSize(size);
    }
    CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
    ShadowCameraCharacteristics camera = Shadow.extract(characteristics);
    camera.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
    camera.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, outputs.build());
    CameraManager manager = (CameraManager) RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE);
    shadowOf(manager).addCamera("0", characteristics);
  }

  /** Holds a picture up in front of the camera; null lowers it. */
  public static void hold(Bitmap picture) { held = picture; }

  /** Holds up a screen showing text as a QR code. */
  public static void holdText(String text) {
    try {
      BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
      int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
      for (int y = 0; y < matrix.getHeight(); y++)
        for (int x = 0; x < matrix.getWidth(); x++) pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
      hold(Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888));
    } catch (Exception error) { throw new IllegalArgumentException(error); }
  }

  /** One frame to every reader that a repeating request targets, while a picture is held. */
  private static void frame() {
    Bitmap picture = held;
    if (picture == null) return;
    boolean sent = false;
    for (Collection<Surface> targets : streaming.values()) {
      for (Surface target : targets) {
        if (!(target instanceof ReaderSurface)) continue;
        ImageReader reader = ((ReaderSurface) target).reader;
        ((Reader) Shadow.extract(reader)).receive(picture);
        // As a native frame arrives: ImageReader posts it to its listener's own executor.
        ReflectionHelpers.callStaticMethod(ImageReader.class, "postEventFromNative",
            ClassParameter.from(Object.class, new WeakReference<>(reader)));
        sent = true;
      }
    }
    if (sent) ShadowSystemClock.advanceBy(Duration.ofMillis(FRAME_MS));
  }

  /** The picture as the camera sees it: centred in a grey room, filling most of the view. */
  private static byte[] luminance(Bitmap picture, int width, int height) {
    Bitmap view = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(view);
    canvas.drawColor(0xff808080);
    float scale = Math.min(width * 0.8f / picture.getWidth(), height * 0.8f / picture.getHeight());
    float w = picture.getWidth() * scale, h = picture.getHeight() * scale;
    canvas.drawBitmap(picture, null, new RectF((width - w) / 2, (height - h) / 2, (width + w) / 2, (height + h) / 2), null);
    int[] pixels = new int[width * height];
    view.getPixels(pixels, 0, width, 0, 0, width, height);
    byte[] luma = new byte[width * height];
    for (int i = 0; i < pixels.length; i++) {
      int p = pixels[i];
      luma[i] = (byte) ((299 * ((p >> 16) & 255) + 587 * ((p >> 8) & 255) + 114 * (p & 255)) / 1000);
    }
    return luma;
  }

  /** A TextureView gets its SurfaceTexture once attached, as a device's first hardware draw gives it. */
  @Implements(TextureView.class)
  public static class Preview extends ShadowTextureView {
    @RealObject TextureView view;

    @Implementation protected void onAttachedToWindow() {
      Reflector.reflector(TextureViewReflector.class, view).onAttachedToWindow();
      view.post(() -> {
        if (!view.isAttachedToWindow() || view.getSurfaceTexture() != null) return;
        SurfaceTexture texture = new SurfaceTexture(false);
        ReflectionHelpers.setField(view, "mSurface", texture);
        TextureView.SurfaceTextureListener listener = view.getSurfaceTextureListener();
        if (listener != null) listener.onSurfaceTextureAvailable(texture, view.getWidth(), view.getHeight());
      });
    }
  }

  @ForType(TextureView.class)
  interface TextureViewReflector { @Direct void onAttachedToWindow(); }

  /** The reader's surface knows its reader, so a frame sent to the surface reaches it. */
  private static final class ReaderSurface extends Surface {
    final ImageReader reader;
    ReaderSurface(ImageReader reader) { this.reader = reader; }
  }

  /** An ImageReader whose frames come from this camera: the latest one, as a YUV_420_888 Image. */
  @Implements(ImageReader.class)
  public static class Reader {
    @RealObject ImageReader reader;
    private Bitmap seen;
    private byte[] seenLuma, latest;

    @Implementation protected Surface nativeGetSurface() { return new ReaderSurface(reader); }

    synchronized void receive(Bitmap picture) {
      if (picture != seen) { seenLuma = luminance(picture, reader.getWidth(), reader.getHeight()); seen = picture; }
      latest = seenLuma;
    }

    @Implementation protected synchronized Image acquireLatestImage() {
      byte[] luma = latest;
      latest = null;
      return luma == null ? null : new Frame(luma, reader.getWidth(), reader.getHeight());
    }
  }

  /** A repeating request streams to its targets until the session closes. */
  @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
  public static class Session extends ShadowCameraCaptureSessionImpl {
    @Implementation @Override protected int setRepeatingRequest(CaptureRequest request, CameraCaptureSession.CaptureCallback callback, Handler handler) throws CameraAccessException {
      streaming.put(this, new ArrayList<>(request.getTargets()));
      return super.setRepeatingRequest(request, callback, handler);
    }

    @Implementation @Override protected void close() { streaming.remove(this); super.close(); }
  }

  /** One camera frame: a full Y plane and flat grey chroma planes. */
  private static final class Frame extends Image {
    private final int width, height;
    private final Plane[] planes;

    Frame(byte[] luma, int width, int height) {
      this.width = width; this.height = height;
      byte[] chroma = new byte[width / 2 * height / 2];
      java.util.Arrays.fill(chroma, (byte) 128);
      planes = new Plane[] {plane(luma, width), plane(chroma, width / 2), plane(chroma, width / 2)};
    }

    private static Plane plane(byte[] bytes, int rowStride) {
      return new Plane() {
        @Override public int getRowStride() { return rowStride; }
        @Override public int getPixelStride() { return 1; }
        @Override public ByteBuffer getBuffer() { return ByteBuffer.wrap(bytes).asReadOnlyBuffer(); }
      };
    }

    @Override public int getFormat() { return ImageFormat.YUV_420_888; }
    @Override public int getWidth() { return width; }
    @Override public int getHeight() { return height; }
    @Override public long getTimestamp() { return 0; }
    @Override public int getTransform() { return 0; }
    @Override public int getScalingMode() { return 0; }
    @Override public Plane[] getPlanes() { return planes; }
    @Override public void close() {}
  }
}
