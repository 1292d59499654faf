package com.valnetor.questdrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.webkit.WebResourceResponse;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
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
      HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port + "/" + server.token + "/ui/" + name).openConnection();
      assertEquals(name, 200, connection.getResponseCode());
      try (InputStream body = connection.getInputStream()) {
        assertArrayEquals(name, Files.readAllBytes(Paths.get("src/main/assets/ui", name)), body.readAllBytes());
      }
    }
    // The onboarding page loads its font and icon through captures.local.
    WebResourceResponse font = app.shadowWeb().getWebViewClient().shouldInterceptRequest(app.web(), Console.request("https://captures.local/ui/inter.woff2", false));
    assertNotNull(font);
    assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/ui/inter.woff2")), font.getData().readAllBytes());
  }
}
