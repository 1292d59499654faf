/*
 * Covers the capture list and deletion paths under Robolectric, with files in external storage,
 * MediaStoreStandIn indexing the files present when it is installed, and DocumentsStandIn serving
 * document and tree URIs. Deletion runs over the server's HTTP API with the delete token header:
 * delete() posts the indexes, answers any new system prompt through ShadowActivity and polls the
 * job until it leaves pending. Other tests pick captures through the document picker, or grant
 * folder access through the tree picker so that deletion runs without a prompt until the grant is
 * revoked.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Environment;

import com.valnetor.questdrop.stubs.DocumentsStandIn;
import com.valnetor.questdrop.stubs.MediaStoreStandIn;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MediaJobsTest {
  private final File root = Environment.getExternalStorageDirectory();
  /**
   * Set by captures() before each test: two capture files indexed at install time and one written
   * afterwards.
   */
  private File shot, video, later;

  /** Two captures indexed by the media scan (install), one added to the folder after it. */
  @Before public void captures() throws IOException {
    Application app = RuntimeEnvironment.getApplication();
    // Installing a package with a label lets captures named after that package get the title Some
    // Game; the other game's package is not installed.
    PackageInfo game = new PackageInfo();
    game.packageName = "com.example.someGame";
    game.applicationInfo = new ApplicationInfo();
    game.applicationInfo.packageName = game.packageName;
    game.applicationInfo.nonLocalizedLabel = "Some Game";
    shadowOf(app.getPackageManager()).installPackage(game);
    shot = capture("Screenshots", "com.example.someGame-20260101-120000.jpg");
    video = capture("VideoShots", "com.example.someGame-20260102-120000.mp4");
    // The order matters: shot and video are indexed here, while later is written after install and
    // stays folder-only.
    MediaStoreStandIn.install();
    DocumentsStandIn.install();
    later = capture("Screenshots", "com.example.otherGame-20260103-120000.jpg");
  }

  /**
   * Writes a small real JPEG even for the .mp4 name, so every capture has decodable bytes.
   */
  private File capture(String folder, String name) throws IOException {
    File file = new File(root, "Oculus/" + folder + "/" + name);
    file.getParentFile().mkdirs();
    Bitmap bitmap = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(0xff3366cc);
    try (OutputStream out = new FileOutputStream(file)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
    return file;
  }

  /**
   * Posts a deletion of the named captures and waits until its job leaves "pending", answering a
   * new system prompt (if approve is not null) as the start does: the started intent is the
   * stand-in's delete request, approved through MediaStoreStandIn.approve.
   */
  private static String delete(AppDriver app, Boolean approve, String... names) throws IOException {
    LocalTransferServer server = app.server();
    ShadowActivity shadow = shadowOf(app.activity);
    // Remembers the last prompt request from before this call, so only a new prompt is answered;
    // it is an array so the lambda can update it.
    ShadowActivity.IntentSenderRequest[] seen = {shadow.getLastIntentSenderRequest()};
    List<String> indexes = new ArrayList<>();
    // Maps each name to its index in the server's shared list; these indexes are what the delete
    // endpoint takes.
    for (String name : names) for (int i = 0; i < server.shared.size(); i++) if (server.shared.get(i).name.equals(name)) indexes.add(String.valueOf(i));
    // The POST answers with JSON whose id names the deletion job polled below.
    Matcher id = Pattern.compile("\"id\":\"([^\"]+)\"").matcher(http(server, "POST", "delete", String.join(",", indexes)));
    assertTrue(id.find());
    String[] job = new String[1];
    app.await(() -> {
      ShadowActivity.IntentSenderRequest request = shadow.getLastIntentSenderRequest();
      if (request != seen[0]) {
        // Passing null for approve means that any new prompt fails the test.
        assertNotNull("unexpected prompt", approve);
        Intent intent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        // The prompt must be the delete request with request code 44 before it is approved or
        // cancelled.
        assertTrue(MediaStoreStandIn.isDeleteRequest(intent) && request.requestCode == 44);
        if (approve) MediaStoreStandIn.approve(intent);
        shadow.callOnActivityResult(request.requestCode, approve ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        seen[0] = request;
      }
      // Polls the job on each pass; the wait ends once its state is no longer pending.
      job[0] = http(server, "GET", "deletion/" + id.group(1), "");
      return !job[0].contains("\"state\":\"pending\"");
    });
    return job[0];
  }

  /**
   * Sends the delete token header on every call; Content-Length uses the character count, which
   * equals the byte count for these ASCII bodies.
   */
  private static String http(LocalTransferServer server, String method, String path, String body) {
    try {
      return RawHttp.send("127.0.0.1:" + server.port, method + " /" + server.token + "/" + path + " HTTP/1.1",
          "X-Captures-Delete: " + server.deleteToken + "\r\nContent-Length: " + body.length(), body).text();
    } catch (Exception error) { throw new AssertionError(error); }
  }

  @Test public void scanListsIndexedAndFolderOnlyCapturesOnceTitledByGame() {
    LocalTransferServer server = AppDriver.launchGallery().server();
    assertEquals(3, server.shared.size());
    List<String> names = new ArrayList<>();
    for (LocalTransferServer.Item item : server.shared) names.add(item.name);
    // Indexed captures come first, the newer video before the screenshot; the capture found only
    // in the folder comes last.
    assertEquals(List.of(video.getName(), shot.getName(), later.getName()), names);
    assertEquals("Some Game", server.shared.get(0).gameTitle);
    assertNotNull(server.shared.get(0).deletionKey);
    assertNotNull(server.shared.get(1).deletionKey);
    // The folder-only capture has no deletion key, since it was never indexed.
    assertNull(server.shared.get(2).deletionKey);
  }

  @Test public void pickedCapturesBecomeTheGallery() {
    AppDriver app = AppDriver.launchGallery();
    LocalTransferServer first = app.server();
    assertTrue(app.tap("app://choose"));
    ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
    ClipData picked = ClipData.newRawUri("", DocumentsStandIn.documentUri(shot));
    picked.addItem(new ClipData.Item(DocumentsStandIn.documentUri(later)));
    Intent answer = new Intent();
    answer.setClipData(picked);
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, answer);
    // Picking replaces the running server, so the wait is for a different instance, not just a
    // non-null one.
    app.await(() -> app.server() != first);
    List<LocalTransferServer.Item> shared = app.server().shared;
    assertEquals(2, shared.size());
    assertEquals(shot.getName(), shared.get(0).name);
    // The size comes from the picked document and matches the file's length.
    assertEquals(shot.length(), shared.get(0).size);
    assertNotNull(shared.get(0).deletionKey);
    assertEquals(later.getName(), shared.get(1).name);
  }

  @Test public void browserDeletionGoesThroughTheSystemPrompt() throws IOException {
    AppDriver app = AppDriver.launchGallery();
    String cancelled = delete(app, false, shot.getName(), video.getName());
    assertTrue(cancelled, cancelled.contains("\"state\":\"cancelled\""));
    assertTrue(shot.exists() && video.exists());
    // seen starts at the cancelled prompt, so the second call waits for, and approves, a fresh
    // prompt.
    String done = delete(app, true, shot.getName(), video.getName());
    assertTrue(done, done.contains("\"state\":\"done\"") && done.contains("\"count\":2"));
    assertFalse(shot.exists() || video.exists());
  }

  @Test public void captureChangedSinceListingIsRefusedBeforeAnyPrompt() throws IOException {
    AppDriver app = AppDriver.launchGallery();
    // Appending one byte changes the file after it was listed, so the deletion is refused before
    // any prompt is shown.
    try (OutputStream out = new FileOutputStream(shot, true)) { out.write(0); }
    String refused = delete(app, null, shot.getName());
    assertTrue(refused, refused.contains("\"state\":\"error\""));
    assertNull(shadowOf(app.activity).getLastIntentSenderRequest());
    assertTrue(shot.exists());
  }

  private static void chooseFolder(AppDriver app, String documentId) {
    assertTrue(app.tap("app://cleanup-access"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    app.idle();
    ShadowActivity.IntentForResult picker = shadowOf(app.activity).getNextStartedActivityForResult();
    assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
    // The tree URI comes back with both read and write grant flags, which is what enabling folder
    // access requires.
    shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(DocumentsStandIn.treeUri(documentId))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    app.idle();
  }

  private static String dialogTitle() {
    return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
  }

  @Test public void oculusFolderAccessDeletesWithoutPromptUntilRevoked() throws IOException {
    AppDriver app = AppDriver.launchGallery();
    // A subfolder and the storage root are both refused, and each shows the not-enabled dialog.
    chooseFolder(app, "primary:Oculus/Screenshots");
    assertEquals("Folder access not enabled", dialogTitle());
    chooseFolder(app, "primary:");
    assertEquals("Folder access not enabled", dialogTitle());
    chooseFolder(app, "primary:Oculus");
    assertEquals("Browser cleanup enabled", dialogTitle());
    String done = delete(app, null, shot.getName(), video.getName());
    assertTrue(done, done.contains("\"state\":\"done\""));
    // With folder access granted, both captures are deleted without any system prompt.
    assertNull(shadowOf(app.activity).getLastIntentSenderRequest());
    assertFalse(shot.exists() || video.exists());
    // Tapping cleanup access again and confirming revokes the persisted grant, so access is no
    // longer available.
    assertTrue(app.tap("app://cleanup-access"));
    ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    app.idle();
    assertTrue(app.activity.getContentResolver().getPersistedUriPermissions().isEmpty());
    assertFalse(new CaptureFolderAccess(app.activity).available());
  }
}
