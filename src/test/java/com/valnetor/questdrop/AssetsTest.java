/*
 * Checks that the bundled web assets reach both pages unchanged: the gallery fetches them from the
 * local server under the token's ui path, and the onboarding page gets them when the WebView
 * client intercepts its captures.local requests.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebResourceResponse;

import java.nio.file.Files;
import java.nio.file.Paths;

import com.valnetor.questdrop.stubs.Console;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AssetsTest {
  @Test public void galleryAndOnboardingGetTheBundledWebAssets() throws Exception {
    AppDriver app = AppDriver.launchGallery();
    LocalTransferServer server = app.server();
    for (String name : new String[] {"gallery.css", "gallery.js", "inter.woff2", "icons.woff2", "app-icon.png", "licenses.txt"}) {
      RawHttp reply = RawHttp.get("http://127.0.0.1:" + server.port + "/" + server.token + "/ui/" + name);
      assertEquals(name, 200, reply.code);
      // Paths are relative to the module directory the tests run in, so each served body is
      // compared with the asset file on disk.
      assertArrayEquals(name, Files.readAllBytes(Paths.get("src/main/assets/ui", name)), reply.body);
    }
    // The onboarding page loads its font and icon through captures.local.
    WebResourceResponse font = app.shadowWeb().getWebViewClient().shouldInterceptRequest(app.web(), Console.request("https://captures.local/ui/inter.woff2", false));
    // A non-null response means the client answers the request itself instead of leaving it to the
    // network.
    assertNotNull(font);
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ui/inter.woff2")), font.getData().readAllBytes());
  }
}
