/*
 * Checks the pure page-building helpers directly, with no server running. CaptureName turns a
 * capture file name into a package, a title, a display date and a sort key. CaptureGroups buckets
 * items by package, newest first, and filters a group's indexes by kind while skipping deleted
 * items. GalleryPage escapes text, formats counts and sizes, and renders the receiver, headset and
 * empty galleries. SetupPage renders its steps, Wi-Fi branches and theme. The markup assertions
 * are substring checks, so any change to the wording or attributes in the page code breaks them.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** Capture names, grouping and the two pages' branches. */
public class PagesTest {
  /**
   * Every item gets the same size of 2,500,000 bytes and an empty stream. The fifth argument is
   * the game title, which grouping may use as a folder label.
   */
  private static LocalTransferServer.Item item(String name, String gameTitle) {
    return new LocalTransferServer.Item(name, 2_500_000, () -> new ByteArrayInputStream(new byte[0]), null, gameTitle);
  }

  @Test public void captureNamesParseStrictDatesTitlesAndVideos() {
    // This name carries a leap-day timestamp, a trailing counter and an upper-case extension. The
    // title is built from the last package segment with its words spaced apart.
    CaptureName beat = new CaptureName("com.studio.BeatGame_VR-20240229-235901_1.JPG");
    assertEquals("com.studio.BeatGame_VR", beat.packageName);
    assertEquals("Beat Game VR", beat.title);
    assertEquals("29 Feb 2024 \u00b7 23:59", beat.date);
    // The sort key is the eight date digits followed by the six time digits, so plain string order
    // is also time order.
    assertEquals("20240229235901", beat.sortKey);
    // A date that does not exist in its year still yields the package name, but the display falls
    // back to the unavailable text and the sort key is empty.
    CaptureName impossible = new CaptureName("com.studio.Race-20230229-120000.png");
    assertEquals("com.studio.Race", impossible.packageName);
    assertEquals("Date unavailable", impossible.date);
    assertEquals("", impossible.sortKey);
    // All of these land in the catch-all bucket with an empty package: a name with no dotted
    // package, a time with too few digits, and an extension that is not a capture type.
    for (String other : new String[]{"Race-20230101-120000.png", "com.studio.Race-20230101-1200.png", "com.studio.Race-20230101-120000.gif"}) {
      CaptureName name = new CaptureName(other);
      assertEquals(other, "", name.packageName);
      assertEquals("Other captures", name.title);
    }
    // Only the final extension counts, and case is ignored, so a name that merely contains "mp4"
    // is not a video.
    assertTrue(CaptureName.video("a.MKV"));
    assertTrue(CaptureName.video("a.webm"));
    assertFalse(CaptureName.video("mp4.jpg"));
  }

  @Test public void groupsComeNewestFirstTitledByTheirNewestCaptureAndSelectionSkipsDeleted() {
    List<LocalTransferServer.Item> items = Arrays.asList(
        item("com.a.Old-20200101-000000.jpg", "Older label"),
        item("IMG_0001.jpg", null),
        item("com.b.Race-20230101-000000.mp4", null),
        item("com.a.Old-20240101-000000.mp4", "Old Game"),
        item("com.a.Old-20220101-000000.png", null));
    // Groups are ordered by their newest capture, so the com.a group comes first and the
    // unpackaged IMG file's group comes last. Inside the com.a group, the indexes run newest first
    // (3, 4, 0). The group's title comes from the game title of its newest item, not from the
    // oldest label.
    List<CaptureGroups.Group> groups = CaptureGroups.from(items);
    assertEquals(3, groups.size());
    assertEquals("Old Game", groups.get(0).title);
    assertEquals(Arrays.asList(3, 4, 0), groups.get(0).indexes);
    // Index 3 is the only video in the first group.
    assertEquals(1, groups.get(0).videos);
    assertEquals("Race", groups.get(1).title);
    assertEquals("Other captures", groups.get(2).title);
    // This marks index 4 deleted after grouping. The next assertions show that select() checks the
    // current items rather than trusting the group's stored indexes.
    items.get(4).deleted = true;
    assertEquals(Arrays.asList(3, 0), CaptureGroups.select(groups.get(0), items, "all"));
    assertEquals(Arrays.asList(0), CaptureGroups.select(groups.get(0), items, "screenshots"));
    assertEquals(Arrays.asList(3), CaptureGroups.select(groups.get(0), items, "videos"));
    // Filter names are case-sensitive, so the capitalised form is rejected.
    assertFalse(CaptureGroups.filter("Videos"));
  }

  @Test public void galleryEscapesCountsSizesAndShowsTheEmptyState() {
    // All five HTML-special characters are escaped. The existing entity is escaped again because &
    // is replaced too.
    assertEquals("&lt;b title=&#39;x&#39; id=&quot;y&quot;&gt;&amp;lt;", GalleryPage.escape("<b title='x' id=\"y\">&lt;"));
    // count() uses the singular only for exactly one; zero takes the plural.
    assertEquals("1 folder", GalleryPage.count(1, "folder"));
    assertEquals("0 captures", GalleryPage.count(0, "capture"));
    // A negative size reads "Original". Sizes below a megabyte show whole decimal kilobytes, so
    // 999,999 rounds to 1000 KB. Larger sizes show megabytes with one decimal, so 1,500,000 gives
    // 1.5 MB.
    assertEquals("Original", GalleryPage.size(-1));
    assertEquals("0 KB", GalleryPage.size(0));
    assertEquals("1000 KB", GalleryPage.size(999_999));
    assertEquals("1.5 MB", GalleryPage.size(1_500_000));
    // With the third argument true, the empty list renders the headset page with zero counts and
    // the limited-access hint. With it false, the page points back to refreshing in the headset
    // app.
    String headset = GalleryPage.render(Collections.emptyList(), "", true, "", null, true);
    assertTrue(headset.contains("0 folders \u00b7 0 captures"));
    assertTrue(headset.contains("Choose captures is available if access is limited"));
    assertTrue(GalleryPage.render(Collections.emptyList(), "", false, "", null, false).contains("Refresh captures in the headset app"));
    // A list whose only item is deleted counts as empty, so the empty state still shows.
    List<LocalTransferServer.Item> one = Collections.singletonList(item("com.a.Old-20240101-000000.mp4", "<Old & New>"));
    one.get(0).deleted = true;
    assertTrue(GalleryPage.render(one, "", false, "", null, false).contains("Your captures belong here"));
  }

  @Test public void galleryMarksUpHeadsetAndReceiverDifferently() {
    List<LocalTransferServer.Item> items = Arrays.asList(item("com.a.Old-20240101-000000.jpg", null),
        item("com.a.Old-20240102-000000.mp4", "<Old & New>"));
    String receiver = GalleryPage.render(items, "", false, "http://192.0.2.10:1/t/", 0, false);
    assertTrue(receiver.contains("<body class=\"receiver\""));
    assertTrue(receiver.contains("data-transfer='archive/0/videos'"));
    assertTrue(receiver.contains("<h1>&lt;Old &amp; New&gt;</h1><p>1 screenshot \u00b7 1 video</p>"));
    assertTrue(receiver.contains("<video id='featureVideo'"));
    assertTrue(receiver.contains("connect?pair=1'>"));
    assertFalse(receiver.contains("app://"));
    // In the eight-argument form, a null game renders the folder list. Each folder is linked by
    // its index, and the "system" appearance is written out with a dark system theme.
    String headsetFolders = GalleryPage.render(items, "", true, "", null, true, "system", true);
    assertTrue(headsetFolders.contains("href='?headset&game=0'"));
    assertTrue(headsetFolders.contains("data-native-appearance=\"system\" data-system-theme=\"dark\""));
    String headset = GalleryPage.render(items, "", true, "", 0, true);
    assertTrue(headset.contains("<body class=\"headset\""));
    assertFalse(headset.contains("Download all"));
    assertTrue(headset.contains("<a class='connect-action' href='app://connect'>"));
    assertTrue(headset.contains("href='app://stop'"));
    assertTrue(headset.contains("href='app://support'"));
    assertTrue(GalleryPage.render(items, "", true, "", 0, false).contains("<button class='connect-action' onclick='showQr()'>"));
  }

  @Test public void setupPageStepsWifiBranchesReplayAndTheme() {
    // Step 0 is the welcome step with a start link, and "light" passes through unchanged.
    String welcome = SetupPage.render(0, 0, false, "light", true, false);
    assertTrue(welcome.contains("WELCOME</span>"));
    assertTrue(welcome.contains("href='app://setup-start'"));
    assertTrue(welcome.contains("data-theme='light'"));
    // Step 1 with Wi-Fi ready shows the capture count, enables scanning and offers an alternative
    // route. With these arguments, "system" comes out as dark.
    String ready = SetupPage.render(1, 3, true, "system", true, false);
    assertTrue(ready.contains("3 captures ready to share"));
    assertTrue(ready.contains("href='app://setup-scan'>Scan QR code"));
    assertTrue(ready.contains("href='app://setup-alt'"));
    assertTrue(ready.contains("data-theme='dark'"));
    assertFalse(ready.contains("app://setup-wifi"));
    // Without Wi-Fi, scanning is rendered disabled and the capture count is hidden. The page
    // offers Wi-Fi settings and a connection recheck instead.
    String offline = SetupPage.render(1, 3, false, "dark", false, false);
    assertTrue(offline.contains("class='primary disabled' aria-disabled='true'>Scan QR code"));
    assertTrue(offline.contains("href='app://setup-wifi'>Open Wi-Fi settings"));
    assertTrue(offline.contains("href='app://setup-refresh'>Check connection again"));
    assertFalse(offline.contains("captures ready"));
    assertTrue(offline.contains("data-theme='dark'"));
    // In the seven-argument form, step 2 is the finish step with a library link and no back link.
    // An unrecognised theme falls back to light.
    String done = SetupPage.render(2, 3, true, "bogus", true, false, true);
    assertTrue(done.contains("ALL SET</span>"));
    assertTrue(done.contains("href='app://setup-finish'"));
    assertTrue(done.contains("href='app://add-to-library'"));
    assertFalse(done.contains("Back to captures"));
    assertTrue(done.contains("data-theme='light'"));
    // On step 1 with the seventh argument true, the back link reuses the finish action.
    assertTrue(SetupPage.render(1, 3, true, "light", false, false, true).contains("<a class='secondary' href='app://setup-finish'>Back to captures</a>"));
    assertTrue(SetupPage.render(1, 0, false, "light", false, true).contains("href='welcome?step=1'>Open Wi-Fi settings"));
  }
}
