/*
 * Runs each user-facing job of MainActivity end to end under Robolectric: onboarding, the served
 * gallery, the connect dialogs, receiver announcements, stopping and restarting, appearance,
 * diagnostics, outbound links and deep links. Before each test, captures() writes three capture
 * files to external storage and then installs MediaStoreStandIn, so every launch in the test sees
 * the same three captures. Tests drive the app through AppDriver taps and real HTTP requests sent
 * by RawHttp to the running LocalTransferServer. They then check pages, dialogs, started intents
 * and stored preferences. launch() and gallery() tear down any earlier activity before starting a
 * new one, so a test can relaunch and see what survives in shared preferences; close() tears down
 * the last one.
 */
package com.valnetor.questdrop;

import static android.Manifest.permission.READ_MEDIA_IMAGES;
import static android.Manifest.permission.READ_MEDIA_VIDEO;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import com.valnetor.questdrop.stubs.MediaStoreStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * One path per job through MainActivity as launched, with captures in the Oculus folders indexed by
 * the media store stand-in, as the start registers it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
  /**
   * Path under external storage of the newer of the two screenshots from the same package; the
   * served lists and archives below put it at index 0.
   */
  private static final String BEAT = "Oculus/Screenshots/com.studio.Beat-20240102-030405.jpg";
  private final Application app = RuntimeEnvironment.getApplication();
  private AppDriver driver;

  @Before public void captures() throws Exception {
    // Release notes and the daily check would open their own dialogs; they belong to job 14.
    app.getSharedPreferences("release_updates", Context.MODE_PRIVATE).edit()
        .putInt("notes_seen", 19).putLong("last_attempt", System.currentTimeMillis()).commit();
    // Builds a small real JPEG once in memory, so thumbnails and byte-for-byte downloads have
    // valid image data to work on.
    Bitmap bitmap = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.BLUE);
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
    // Two screenshots share one package and the video has another, which is what gives the headset
    // page its "2 folders · 3 captures".
    String[] names = {BEAT, "Oculus/Screenshots/com.studio.Beat-20240101-030405.jpg", "Oculus/VideoShots/com.other.Race-20230101-000000.mp4"};
    for (String name : names) {
      File file = new File(Environment.getExternalStorageDirectory(), name);
      file.getParentFile().mkdirs();
      // The video gets 64 zero bytes rather than real video data; only the JPEG files carry
      // decodable content.
      Files.write(file.toPath(), name.endsWith(".mp4") ? new byte[64] : jpeg.toByteArray());
    }
    // Runs after every file is written, because captures added after install are not indexed, as
    // MediaJobsTest shows with its later capture.
    MediaStoreStandIn.install();
  }

  /**
   * Runs the activity through pause, stop and destroy in lifecycle order; the null check covers a
   * test that never launched.
   */
  @After public void close() { if (driver != null) driver.controller.pause().stop().destroy(); }

  /**
   * Destroys any running activity first, so each call acts as a fresh app start while the shared
   * preferences written so far are kept.
   */
  private void launch() {
    if (driver != null) driver.controller.pause().stop().destroy();
    driver = AppDriver.launch();
  }

  /** Launches straight into the gallery, as after onboarding, and waits for sharing to start. */
  private LocalTransferServer gallery() {
    // Same teardown as launch(); AppDriver.launchGallery() also grants media access, marks setup
    // complete and waits until the server exists.
    if (driver != null) driver.controller.pause().stop().destroy();
    driver = AppDriver.launchGallery();
    return server();
  }

  /**
   * Reads the activity's field again on each call, so after a stop or a relaunch it returns the
   * current server, or null.
   */
  private LocalTransferServer server() { return driver.server(); }

  /**
   * The token is the first path segment; for example, port 8080 and token t give a loopback URL
   * ending in ":8080/t/?headset", the address the headset WebView loads.
   */
  private String local(String path) { return "http://127.0.0.1:" + server().port + "/" + server().token + "/" + path; }

  private static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

  /**
   * String.valueOf turns a missing title into the text "null" instead of throwing.
   */
  private static String title(AlertDialog dialog) { return String.valueOf(shadowOf(dialog).getTitle()); }

  @Test public void onboardingAsksForMediaCompletesOnAReceiverAndResumes() throws Exception {
    launch();
    assertTrue(driver.page().contains("<span class='step'>WELCOME</span>"));
    // Starting setup both asks for media permissions and moves the page on, before the permission
    // answer arrives.
    driver.tap("app://setup-start");
    ShadowActivity.PermissionsRequest request = shadowOf(driver.activity).getLastRequestedPermission();
    assertTrue(Arrays.asList(request.requestedPermissions).containsAll(Arrays.asList(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO)));
    assertTrue(driver.page().contains("CONNECT A DEVICE"));
    shadowOf(app).grantPermissions(READ_MEDIA_IMAGES, READ_MEDIA_VIDEO);
    // A new int array is all zeros, and zero is PackageManager.PERMISSION_GRANTED, so every
    // requested permission is reported as granted.
    driver.activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);
    driver.await(() -> driver.page().contains("3 captures ready to share"));
    // Setup is not finished yet, so the relaunch resumes at the connect step rather than at the
    // welcome step.
    launch();
    assertTrue(driver.page().contains("CONNECT A DEVICE"));
    driver.await(() -> driver.page().contains("3 captures ready to share"));
    // Loading the page through the share address counts as a receiver connecting, which moves
    // onboarding on to its final step.
    assertEquals(200, RawHttp.get(server().shareUrl).code);
    driver.await(() -> driver.page().contains("ALL SET"));
    driver.tap("app://setup-finish");
    assertEquals(local("?headset"), driver.page());
    launch();
    // launch() does not wait for sharing, so the test waits for the server before it compares the
    // gallery URL.
    driver.await(() -> server() != null);
    assertEquals(local("?headset"), driver.page());
  }

  @Test public void galleriesFilesArchivesAndQrCodesAreServed() throws Exception {
    LocalTransferServer server = gallery();
    // The share URL is built on the device's network address with the same port and token;
    // browsers use it, while the headset page uses the loopback form.
    assertEquals("http://192.0.2.10:" + server.port + "/" + server.token + "/", server.shareUrl);
    assertEquals(local("?headset"), driver.page());
    String headset = RawHttp.get(local("?headset")).text();
    assertTrue(headset.contains("<body class=\"headset\""));
    assertTrue(headset.contains("2 folders \u00b7 3 captures"));
    assertTrue(headset.contains("href='?headset&game=1'"));
    String browser = RawHttp.get(server.shareUrl).text();
    assertTrue(browser.contains("<body class=\"receiver\""));
    // Folder index 0 is the package with the two screenshots.
    assertTrue(browser.contains("href='?game=0' aria-label='Open Beat folder'"));
    assertTrue(RawHttp.get(server.shareUrl + "?game=0").text().contains("<h1>Beat</h1><p>2 screenshots \u00b7 0 videos</p>"));
    RawHttp thumb = RawHttp.get(local("thumb/0"));
    assertTrue(thumb.head.contains("Content-Type: image/jpeg"));
    // FF D8 is the JPEG start-of-image marker, so the thumbnail is real JPEG data.
    assertEquals((byte) 0xFF, thumb.body[0]);
    assertEquals((byte) 0xD8, thumb.body[1]);
    byte[] original = Files.readAllBytes(new File(Environment.getExternalStorageDirectory(), BEAT).toPath());
    RawHttp file = RawHttp.get(server.shareUrl + "file/0");
    assertArrayEquals(original, file.body);
    assertTrue(file.head.contains("filename=\"com.studio.Beat-20240102-030405.jpg\""));
    // The range is inclusive, so bytes 2 to 5 are four bytes; copyOfRange takes an exclusive end,
    // hence 6.
    RawHttp part = RawHttp.get(server.shareUrl + "file/0", "Range: bytes=2-5");
    assertEquals(206, part.code);
    assertTrue(part.head.contains("Content-Range: bytes 2-5/" + original.length));
    assertArrayEquals(Arrays.copyOfRange(original, 2, 6), part.body);
    assertEquals(Arrays.asList("com.studio.Beat-20240102-030405.jpg", "com.studio.Beat-20240101-030405.jpg"),
        RawHttp.zipEntries(RawHttp.get(server.shareUrl + "archive/0/all").body));
    // Entries follow the order of the requested indexes, 2 then 0: the video first, then the newer
    // screenshot.
    assertEquals(Arrays.asList("com.other.Race-20230101-000000.mp4", "com.studio.Beat-20240102-030405.jpg"),
        RawHttp.zipEntries(RawHttp.get(server.shareUrl + "selection/2,0").body));
    for (String qr : new String[]{"qr", "qr/file/0", "qr/archive/1/videos"}) {
      RawHttp png = RawHttp.get(server.shareUrl + qr);
      assertTrue(qr, png.head.contains("Content-Type: image/png"));
      // Byte 0 of a PNG signature is 0x89, so bytes 1 to 3 spell PNG.
      assertEquals(qr, "PNG", new String(png.body, 1, 3));
    }
  }

  @Test public void connectOffersThreeChoicesAndShowQrInSetupAndGallery() {
    gallery();
    driver.tap("app://connect");
    AlertDialog connect = dialog();
    assertEquals("Connect a device", title(connect));
    assertEquals("Scan device screen", connect.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("Paired browsers", connect.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
    // The negative button shows the QR code, which reaches the page as a showQr() script call.
    assertTrue(connect.getButton(DialogInterface.BUTTON_NEGATIVE).performClick());
    driver.idle();
    assertEquals("showQr()", driver.shadowWeb().getLastEvaluatedJavascript());
    driver.tap("app://connect");
    dialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
    driver.idle();
    assertEquals("Paired browsers", title(dialog()));
    assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("No remembered browsers yet."));
    // The setup link returns to the welcome step even after onboarding is done.
    driver.tap("app://setup");
    assertTrue(driver.page().contains("<span class='step'>WELCOME</span>"));
    driver.tap("app://setup-alt");
    assertEquals("Other connection options", title(dialog()));
  }

  @Test public void aReceiverIsAnnouncedOnceWithTheFolderOfferOnlyTheFirstTime() throws Exception {
    RawHttp.get(gallery().shareUrl);
    driver.idle();
    AlertDialog first = dialog();
    assertEquals("Browser connected", title(first));
    assertEquals("Choose Oculus folder", first.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    assertEquals("if(window.capturesConnection)window.capturesConnection(true)", driver.shadowWeb().getLastEvaluatedJavascript());
    first.dismiss();
    // Neither a status poll marked as a receiver nor a second page load announces the browser
    // again, so the latest dialog is still the first one.
    RawHttp.get(server().shareUrl + "status?receiver=1");
    RawHttp.get(server().shareUrl);
    driver.idle();
    assertSame(first, dialog());
    // After a relaunch with a new server, the next receiver is announced again, but this time only
    // with Done, because the folder was already offered once.
    RawHttp.get(gallery().shareUrl);
    driver.idle();
    assertNotSame(first, dialog());
    assertEquals("Browser connected", title(dialog()));
    assertEquals("Done", dialog().getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
  }

  @Test public void stopClosesSharingAndReopenStartsANewGallery() throws Exception {
    LocalTransferServer first = gallery();
    driver.tap("app://stop");
    assertNull(server());
    assertTrue(driver.shadowWeb().getLastLoadData().data.contains("<h1>Sharing stopped</h1>"));
    // The listening socket may take a moment to go after close(), but it never answers again.
    RawHttp old = null;
    // A refused connection throws and leaves old null; either that or a reply with code 0 passes.
    try { old = RawHttp.send("127.0.0.1:" + first.port, "GET /" + first.token + "/health HTTP/1.1", "", ""); } catch (IOException refused) {}
    assertTrue(old == null || old.code == 0);
    driver.tap("app://refresh");
    driver.await(() -> server() != null);
    assertEquals(local("?headset"), driver.page());
    // Reopening starts a new server with a new token, so links from the stopped session do not
    // reach the new one.
    assertNotEquals(first.token, server().token);
  }

  @Test public void appearanceIsStoredAndSystemFollowsNightMode() {
    gallery();
    driver.tap("app://appearance?choice=dark");
    assertEquals("dark", app.getSharedPreferences("appearance", Context.MODE_PRIVATE).getString("choice", null));
    // The first argument is false because the system is not in night mode; the second one is the
    // stored choice.
    assertTrue(driver.shadowWeb().getLastEvaluatedJavascript().startsWith("if(window.capturesNativeTheme)window.capturesNativeTheme(false,'dark')"));
    assertEquals(Color.rgb(26, 26, 26), driver.activity.getWindow().getStatusBarColor());
    // sepia is not an accepted choice, so the server's appearance stays dark.
    driver.tap("app://appearance?choice=sepia");
    assertEquals("dark", server().nativeAppearance);
    driver.tap("app://appearance?choice=system");
    assertEquals(Color.rgb(218, 218, 218), driver.activity.getWindow().getStatusBarColor());
    // Switching to night qualifiers and sending a configuration change makes the system choice
    // resolve to dark again.
    RuntimeEnvironment.setQualifiers("+night");
    driver.controller.configurationChange();
    assertTrue(driver.shadowWeb().getLastEvaluatedJavascript().startsWith("if(window.capturesNativeTheme)window.capturesNativeTheme(true,'system')"));
    assertEquals(Color.rgb(26, 26, 26), driver.activity.getWindow().getStatusBarColor());
    assertTrue(server().nativeSystemDark);
  }

  @Test public void diagnosticsHealthAndStatusReportTheSession() throws Exception {
    LocalTransferServer server = gallery();
    String log = RawHttp.get(local("diagnostics")).text();
    assertTrue(log, log.contains("App opened.") && log.contains("Local discovery advertised.")
        && log.contains("Gallery opened with 3 captures. Local sharing ready."));
    assertTrue(RawHttp.get(local("health")).text().startsWith("Alive: "));
    // This probe comes before any request through the share address and reports no receiver; the
    // request after it through shareUrl marks the receiver as connected, which the headset's own
    // status call then sees.
    assertTrue(RawHttp.get(local("status?receiver=1")).text().startsWith("{\"connected\":false,\"folderCleanup\":false}"));
    assertTrue(RawHttp.get(server.shareUrl + "status?receiver=1").text().startsWith("{\"connected\":true"));
    assertTrue(RawHttp.get(local("status")).text().startsWith("{\"connected\":true"));
  }

  @Test public void linksOutOpenTheMakerPagesAndTheLaunchPageFallsBackToAnyBrowser() {
    gallery();
    String[][] links = {{"support", "https://maker.example/blog/meta-quest-discount-code"},
        {"website", "https://maker.example"}, {"help", "https://maker.example/capturehop#setup"}};
    for (String[] link : links) {
      driver.tap("app://" + link[0]);
      Intent opened = shadowOf(driver.activity).getNextStartedActivity();
      assertEquals(Intent.ACTION_VIEW, opened.getAction());
      assertEquals(link[1], opened.getDataString());
    }
    Uri launchPage = Uri.parse("https://maker.example/capturehop/open");
    driver.tap("app://add-to-library");
    assertEquals("Add CaptureHop to your app library", title(dialog()));
    // The positive button opens the launch page in a fixed browser package.
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    driver.idle();
    Intent quest = shadowOf(driver.activity).getNextStartedActivity();
    assertEquals("com.oculus.browser", quest.getPackage());
    assertEquals(launchPage, quest.getData());
    // From here Robolectric only starts intents that resolve; with just a generic browser
    // registered for the launch page, the app falls back to an intent with no package.
    shadowOf(app).checkActivities(true);
    ResolveInfo anyBrowser = new ResolveInfo();
    anyBrowser.activityInfo = new android.content.pm.ActivityInfo();
    anyBrowser.activityInfo.packageName = "org.example.browser";
    anyBrowser.activityInfo.name = "Browser";
    shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, launchPage), anyBrowser);
    driver.tap("app://add-to-library");
    dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    driver.idle();
    Intent fallback = shadowOf(driver.activity).getNextStartedActivity();
    assertNull(fallback.getPackage());
    assertEquals(launchPage, fallback.getData());
  }

  @Test public void deepLinkOpensTheMainScreenOnlyForTheBareOpenLink() {
    String[] links = {"capturehop://open", "examplequickshare://open", "capturehop://open/x", "capturehop://other",
        "capturehop://open?x=1", "capturehop://open#x", "capturehop://open:80", "https://open"};
    for (int i = 0; i < links.length; i++) {
      LibraryLaunchActivity launcher = Robolectric.buildActivity(LibraryLaunchActivity.class,
          new Intent(Intent.ACTION_VIEW, Uri.parse(links[i]))).create().get();
      Intent started = shadowOf(launcher).getNextStartedActivity();
      // Only the first two links, the bare open link in each of the two schemes, start
      // MainActivity; a path, another host, a query, a fragment, a port or https do not.
      assertEquals(links[i], i < 2, started != null && MainActivity.class.getName().equals(started.getComponent().getClassName()));
      // Each deep link finishes its launcher activity, whether or not it opened the main screen.
      assertTrue(links[i], launcher.isFinishing());
    }
  }
}
