package com.valnetor.questdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnetor.questdrop.stubs.CameraStandIn;
import com.valnetor.questdrop.stubs.PairingRelayStandIn;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 9 and 10: pairing by scanning a browser's code, and the paired browsers on the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Preview.class, CameraStandIn.Reader.class, CameraStandIn.Session.class})
public class PairingJobsTest {
  // Holds everything printed during a test. The writer and printed() both lock on it.
  private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
  // The real standard output, which keeps printed text visible and lets stop() restore it.
  private final PrintStream console = System.out;
  private PairingRelayStandIn relay;

  @Before public void start() throws Exception {
    Application application = RuntimeEnvironment.getApplication();
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA);
    // Each byte goes to the real console and to the buffer, and the stream flushes automatically.
    System.setOut(new PrintStream(new OutputStream() {
      @Override public void write(int b) { console.write(b); synchronized (printed) { printed.write(b); } }
    }, true));
    relay = new PairingRelayStandIn();
    relay.start();
    // This must be set before gallery() launches the app so the app talks to this relay.
    System.setProperty("capturehop.pairingRelay", relay.url());
    CameraStandIn.install();
  }

  @After public void stop() {
    CameraStandIn.hold(null);
    relay.close();
    System.clearProperty("capturehop.pairingRelay");
    System.setOut(console);
  }

  @Test public void scannedCodeIsClaimedRememberedAndOtherQrCodesOnlyHint() {
    AppDriver app = gallery();
    scan(app);
    CameraStandIn.holdText("https://example.com/menu");
    // A QR code that is not a pairing code only puts a hint into the open scanner dialog. Nothing
    // is paired, and the scanner keeps reading.
    app.await(() -> texts(ShadowDialog.getLatestDialog()).contains("That isn't a CaptureHop code"));
    String url = app.server().shareUrl;
    // The same scanner goes on to read the next code.
    CameraStandIn.holdText(relay.issue(true, "Firefox on PC"));
    app.await(() -> "Browser connected".equals(title()));
    assertTrue(printed().contains("Firefox on PC opens " + url));
    // The devices action lists remembered browsers by name.
    app.tap("app://devices");
    assertEquals("Firefox on PC", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString());
  }

  @Test public void refusedClaimShowsTheRelaysError() {
    AppDriver app = gallery();
    scan(app);
    CameraStandIn.holdText("CAPTURES1:" + "0".repeat(32) + ":" + "0".repeat(64));
    app.await(() -> "Could not connect".equals(title()));
    assertEquals("This code is unknown. Create a new code in your browser.",
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // A refused claim leaves the saved device map empty.
    assertEquals("{}", paired().getString("devices", "{}"));
  }

  @Test public void publishReachesRememberedBrowsersAndDropsThoseTheRelayRefuses() throws Exception {
    AppDriver app = gallery();
    pair(app, relay.issue(true, "Phone"));
    pair(app, relay.issue(true, "Mac"));
    LocalTransferServer before = app.server();
    // Refresh brings up a new server instance, and the wait lasts until both browsers have been
    // told its URL.
    app.tap("app://refresh");
    app.await(() -> app.server() != null && app.server() != before && printed().contains("Phone opens " + app.server().shareUrl) && printed().contains("Mac opens " + app.server().shareUrl));
    // The relay refuses the phone's token (403) and the Mac's revoked pairing (410).
    JSONObject devices = new JSONObject(paired().getString("devices", "{}"));
    // Saved devices are keyed by id, and each entry holds a name and a token.
    for (java.util.Iterator<String> ids = devices.keys(); ids.hasNext();) {
      String id = ids.next();
      JSONObject device = devices.getJSONObject(id);
      if ("Phone".equals(device.getString("name"))) device.put("token", "f".repeat(64));
      else assertEquals(200, post("revoke", id, device.getString("token")));
    }
    // Writing the edited map back makes the next refresh publish with one token the relay never
    // issued and one revoked pairing.
    paired().edit().putString("devices", devices.toString()).apply();
    app.tap("app://refresh");
    // The app drops both devices after the relay refuses them.
    app.await(() -> "{}".equals(paired().getString("devices", "")));
  }

  @Test public void stoppingSendsOfflineAndForgetRevokesAndRescans() throws Exception {
    AppDriver app = gallery();
    pair(app, relay.issue(true, "Chromebook"));
    JSONObject devices = new JSONObject(paired().getString("devices", "{}"));
    String id = devices.keys().next(), token = devices.getJSONObject(id).getString("token");
    // Stopping makes the relay tell paired browsers the app went offline.
    app.tap("app://stop");
    app.await(() -> printed().contains("Chromebook hears CaptureHop went offline"));
    // This brings a server back, so forgetting a device can be seen to replace it.
    app.tap("app://refresh");
    app.await(() -> app.server() != null);
    LocalTransferServer before = app.server();
    app.tap("app://devices");
    // Picking the first device and confirming forgets it. The relay reports the pairing revoked,
    // and a new server instance appears.
    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
    app.idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.await(() -> printed().contains("Chromebook's pairing is revoked") && app.server() != null && app.server() != before);
    // Publishing for the forgotten pairing now gets 410 from the relay.
    assertEquals(410, post("publish", id, token));
    assertEquals("{}", paired().getString("devices", "{}"));
  }

  /** The gallery with a share URL (the tests run where wlan0 exists). */
  private static AppDriver gallery() {
    AppDriver app = AppDriver.launchGallery();
    // The printed "opens" lines include the share URL, so an empty one would make those waits
    // meaningless.
    assertFalse(app.server().shareUrl.isEmpty());
    return app;
  }

  private static void scan(AppDriver app) {
    // Connect asks first, and the positive button opens the scanner.
    app.tap("app://connect");
    ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    app.idle();
  }

  private static void pair(AppDriver app, String code) {
    scan(app);
    CameraStandIn.holdText(code);
    app.await(() -> "Browser connected".equals(title()));
    // Clears the held code so the next scan starts with nothing in front of the camera.
    CameraStandIn.hold(null);
    ShadowAlertDialog.getLatestAlertDialog().dismiss();
    app.idle();
  }

  private static String title() {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    // Returns null unless an alert dialog is showing, so waits match a title only while it is
    // visible.
    return dialog == null || !dialog.isShowing() ? null : String.valueOf(shadowOf(dialog).getTitle());
  }

  // Collects the text of every TextView in the dialog's window, depth-first, one per line.
  private static String texts(Dialog dialog) {
    StringBuilder text = new StringBuilder();
    collect(dialog.getWindow().getDecorView(), text);
    return text.toString();
  }

  private static void collect(View view, StringBuilder text) {
    if (view instanceof TextView) text.append(((TextView) view).getText()).append('\n');
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), text);
  }

  private static SharedPreferences paired() {
    return RuntimeEnvironment.getApplication().getSharedPreferences("paired_browsers", Context.MODE_PRIVATE);
  }

  private String printed() {
    // Decodes the buffer as UTF-8 under the same lock the writer holds.
    synchronized (printed) { return printed.toString(StandardCharsets.UTF_8); }
  }

  /** What the relay answers to a device action, as the browser side would post it. */
  private int post(String action, String id, String token) throws Exception {
    // Posts action, id, token and a fixed url field as JSON to the relay and returns only the
    // status code. No response body is read.
    HttpURLConnection connection = (HttpURLConnection) new URL(relay.url()).openConnection();
    connection.setRequestMethod("POST");
    connection.setDoOutput(true);
    connection.getOutputStream().write(new JSONObject().put("action", action).put("id", id).put("token", token).put("url", "x").toString().getBytes(StandardCharsets.UTF_8));
    return connection.getResponseCode();
  }
}
