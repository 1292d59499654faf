package com.valnetor.questdrop.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A stand-in for the release feed (https://releases.example/capturehop/releases.json) on this
 * machine: serves the tester's releases document (schema 1 with "latest") over HTTP on 127.0.0.1.
 * The file is read on every request, so editing it changes the next check; a missing or unreadable
 * file answers 503, as an unavailable release service would. Point the app at url() with
 * -Dcapturehop.releaseFeed=URL.
 */
public final class ReleaseFeedStandIn {
  private final HttpServer server;
  private final File document;

  /** On a free port of 127.0.0.1, the address url() names. */
  public ReleaseFeedStandIn(File document) throws IOException {
    this.document = document;
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/capturehop/releases.json", exchange -> {
      byte[] body;
      try { body = Files.readAllBytes(document.toPath()); } catch (IOException unreadable) { body = null; }
      if (body == null) exchange.sendResponseHeaders(503, -1);
      else {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
      }
      exchange.close();
    });
  }

  public void start() { server.start(); }

  /** The feed URL to put in the capturehop.releaseFeed setting. */
  public String url() { return "http://127.0.0.1:" + server.getAddress().getPort() + "/capturehop/releases.json"; }

  public void close() { server.stop(0); }
}
