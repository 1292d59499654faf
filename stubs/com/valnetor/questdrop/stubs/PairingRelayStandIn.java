package com.valnetor.questdrop.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * A stand-in on this machine for the pairing relay (https://pairing.example/api/qd-pair), which we
 * can't have: a small HTTP relay on 127.0.0.1 with its state in memory. It issues pairing codes
 * as the browser's connect page would (printing each one where the page shows it as a QR code),
 * and answers PairingClient's actions: claim, publish, offline and revoke. Each share URL it
 * receives is printed where the browser side would open it. Point the app at it with the system
 * property capturehop.pairingRelay set to url().
 */
public final class PairingRelayStandIn {
  /** A code shown by a browser, until the headset claims it. */
  private static final class Code { final String token, name; final boolean remember; boolean claimed;
    Code(String token, boolean remember, String name) { this.token = token; this.remember = remember; this.name = name; }
  }
  /** A browser that asked to be remembered, known by its device id and token. */
  private static final class Device { final String token, name; String url; boolean revoked;
    Device(String token, String name) { this.token = token; this.name = name; }
  }

  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, Code> codes = new HashMap<>();
  private final Map<String, Device> devices = new HashMap<>();

  /** On a free port of 127.0.0.1, the address url() names. */
  public PairingRelayStandIn() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/api/qd-pair", this::handle);
  }

  public void start() { server.start(); }

  /** The endpoint for the capturehop.pairingRelay setting. */
  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/qd-pair"; }

  /** A fresh code as the connect page makes it; printed as the page would show it. */
  public synchronized String issue(boolean remember, String browserName) {
    String id = hex(16), token = hex(32);
    codes.put(id, new Code(token, remember, browserName));
    String code = "CAPTURES1:" + id + ":" + token;
    System.out.println("Pairing relay: " + browserName + " shows the QR code " + code
        + (remember ? " (Remember this browser: on)" : " (Remember this browser: off)"));
    return code;
  }

  public void close() { server.stop(0); }

  private void handle(HttpExchange exchange) throws IOException {
    int status; JSONObject reply;
    try {
      JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      synchronized (this) { reply = answer(body); }
      status = 200;
    } catch (Refusal refusal) {
      status = refusal.status; reply = error(refusal.getMessage());
    } catch (Exception bad) {
      status = 400; reply = error("Bad request.");
    }
    byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private JSONObject answer(JSONObject body) throws Exception {
    String action = body.optString("action"), id = body.optString("id"), token = body.optString("token");
    if ("claim".equals(action)) {
      Code code = codes.get(id);
      if (code == null) throw new Refusal(404, "This code is unknown. Create a new code in your browser.");
      if (!code.token.equals(token)) throw new Refusal(403, "This code does not match. Create a new code in your browser.");
      if (code.claimed) throw new Refusal(410, "This code was already used. Create a new code in your browser.");
      code.claimed = true;
      JSONObject reply = new JSONObject().put("paired", true);
      // The share URL travels under "url"; the browser that showed the code opens it.
      System.out.println("Pairing relay: " + code.name + " opens " + body.optString("url"));
      if (code.remember && body.optBoolean("supportsRemember")) {
        String deviceId = hex(16), deviceToken = hex(32);
        Device device = new Device(deviceToken, code.name);
        device.url = body.optString("url");
        devices.put(deviceId, device);
        reply.put("remembered", true).put("deviceId", deviceId).put("deviceToken", deviceToken).put("browserName", code.name);
      }
      return reply;
    }
    Device device = devices.get(id);
    if (!"publish".equals(action) && !"offline".equals(action) && !"revoke".equals(action)) throw new Refusal(400, "Unknown action.");
    if (device == null) throw new Refusal(404, "This browser is not paired.");
    if (!device.token.equals(token)) throw new Refusal(403, "This browser's pairing does not match.");
    if (device.revoked) throw new Refusal(410, "This pairing was removed.");
    if ("publish".equals(action)) {
      String url = body.optString("url");
      // The browser opens a share URL when it changes; the same URL every 20 s is only a heartbeat.
      if (!url.equals(device.url)) System.out.println("Pairing relay: " + device.name + " opens " + url);
      device.url = url;
    } else if ("offline".equals(action)) {
      System.out.println("Pairing relay: " + device.name + " hears CaptureHop went offline");
    } else {
      device.revoked = true;
      System.out.println("Pairing relay: " + device.name + "'s pairing is revoked");
    }
    return new JSONObject().put("ok", true);
  }

  private String hex(int bytes) {
    byte[] value = new byte[bytes];
    random.nextBytes(value);
    StringBuilder text = new StringBuilder();
    for (byte b : value) text.append(String.format("%02x", b & 255));
    return text.toString();
  }

  private static JSONObject error(String message) {
    try { return new JSONObject().put("error", message); } catch (Exception impossible) { throw new IllegalStateException(impossible); }
  }

  private static final class Refusal extends Exception {
    final int status;
    Refusal(int status, String message) { super(message); this.status = status; }
  }
}
