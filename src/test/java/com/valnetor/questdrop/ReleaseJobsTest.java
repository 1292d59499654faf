package com.valnetor.questdrop;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.valnetor.questdrop.stubs.ReleaseFeedStandIn;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ReleaseJobsTest {
  @Rule public TemporaryFolder folder = new TemporaryFolder();
  private File document;
  private ReleaseFeedStandIn feed;

  @Before public void startFeed() throws Exception {
    document = folder.newFile("releases.json");
    // The feed starts with release 19 as both its only release and its latest, matching the
    // installed 0.19.
    publish(19);
    feed = new ReleaseFeedStandIn(document);
    feed.start();
    // The property must be set before any launch so the app checks this feed.
    System.setProperty("capturehop.releaseFeed", feed.url());
  }

  @After public void stopFeed() { System.clearProperty("capturehop.releaseFeed"); feed.close(); }

  @Test public void installedNotesShowOnceAndNotAgainAfterDismissalOrRelaunch() throws Exception {
    AppDriver app = launch();
    // The first launch shows notes for the installed version. Their "Browser cleanup" text differs
    // from the feed's "Release 19" entry, so these notes come from the catalog the app carries.
    AlertDialog notes = next("What’s new in CaptureHop");
    assertTrue(shadowOf(notes).getMessage().toString().startsWith("0.19 · 2026-12-01\nBrowser cleanup"));
    click(notes, AlertDialog.BUTTON_POSITIVE);
    // quiet() after dismissing, and again after relaunching, proves the notes show only once.
    quiet();
    app.controller.pause().stop().destroy();
    launch();
    quiet();
  }

  @Test public void checkForUpdatesOffersReportsFailuresOnceAndHistoryKeepsTheCatalog() throws Exception {
    AppDriver app = launch();
    click(next("What’s new in CaptureHop"), AlertDialog.BUTTON_POSITIVE);
    // With the feed still at 19, the check reports the app is current.
    check(app);
    click(next("You’re up to date"), AlertDialog.BUTTON_POSITIVE);
    publish(20);
    check(app);
    // Publishing 20 makes the next check offer it, and the negative button declines.
    click(next("CaptureHop 0.20 is available"), AlertDialog.BUTTON_NEGATIVE);
    // First a missing feed file, then truncated JSON: each gives a single failure dialog, and
    // quiet() proves no second dialog follows.
    for (String broken : new String[]{null, "{\"schema\":1,"}) {
      if (broken == null) document.delete(); else Files.writeString(document.toPath(), broken);
      check(app);
      assertTrue(shadowOf(next("Update check")).getMessage().toString().startsWith("Couldn’t check for updates."));
      click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
      quiet();
    }
    app.tap("app://settings");
    // Item 2 opens version history. After the failed checks it still lists 0.20 first, marked as
    // newer, and ends with the installed entry.
    shadowOf(next("CaptureHop settings · 0.19")).clickOnItem(2);
    String history = shadowOf(next("Version history")).getMessage().toString();
    assertTrue(history, history.startsWith("0.20 · 2027-01-01\nRelease 20\n\n• Change 20\n\nNewer release available\n\n"));
    assertTrue(history, history.contains("\n0.19 · 2026-12-01\nBrowser cleanup") && history.endsWith("\n\nInstalled version"));
  }

  @Test public void parseKeepsItsLimits() throws Exception {
    String ok = doc(null, r(1, "1.0", "2027-01-01", "t"));
    // MAX_BYTES is inclusive: a document padded to exactly that length parses, and one more byte
    // is rejected. The text is ASCII, so chars equal bytes.
    ReleaseCatalog.parse(ok + " ".repeat(ReleaseCatalog.MAX_BYTES - ok.length()), false);
    rejects(ok + " ".repeat(ReleaseCatalog.MAX_BYTES + 1 - ok.length()));
    // A schema other than 1 is rejected.
    rejects(ok.replace("\"schema\":1", "\"schema\":2"));
    String[] many = new String[41], changes = new String[13];
    for (int i = 0; i < 41; i++) many[i] = r(i + 1, "1.0", "2027-01-01", "t");
    Arrays.fill(changes, "c");
    // A catalog may hold at most 40 releases, and a release at most 12 changes.
    assertEquals(40, parse(null, Arrays.copyOf(many, 40)).releases.size());
    rejects(doc(null, many));
    assertEquals(12, parse(null, r(1, "1.0", "2027-01-01", "t", Arrays.copyOf(changes, 12))).releases.get(0).changes.size());
    rejects(doc(null, r(1, "1.0", "2027-01-01", "t", changes)));
    // Titles may run to 120 characters and changes to 300. Blank titles, titles with line breaks
    // and titles containing a next-line character are refused. Empty changes and changes with tabs
    // are refused.
    parse(null, r(1, "1.0", "2027-01-01", "t".repeat(120), "c".repeat(300)));
    for (String text : new String[]{"t".repeat(121), " ", "a\nb", "a\u0085b"}) rejects(doc(null, r(1, "1.0", "2027-01-01", text)));
    for (String change : new String[]{"c".repeat(301), "", "a\tb"}) rejects(doc(null, r(1, "1.0", "2027-01-01", "t", change)));
  }

  @Test public void parseChecksEachReleaseIdentity() throws Exception {
    // Releases come back sorted by descending code whatever their input order, and find() looks
    // them up by code. Codes from 1 up to 1,000,000 pass. The date is checked for its digit
    // pattern only, so an impossible month still parses.
    ReleaseCatalog catalog = parse(null, r(1, "1.10.3", "2027-99-99", "t"), r(1_000_000, "999.0.0.1", "2027-01-01", "t"), r(5, "0.5", "2027-01-01", "t"));
    assertEquals(Arrays.asList(1_000_000, 5, 1), Arrays.asList(catalog.releases.get(0).code, catalog.releases.get(1).code, catalog.releases.get(2).code));
    assertEquals("1.10.3", catalog.find(1).version);
    assertNull(catalog.find(2));
    rejects(doc(null, r(0, "1.0", "2027-01-01", "t")));
    rejects(doc(null, r(1_000_001, "1.0", "2027-01-01", "t")));
    // Two releases with the same code are refused.
    rejects(doc(null, r(3, "1.0", "2027-01-01", "t"), r(3, "1.1", "2027-01-02", "u")));
    // Versions need two to four numeric parts. A part of four digits, letters, a prefix or
    // trailing space is refused. Dates need a four-digit year and two-digit month and day
    // separated by hyphens.
    for (String version : new String[]{"1", "1.2.3.4.5", "1.1000", "1.a", "v1.0", "1.0 "}) rejects(doc(null, r(1, version, "2027-01-01", "t")));
    for (String date : new String[]{"2027-1-01", "27-01-01", "2027/01/01"}) rejects(doc(null, r(1, "1.0", date, "t")));
  }

  @Test public void latestMustNameAListedReleaseAndMergeKeepsTheFirstEntry() throws Exception {
    String a = r(19, "0.19", "2027-01-01", "A"), b = r(19, "0.19", "2027-01-02", "B"), c = r(20, "0.20", "2027-02-01", "C");
    // With the second flag true, latest must match a listed release's code and version and carry a
    // 64-character lower-case hex sha256. Its title is then taken from that release. With the flag
    // false, latest is ignored and comes back null. With it true, a missing latest is an error.
    ReleaseCatalog fed = parse(latest(20, "0.20", "a".repeat(64)), b, c);
    assertEquals("C", fed.latest.title);
    assertNull(ReleaseCatalog.parse(doc(latest(20, "0.20", "a".repeat(64)), b, c), false).latest);
    for (String wrong : new String[]{latest(21, "0.21", "a".repeat(64)), latest(20, "0.2", "a".repeat(64)),
        latest(20, "0.20", "A".repeat(64)), latest(20, "0.20", "a".repeat(63)), latest(20, "0.20", "g".repeat(64))}) {
      try { parse(wrong, b, c); fail(wrong); } catch (Exception expected) { }
    }
    try { ReleaseCatalog.parse(doc(null, b, c), true); fail(); } catch (Exception expected) { }
    // merge keeps the first catalog's entry when both have the same code, takes latest from the
    // second, and sorts the union by code.
    ReleaseCatalog bundled = parse(null, a), merged = ReleaseCatalog.merge(bundled, fed);
    assertEquals(2, merged.releases.size());
    assertEquals("C", merged.releases.get(0).title);
    assertEquals("A", merged.find(19).title);
    assertEquals(20, merged.latest.code);
    assertEquals("B", ReleaseCatalog.merge(fed, bundled).find(19).title);
    assertNull(ReleaseCatalog.merge(fed, bundled).latest);
  }

  private static String r(int code, String version, String date, String title, String... changes) throws Exception {
    return new JSONObject().put("versionCode", code).put("version", version).put("date", date).put("title", title)
        .put("changes", new JSONArray(Arrays.asList(changes))).toString();
  }

  private static String latest(int code, String version, String sha) throws Exception {
    return new JSONObject().put("versionCode", code).put("version", version).put("sha256", sha).toString();
  }

  private static String doc(String latest, String... releases) {
    return "{\"schema\":1," + (latest == null ? "" : "\"latest\":" + latest + ",") + "\"releases\":[" + String.join(",", releases) + "]}";
  }

  private static ReleaseCatalog parse(String latest, String... releases) throws Exception {
    return ReleaseCatalog.parse(doc(latest, releases), latest != null);
  }

  private static void rejects(String document) {
    try { ReleaseCatalog.parse(document, false); fail(document); } catch (Exception expected) { }
  }

  private void publish(int code) throws Exception {
    // Writes a feed whose latest and only release are the given code, with version "0." plus that
    // code and a fixed hash.
    Files.writeString(document.toPath(), doc(latest(code, "0." + code, "b".repeat(64)), r(code, "0." + code, "2027-01-01", "Release " + code, "Change " + code)));
  }

  private static AppDriver launch() { return AppDriver.launchGallery(); }

  private static void check(AppDriver app) throws Exception {
    app.tap("app://settings");
    // Settings item 0 runs the update check.
    shadowOf(next("CaptureHop settings · 0.19")).clickOnItem(0);
  }

  /** Advances the main looper's clock, letting the check's worker answer, until a dialog shows; it must be the one titled. */
  private static AlertDialog next(String title) throws Exception {
    // Up to 300 rounds, or 150 seconds of looper time. The real sleep gives the worker thread time
    // to post its answer.
    for (int i = 0; i < 300; i++) {
      AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
      if (dialog != null && dialog.isShowing()) { assertEquals(title, String.valueOf(shadowOf(dialog).getTitle())); return dialog; }
      shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500));
      Thread.sleep(30);
    }
    throw new AssertionError("No dialog: " + title);
  }

  private static void click(AlertDialog dialog, int button) {
    dialog.getButton(button).performClick();
    // Idling runs whatever the click posted to the main thread.
    shadowOf(getMainLooper()).idle();
  }

  /** Nothing more shows over ten seconds of the main looper's clock. */
  private static void quiet() throws Exception {
    // The short real sleeps let any background work still post a dialog inside the window.
    for (int i = 0; i < 20; i++) { shadowOf(getMainLooper()).idleFor(Duration.ofMillis(500)); Thread.sleep(10); }
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    assertTrue(dialog == null || !dialog.isShowing());
  }
}
