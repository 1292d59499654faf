package com.valnetor.questdrop;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import com.valnetor.questdrop.stubs.Console;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Launches MainActivity as the launcher does and taps through its WebView as a person would. */
final class AppDriver {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;

  private AppDriver(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
  }

  static AppDriver launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    return new AppDriver(Robolectric.buildActivity(MainActivity.class, intent).setup());
  }

  /** Launches straight into the gallery, as after onboarding with media access, and waits for sharing to start. */
  static AppDriver launchGallery() {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
    application.getSharedPreferences("setup", Context.MODE_PRIVATE).edit().putBoolean("introduced", true).putBoolean("complete", true).commit();
    AppDriver driver = launch();
    driver.await(() -> driver.server() != null);
    return driver;
  }

  /** The activity's running server, or null while sharing is stopped. */
  LocalTransferServer server() {
    try {
      Field field = MainActivity.class.getDeclaredField("server");
      field.setAccessible(true);
      return (LocalTransferServer) field.get(activity);
    } catch (ReflectiveOperationException error) { throw new AssertionError(error); }
  }

  WebView web() {
    ViewGroup content = activity.findViewById(android.R.id.content);
    ViewGroup root = (ViewGroup) content.getChildAt(0);
    return (WebView) root.getChildAt(1);
  }

  ShadowWebView shadowWeb() { return shadowOf(web()); }

  /** The URL that the WebView shows now, or the HTML of the onboarding page loaded with its base URL. */
  String page() {
    String url = web().getUrl();
    return url != null && url.startsWith("https://captures.local") ? shadowWeb().getLastLoadDataWithBaseURL().data : url;
  }

  /** Taps an app:// link on the page that is showing, with a user gesture. */
  boolean tap(String link) {
    boolean handled = shadowWeb().getWebViewClient().shouldOverrideUrlLoading(web(), Console.request(link, true));
    idle();
    return handled;
  }

  void idle() { shadowOf(Looper.getMainLooper()).idle(); }

  /** Idles the main looper until the condition holds, while background threads post to it. */
  void await(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 15_000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("Timed out waiting");
      try { Thread.sleep(20); } catch (InterruptedException error) { throw new AssertionError(error); }
    }
  }
}
