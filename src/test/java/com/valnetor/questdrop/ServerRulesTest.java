/*
 * Starts LocalTransferServer on a loopback port with the path token "t0k" and three in-memory
 * items, then checks its rules over raw sockets. The rules cover preview-mode setup pages, refused
 * methods, paths and headers, byte ranges, selection and archive zips, and the deletion flow with
 * its token, origin checks and pending jobs. Each test must call start() first, and close() shuts
 * the server afterwards. Items 0 and 1 share a package and item 2 has another, so there are two
 * groups. Keys passed to start() go to items 0 and 1 in order, and item 2 never gets one.
 */
package com.valnetor.questdrop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import org.junit.After;
import org.junit.Test;

/** LocalTransferServer built directly, as the app builds it, and asked over a socket. */
public class ServerRulesTest {
  /**
   * start() fills this with the repeating byte pattern 0 to 255, so any returned slice can be
   * compared to its exact offset.
   */
  private final byte[] photo = new byte[1000];
  private LocalTransferServer server;

  private static LocalTransferServer.Item item(String name, byte[] data, String key) {
    return new LocalTransferServer.Item(name, data.length, () -> new ByteArrayInputStream(data), null, null, key, 1);
  }

  private LocalTransferServer start(String... keys) throws Exception {
    for (int i = 0; i < photo.length; i++) photo[i] = (byte) i;
    server = new LocalTransferServer("t0k", Arrays.asList(
        item("com.a.Beat-20240102-030405.jpg", photo, keys.length > 0 ? keys[0] : null),
        item("com.a.Beat-20240101-030405.mp4", new byte[10], keys.length > 1 ? keys[1] : null),
        item("com.b.Race-20230101-000000.png", new byte[5], null)), message -> {}, () -> new byte[0]);
    server.start();
    return server;
  }

  private RawHttp get(String path, String... headers) throws Exception {
    return RawHttp.get("http://127.0.0.1:" + server.port + "/t0k/" + path, headers);
  }

  private RawHttp delete(String body, String... headers) throws Exception {
    List<String> lines = new ArrayList<>(Arrays.asList(headers));
    // body.length() equals the byte count only because the bodies here are ASCII.
    lines.add("Content-Length: " + body.length());
    return RawHttp.send("127.0.0.1:" + server.port, "POST /t0k/delete HTTP/1.1", String.join("\r\n", lines), body);
  }

  private RawHttp delete(String body) throws Exception {
    // The default delete carries the page's delete token and a same-origin Origin header.
    return delete(body, "X-Captures-Delete: " + server.deleteToken, "Origin: http://127.0.0.1:" + server.port);
  }

  @After public void close() { if (server != null) server.close(); }

  @Test public void previewModeServesTheSetupStepsAndLabelsTheSample() throws Exception {
    start();
    // Without a notice the setup steps return 404; setting one serves them in preview mode.
    assertEquals(404, get("welcome?step=1").code);
    server.notice = "Demo captures";
    String step = get("welcome?step=1").text();
    assertTrue(step.contains("MAC PREVIEW \u00b7 CONNECT A DEVICE"));
    assertTrue(step.contains("href='welcome?step=2'"));
    assertTrue(get("welcome").text().contains("MAC PREVIEW \u00b7 WELCOME"));
    // The notice becomes the tooltip on a sample label in the gallery.
    assertTrue(get("").text().contains("title='Demo captures'>Sample collection</span>"));
  }

  @Test public void requestsOutsideTheRulesAreRefused() throws Exception {
    start();
    String host = "127.0.0.1:" + server.port;
    // PUT is refused, POST is refused on a file path, and GET on delete is refused.
    assertEquals(405, RawHttp.send(host, "PUT /t0k/ HTTP/1.1", "", "").code);
    assertEquals(405, RawHttp.send(host, "POST /t0k/file/0 HTTP/1.1", "", "").code);
    assertEquals(405, get("delete").code);
    // The token must be the first path segment and be followed by a slash.
    assertEquals(404, RawHttp.send(host, "GET /other/t0k/ HTTP/1.1", "", "").code);
    assertEquals(404, RawHttp.send(host, "GET /t0k HTTP/1.1", "", "").code);
    // game must be the index of an existing group: with two groups, only 0 and 1 are valid.
    assertEquals(404, get("?game=x").code);
    assertEquals(404, get("?game=2").code);
    assertEquals(404, get("?game=-1").code);
    assertEquals(200, get("?game=1").code);
    // An out-of-range file index, an extra path segment and an unknown archive kind all return
    // 404.
    assertEquals(404, get("file/3").code);
    assertEquals(404, get("file/0/1").code);
    assertEquals(404, get("archive/0/raw").code);
    String[] many = new String[65];
    Arrays.fill(many, "X-Filler: 1");
    // With 65 filler headers plus Host the connection ends with no response head, so code stays 0.
    // With 63 plus Host the request succeeds. The header cap lies between those counts.
    assertEquals(0, get("", many).code);
    assertEquals(200, get("health", Arrays.copyOf(many, 63)).code);
  }

  @Test public void rangesAreSuffixOpenEndedClampedOrRefused() throws Exception {
    start();
    RawHttp whole = get("file/0");
    assertEquals(200, whole.code);
    assertArrayEquals(photo, whole.body);
    assertTrue(whole.head.contains("Accept-Ranges: bytes"));
    // For the 1000-byte photo, a suffix of 300 gives 700-999, an open end runs to 999, an end past
    // the size is clamped to 999, and 0-0 returns one byte.
    String[][] cases = {{"bytes=-300", "700-999"}, {"bytes=200-", "200-999"}, {"bytes=200-5000", "200-999"}, {"bytes=0-0", "0-0"}};
    for (String[] range : cases) {
      RawHttp part = get("file/0", "Range: " + range[0]);
      assertEquals(range[0], 206, part.code);
      assertTrue(part.head.contains("Content-Range: bytes " + range[1] + "/1000"));
      int from = Integer.parseInt(range[1].split("-")[0]), to = Integer.parseInt(range[1].split("-")[1]);
      assertArrayEquals(Arrays.copyOfRange(photo, from, to + 1), part.body);
    }
    for (String bad : new String[]{"bytes=1000-", "bytes=5-2", "bytes=-0", "bytes=-", "bytes=1-2,4-5", "items=0-1", "bytes=99999999999999999999-"}) {
      RawHttp refused = get("preview/0", "Range: " + bad);
      assertEquals(bad, 416, refused.code);
      assertTrue(refused.head.contains("Content-Range: bytes */1000"));
    }
  }

  @Test public void selectionsDropRepeatsAndRefuseMissingCaptures() throws Exception {
    start();
    // Repeated indexes are dropped, and entries keep the order of first appearance, so index 1's
    // video comes before index 0's photo.
    RawHttp zip = get("selection/1,0,1");
    assertEquals(200, zip.code);
    assertTrue(zip.head.contains("filename=\"Captures-selected.zip\""));
    assertEquals(Arrays.asList("com.a.Beat-20240101-030405.mp4", "com.a.Beat-20240102-030405.jpg"), RawHttp.zipEntries(zip.body));
    assertEquals(Arrays.asList("com.a.Beat-20240101-030405.mp4"), RawHttp.zipEntries(get("archive/0/videos").body));
    // A missing, empty or out-of-range index makes the whole selection 404.
    assertEquals(404, get("selection/3").code);
    assertEquals(404, get("selection/0,,1").code);
    assertEquals(404, get("selection/").code);
    // Once item 1 is deleted, any selection naming it returns 404 and the group's video archive is
    // empty and returns 404. The "all" archive simply leaves it out.
    server.shared.get(1).deleted = true;
    assertEquals(404, get("selection/0,1").code);
    assertEquals(404, get("archive/0/videos").code);
    assertEquals(Arrays.asList("com.a.Beat-20240102-030405.jpg"), RawHttp.zipEntries(get("archive/0/all").body));
  }

  @Test public void deletionNeedsThePageTokenSameOriginAndAValidBody() throws Exception {
    start("content://media/external/images/media/1");
    String port = String.valueOf(server.port), token = "X-Captures-Delete: " + server.deleteToken;
    // A missing token, a foreign Origin or cross-site fetch metadata gives 403. A valid request
    // returns 409 while no delete handler is set.
    assertEquals(403, delete("0", "Origin: http://127.0.0.1:" + port).code);
    assertEquals(403, delete("0", token, "Origin: http://evil.example").code);
    assertEquals(403, delete("0", token, "Sec-Fetch-Site: cross-site").code);
    assertEquals(409, delete("0").code);
    server.deleteHandler = (captures, finished) -> {};
    // A chunked body, an empty body, a non-numeric index and an out-of-range index each give 400.
    assertEquals(400, delete("0", token, "Transfer-Encoding: chunked").code);
    assertEquals(400, delete("").code);
    assertEquals(400, delete("0,a").code);
    assertEquals(400, delete("3").code);
    // Item 2 has no content key, so a request that includes it is reported read-only.
    assertTrue(delete("0,2").text().contains("read-only"));
    // This handler never finishes, so the job stays pending.
    assertTrue(delete("0,0").text().contains("\"state\":\"pending\""));
    // While a job waits, another delete and any file or selection fetch get 409.
    RawHttp busy = delete("0");
    assertEquals(409, busy.code);
    assertTrue(busy.text().contains("already waiting"));
    assertEquals(409, get("file/0").code);
    assertEquals(409, get("selection/0").code);
  }

  @Test public void deletionJobsTakeTheFirstResultAndFlagRemovedCaptures() throws Exception {
    start("content://media/external/images/media/1", "content://media/external/video/media/2");
    List<Consumer<LocalTransferServer.DeleteResult>> waiting = new ArrayList<>();
    // The callbacks are stored, so the test decides when and how each job finishes.
    server.deleteHandler = (captures, finished) -> waiting.add(finished);
    String pending = delete("1,0").text();
    String id = pending.split("\"id\":\"")[1].split("\"")[0];
    assertTrue(pending.contains("\"state\":\"pending\""));
    // Only the first result counts, and the later error is ignored.
    waiting.get(0).accept(new LocalTransferServer.DeleteResult("done", "Removed", Collections.singletonList(server.shared.get(0))));
    waiting.get(0).accept(new LocalTransferServer.DeleteResult("error", "late", server.shared));
    String done = get("deletion/" + id).text();
    // count and bytes come from the removed list: one item of 1000 bytes. Item 0 is then gone,
    // while item 1 is still served.
    assertTrue(done, done.contains("\"state\":\"done\",\"message\":\"Removed\",\"count\":1,\"bytes\":1000"));
    assertEquals(404, get("file/0").code);
    assertEquals(200, get("file/1").code);
    assertEquals(404, get("deletion/unknown").code);
    // An unrecognised state is reported as an error that keeps the handler's message, with a count
    // of 0.
    server.deleteHandler = (captures, finished) -> finished.accept(new LocalTransferServer.DeleteResult("maybe", "?", Collections.emptyList()));
    assertTrue(delete("1").text().contains("\"state\":\"error\",\"message\":\"?\",\"count\":0"));
    // A handler that throws produces an error that says the deletion prompt could not be opened.
    server.deleteHandler = (captures, finished) -> { throw new IllegalStateException(); };
    assertTrue(delete("1").text().contains("\"state\":\"error\",\"message\":\"Could not open the Quest deletion prompt."));
    // Item 0 was removed earlier, so asking to delete it again reports that the gallery changed.
    assertTrue(delete("0").text().contains("Gallery changed"));
  }
}
