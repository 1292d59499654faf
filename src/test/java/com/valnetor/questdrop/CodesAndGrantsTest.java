/*
 * Unit checks for four helpers: QrDecoder on grayscale camera frames, PairingCode parsing,
 * RememberedBrowsers loading and saving in shared preferences, and CaptureFolderAccess checking
 * tree URIs and their persisted grants. Each test builds its own input, a ZXing-encoded QR frame,
 * a JSON records blob or document URIs, and asserts what is accepted and what is refused.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Camera-frame decoding, pairing codes, remembered browsers and the folder grant checks. */
@RunWith(RobolectricTestRunner.class)
public class CodesAndGrantsTest {
  /**
   * The prefix, a 32-character id and a 64-character token, 107 characters in all; cutting it to
   * 42 keeps only the prefix and the id, without the second colon or the token.
   */
  private static final String CODE = "CAPTURES1:" + "a1".repeat(16) + ":" + "b2".repeat(32);
  private final Context context = RuntimeEnvironment.getApplication();

  /** A frame of scale x scale pixels per QR pixel; only pixels at (1,1) of each block carry the QR when masked. */
  private static byte[] frame(BitMatrix qr, int scale, boolean masked) {
    int size = qr.getWidth() * scale;
    byte[] luma = new byte[size * size];
    for (int y = 0; y < size; y++)
      for (int x = 0; x < size; x++) {
        // The != flips a pixel when the mask applies: with masking, any pixel whose x or y is even
        // is inverted, so x=3, y=5 keeps its QR colour while x=2, y=5 is flipped.
        boolean black = qr.get(x / scale, y / scale) != (masked && (x % 2 == 0 || y % 2 == 0));
        // Frames are 8-bit luma, with 0 for black and 255 for white.
        luma[y * size + x] = (byte) (black ? 0 : 255);
      }
    return luma;
  }

  @Test public void decoderReadsQrFramesRetriesAtHalfResolutionAndReportsBlankFrames() throws Exception {
    BitMatrix qr = new QRCodeWriter().encode(CODE, BarcodeFormat.QR_CODE, 200, 200);
    assertEquals(CODE, QrDecoder.decode(frame(qr, 1, false), 200, 200));
    // At scale 2 with masking, only one pixel in each 2x2 block holds the true QR, and the decoder
    // is still expected to read it.
    assertEquals(CODE, QrDecoder.decode(frame(qr, 2, true), 400, 400));
    byte[] blank = new byte[320 * 320];
    Arrays.fill(blank, (byte) 255);
    // An all-white frame has no code to find and throws NotFoundException instead of returning
    // null.
    assertThrows(NotFoundException.class, () -> QrDecoder.decode(blank, 320, 320));
  }

  @Test public void pairingCodesAreCheckedStrictly() {
    PairingCode code = new PairingCode(CODE);
    assertEquals("a1".repeat(16), code.id);
    assertEquals("b2".repeat(32), code.token);
    // Rejected inputs: null, upper case, one extra character, the wrong version prefix, a
    // truncated code and a leading extra character.
    for (String bad : new String[]{null, CODE.toUpperCase(), CODE + "0", CODE.replace("CAPTURES1", "CAPTURES2"), CODE.substring(0, 42), "x" + CODE})
      assertThrows(String.valueOf(bad), IllegalArgumentException.class, () -> new PairingCode(bad));
  }

  @Test public void rememberedBrowsersSkipMalformedKeepEightNewestFirst() throws Exception {
    // The first three records are malformed: an id that is too short, a token that is too short,
    // and a value that is not an object; list() drops all three.
    JSONObject records = new JSONObject()
        .put("short", new JSONObject().put("token", "c".repeat(64)))
        .put("d".repeat(32), new JSONObject().put("token", "short"))
        .put("e".repeat(32), "not a record");
    // toHexString(i).repeat(32) gives valid 32-character ids, and added runs from 1 to 8, which
    // sets the newest-first order.
    for (int i = 1; i <= 8; i++) records.put(Integer.toHexString(i).repeat(32), new JSONObject().put("token", "f".repeat(64)).put("name", "B" + i).put("added", i));
    context.getSharedPreferences("paired_browsers", Context.MODE_PRIVATE).edit().putString("devices", records.toString()).commit();
    RememberedBrowsers browsers = new RememberedBrowsers(context);
    assertEquals(Arrays.asList("B8", "B7", "B6", "B5", "B4", "B3", "B2", "B1"), names(browsers.list()));
    // Not marked as remembered, so nothing is stored.
    browsers.save(new JSONObject().put("remembered", false).put("deviceId", "9".repeat(32)).put("deviceToken", "f".repeat(64)));
    // An id one character too short is rejected, so the list still holds eight.
    browsers.save(new JSONObject().put("remembered", true).put("deviceId", "9".repeat(31)).put("deviceToken", "f".repeat(64)));
    assertEquals(8, browsers.list().size());
    browsers.save(new JSONObject().put("remembered", true).put("deviceId", "9".repeat(32)).put("deviceToken", "f".repeat(64)).put("browserName", "New"));
    // Saving a ninth valid browser puts it first and drops the oldest, B1, keeping eight.
    assertEquals(Arrays.asList("New", "B8", "B7", "B6", "B5", "B4", "B3", "B2"), names(browsers.list()));
    browsers.remove("9".repeat(32));
    assertEquals(7, browsers.list().size());
  }

  private static List<String> names(List<RememberedBrowsers.Browser> browsers) {
    return browsers.stream().map(browser -> browser.name).collect(Collectors.toList());
  }

  @Test public void folderAccessTakesOnlyTheOculusTreeWithReadAndWrite() {
    String storage = "com.android.externalstorage.documents";
    Uri tree = DocumentsContract.buildTreeDocumentUri(storage, "primary:Oculus");
    // Only a tree URI from the external storage provider whose document id is exactly the one in
    // tree is accepted.
    assertTrue(CaptureFolderAccess.validTree(tree));
    // Rejected: the storage root, a subfolder, a different letter case, another provider, a
    // document URI instead of a tree URI, and a file URI.
    for (Uri other : new Uri[]{DocumentsContract.buildTreeDocumentUri(storage, "primary:"),
        DocumentsContract.buildTreeDocumentUri(storage, "primary:Oculus/Screenshots"),
        DocumentsContract.buildTreeDocumentUri(storage, "primary:oculus"),
        DocumentsContract.buildTreeDocumentUri("com.example.documents", "primary:Oculus"),
        DocumentsContract.buildDocumentUri(storage, "primary:Oculus"), Uri.parse("file:///sdcard/Oculus")})
      assertFalse(other.toString(), CaptureFolderAccess.validTree(other));
    CaptureFolderAccess access = new CaptureFolderAccess(context);
    int both = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
    // remember needs the right tree and both read and write flags; each failure throws IOException
    // and persists nothing, as checked next.
    assertThrows(IOException.class, () -> access.remember(DocumentsContract.buildTreeDocumentUri(storage, "primary:"), both));
    assertThrows(IOException.class, () -> access.remember(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION));
    assertThrows(IOException.class, () -> access.remember(tree, Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
    assertTrue(context.getContentResolver().getPersistedUriPermissions().isEmpty());
    // A stored tree without any persisted grant is not available.
    context.getSharedPreferences("capture_folder_access", Context.MODE_PRIVATE).edit().putString("tree", tree.toString()).commit();
    assertFalse(access.available());
    // A read-only grant is still not enough for available().
    context.getContentResolver().takePersistableUriPermission(tree, Intent.FLAG_GRANT_READ_URI_PERMISSION);
    assertFalse(access.available());
  }
}
