/*
 * Sends JSON actions to a pairing relay over HTTP POST and returns its bounded JSON reply.
 * connect() claims a code parsed by PairingCode and also fails unless the reply says paired.
 * device() sends any action for a remembered browser and discards the reply. Both go through
 * request(), which turns a non-200 status into a Failure carrying that status.
 */
package com.valnetor.questdrop;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PairingClient {
  /**
   * Carries the HTTP status of a non-200 reply, with the server's "error" text or a default
   * message.
   */
  static final class Failure extends IOException {
    final int status;

    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  /** Claims a pairing code and fails unless the server reports it as paired. */
  static JSONObject connect(PairingCode code, String shareUrl) throws Exception {
    // The share URL travels under the "url" key.
    JSONObject response = request(new JSONObject()
      .put("action", "claim")
      .put("id", code.id)
      .put("token", code.token)
      .put("url", shareUrl)
      .put("supportsRemember", true));
    // optBoolean() gives false when "paired" is missing or not a boolean.
    if (!response.optBoolean("paired")) throw new IOException("Could not connect. Create a new code in your browser.");
    return response;
  }

  /** Sends the given action for a remembered browser. */
  static void device(String action, RememberedBrowsers.Browser browser, String shareUrl) throws Exception {
    JSONObject body = new JSONObject().put("action", action).put("id", browser.id).put("token", browser.token);
    // With a null URL the "url" key is left out of the body.
    if (shareUrl != null) body.put("url", shareUrl);
    request(body);
  }

  private static JSONObject request(JSONObject body) throws Exception {
    // A system property can replace the default relay address.
    HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("capturehop.pairingRelay", "https://pairing.example/api/qd-pair")).openConnection();
    connection.setConnectTimeout(12_000);
    connection.setReadTimeout(12_000);
    // A redirect is not followed, so a 3xx status is handled like any other non-2xx reply.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestMethod("POST");
    connection.setRequestProperty("Content-Type", "application/json");
    connection.setDoOutput(true);
    byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
    // The body length is known in advance, so it is sent with a fixed Content-Length.
    connection.setFixedLengthStreamingMode(bytes.length);
    try {
      try (OutputStream output = connection.getOutputStream()) { output.write(bytes); }
      int status = connection.getResponseCode();
      // Non-2xx bodies come from the error stream, which can be null.
      try (InputStream raw = status >= 200 && status < 300 ? connection.getInputStream() : connection.getErrorStream()) {
        if (raw == null) throw new IOException("Pairing did not respond. Check your internet connection.");
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        for (int n; (n = raw.read(buffer)) != -1;) {
          // The check runs before each write. For example, with 8000 bytes held, a further
          // 1024-byte read throws.
          if (output.size() + n > 8192) throw new IOException("Pairing response was too large");
          output.write(buffer, 0, n);
        }
        // Error bodies must be JSON too. A 2xx status other than 200 is also treated as a Failure.
        JSONObject response = new JSONObject(output.toString("UTF-8"));
        if (status != 200) throw new Failure(status, response.optString("error", "Could not connect. Create a new code in your browser."));
        return response;
      }
    } finally {
      // Runs on every exit path, including thrown exceptions.
      connection.disconnect();
    }
  }
}
