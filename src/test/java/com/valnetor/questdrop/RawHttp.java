/*
 * Speaks HTTP/1.1 over a plain socket so tests can send requests a normal client would refuse and
 * inspect the raw reply. get() splits a URL into host:port and path. send() writes the request
 * with a Host header and reads until the server closes. It then splits head from body at the first
 * blank line and decodes chunked bodies. zipEntries() lists the entry names of a returned archive.
 */
package com.valnetor.questdrop;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/** One raw HTTP/1.1 exchange as a browser would send it; every response closes the socket. */
final class RawHttp {
  /**
   * code is 0 when the reply has no blank line after the head. head excludes the blank line
   * itself.
   */
  final int code; final String head; final byte[] body;

  private RawHttp(int code, String head, byte[] body) { this.code = code; this.head = head; this.body = body; }

  String text() { return new String(body, StandardCharsets.UTF_8); }

  /** GET of a URL such as http://192.0.2.10:PORT/TOKEN/x, with extra header lines ("Name: value"). */
  static RawHttp get(String url, String... headers) throws Exception {
    // The first slash after the scheme starts the path, and everything before it must be
    // host:port.
    String rest = url.substring("http://".length());
    int slash = rest.indexOf('/');
    // Extra headers are joined with CRLF. With none, the string is empty and send() adds no header
    // block.
    return send(rest.substring(0, slash), "GET " + rest.substring(slash) + " HTTP/1.1", String.join("\r\n", headers), "");
  }

  /** Sends a request line, header lines and body to host:port and reads the whole reply. */
  static RawHttp send(String hostPort, String line, String headers, String body) throws Exception {
    String[] at = hostPort.split(":");
    try (Socket socket = new Socket(at[0], Integer.parseInt(at[1]))) {
      // A ten-second read timeout stops a test hanging if the server never closes.
      socket.setSoTimeout(10_000);
      OutputStream out = socket.getOutputStream();
      // No Content-Length is added here; callers put it in headers when they send a body.
      out.write((line + "\r\nHost: " + hostPort + "\r\n" + (headers.isEmpty() ? "" : headers + "\r\n") + "\r\n" + body)
          .getBytes(StandardCharsets.UTF_8));
      out.flush();
      byte[] all = readAll(socket.getInputStream());
      // ISO-8859-1 maps each byte to one char, so the split index in the string is also the byte
      // offset in all.
      String raw = new String(all, StandardCharsets.ISO_8859_1);
      int split = raw.indexOf("\r\n\r\n");
      if (split < 0) return new RawHttp(0, raw, new byte[0]);
      String head = raw.substring(0, split);
      byte[] rest = java.util.Arrays.copyOfRange(all, split + 4, all.length);
      if (head.contains("Transfer-Encoding: chunked")) rest = unchunk(rest);
      // The status is the second space-separated token of the status line.
      return new RawHttp(Integer.parseInt(head.split(" ")[1]), head, rest);
    }
  }

  static java.util.List<String> zipEntries(byte[] zip) throws Exception {
    java.util.List<String> names = new java.util.ArrayList<>();
    try (java.util.zip.ZipInputStream input = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(zip))) {
      for (java.util.zip.ZipEntry entry; (entry = input.getNextEntry()) != null; ) names.add(entry.getName());
    }
    return names;
  }

  private static byte[] readAll(InputStream input) throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    // Reading stops only at end of stream, which is why every response must close the socket.
    try { for (int n; (n = input.read(buffer)) != -1; ) out.write(buffer, 0, n); }
    catch (java.net.SocketException reset) { /* the server may reset after refusing a request */ }
    return out.toByteArray();
  }

  private static byte[] unchunk(byte[] data) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    int at = 0;
    while (true) {
      // The chunk size is the hex text before the CR, and the data starts two bytes later. The
      // next size line follows the chunk's own CRLF. For example, "5\r\nhello\r\n0\r\n\r\n" yields
      // "hello".
      int eol = at;
      while (data[eol] != '\r') eol++;
      int size = Integer.parseInt(new String(data, at, eol - at, StandardCharsets.US_ASCII), 16);
      if (size == 0) return out.toByteArray();
      out.write(data, eol + 2, size);
      at = eol + 2 + size + 2;
    }
  }
}
