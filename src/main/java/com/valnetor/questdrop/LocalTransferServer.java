/*
 * Runs a small HTTP/1.1 server on a port the OS picks, serving a fixed list of captures to
 * browsers under a secret path prefix. One pool thread accepts sockets and hands each to another
 * worker; handle parses the request line and headers, then routes by path to the gallery page,
 * static resources, QR images, single files with byte ranges, chunked zip archives, status JSON,
 * or a POST deletion flow. Downloads and deletions coordinate through mediaLock: per-item download
 * counts and the deleting set keep an item from being removed while it is sent, and from being
 * sent while its removal is pending. Every response closes its connection. Nothing is accepted
 * until start is called, and close stops the loop, closes sockets and interrupts workers.
 */
package com.valnetor.questdrop;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LocalTransferServer implements AutoCloseable {
    /**
     * One shared capture. Every field except deleted is final; a negative size means the length is
     * unknown, which disables ranges and Content-Length for that item.
     */
    public static final class Item {
        final String name; final long size; final StreamOpener opener; final StreamOpener thumbnail; final String gameTitle;
        final String deletionKey;
        final long mediaGeneration;
        /**
         * Volatile because request threads read it without holding mediaLock, while the deletion
         * callback sets it under the lock.
         */
        volatile boolean deleted;
        public Item(String name, long size, StreamOpener opener) { this(name, size, opener, null, null); }
        public Item(String name, long size, StreamOpener opener, StreamOpener thumbnail, String gameTitle) { this(name, size, opener, thumbnail, gameTitle, null); }
        /**
         * A null deletionKey makes the item read-only, and handleDelete refuses any selection
         * containing it; mediaGeneration defaults to -1 through this chain.
         */
        public Item(String name, long size, StreamOpener opener, StreamOpener thumbnail, String gameTitle, String deletionKey) { this(name, size, opener, thumbnail, gameTitle, deletionKey, -1); }
        /**
         * A null name becomes "capture", so mime, attachment and safeEntry never see null.
         */
        public Item(String name, long size, StreamOpener opener, StreamOpener thumbnail, String gameTitle, String deletionKey, long mediaGeneration) { this.mediaGeneration = mediaGeneration; this.deletionKey = deletionKey; this.name = name == null ? "capture" : name; this.size = size; this.opener = opener; this.thumbnail = thumbnail; this.gameTitle = gameTitle; }
        /**
         * Picks the type from the lowercased extension, so "Clip.MP4" gives "video/mp4" and
         * anything unlisted gives octet-stream; it is used only for inline responses, since
         * downloads are sent as octet-stream.
         */
        String mime() { String lower = name.toLowerCase(Locale.ROOT); if (lower.endsWith(".png")) return "image/png"; if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg"; if (lower.endsWith(".webp")) return "image/webp"; if (lower.endsWith(".mp4")) return "video/mp4"; if (lower.endsWith(".webm")) return "video/webm"; return "application/octet-stream"; }
    }
    public interface StreamOpener { InputStream open() throws IOException; }
    interface ResourceLoader { byte[] load(String path) throws IOException; }
    interface QrEncoder { byte[] encode(String url) throws Exception; }
    /**
     * The handler gets an unmodifiable list and reports through finished; only the first report
     * counts, because later ones find the job no longer "pending".
     */
    interface DeleteHandler { void request(List<Item> captures, Consumer<DeleteResult> finished); }
    /**
     * state is expected to be "done", "cancelled" or "error", and any other value is recorded as
     * "error"; removed lists the items actually deleted.
     */
    static final class DeleteResult { final String state; final String message; final List<Item> removed; DeleteResult(String state, String message, List<Item> removed) { this.state = state; this.message = message; this.removed = removed; } }
    /**
     * Every URL must begin with "/" + token + "/", or the request gets 404.
     */
    final String token;
    /**
     * Random for each server; the gallery page embeds it through {{DELETE_TOKEN}}, and delete
     * POSTs must echo it in the X-Captures-Delete header.
     */
    final String deleteToken = UUID.randomUUID().toString();
    final List<Item> shared;
    /**
     * Built once from shared; its positions are the numbers used by ?game=, archive/ and
     * qr/archive/ URLs.
     */
    final List<CaptureGroups.Group> groups;
    private final Consumer<String> logger; private final Supplier<byte[]> diagnostics;
    /**
     * Insertion-ordered so the oldest job can be evicted once 32 are kept; guarded by mediaLock.
     */
    private final Map<String, DeleteJob> deleteJobs = new LinkedHashMap<>();
    /**
     * In-flight download count per item; entries are removed at zero, so an empty map means no
     * download is running.
     */
    private final Map<Item, Integer> downloads = new HashMap<>();
    /**
     * Items whose deletion is pending; while it is non-empty, new deletions are refused and
     * downloads of these items get 409.
     */
    private final Set<Item> deleting = new HashSet<>();
    private final Object mediaLock = new Object();
    volatile DeleteHandler deleteHandler;
    volatile String appVersion = "0.19 beta";
    boolean nativeShell = false;
    volatile boolean folderCleanupEnabled = false;
    /**
     * MIN_VALUE means no receiver has been seen yet.
     */
    private volatile long receiverSeenAt = Long.MIN_VALUE;
    /**
     * Replaceable clock; nanoTime-based, so wall-clock changes do not alter the 20-second receiver
     * window.
     */
    LongSupplier monotonicMillis = () -> System.nanoTime() / 1_000_000L;
    volatile QrEncoder qrEncoder;
    volatile ResourceLoader resources;
    volatile String nativeAppearance = "light";
    volatile boolean nativeSystemDark = false;
    volatile String notice = "";
    volatile String shareUrl = "";
    volatile Runnable receiverConnected;
    /**
     * An empty array means no QR code, and /qr answers 404.
     */
    volatile byte[] qrPng = new byte[0];
    /**
     * Concurrent because the accept thread adds sockets while workers remove them and close
     * iterates them.
     */
    final Set<Socket> clients = ConcurrentHashMap.newKeySet();
    private final ServerSocket socket;
    /**
     * One thread runs the accept loop, leaving eight for handlers, which matches the cap of eight
     * clients in start.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(9);
    private volatile boolean running = true;
    final int port;
    /**
     * Copies items into an unmodifiable list so indices stay stable for the server's life, and
     * binds port 0 so the OS chooses a free port, which is read back into port.
     */
    LocalTransferServer(String token, List<Item> items, Consumer<String> logger, Supplier<byte[]> diagnostics) throws IOException { this.token = token; this.shared = Collections.unmodifiableList(new ArrayList<>(items)); this.logger = logger; this.diagnostics = diagnostics; this.groups = CaptureGroups.from(shared); socket = new ServerSocket(0); port = socket.getLocalPort(); }
    boolean hasActiveDownloads() { synchronized (mediaLock) { return !downloads.isEmpty(); } }
    /**
     * True while any download runs; otherwise true only if noteReceiver ran within 20 seconds,
     * e.g. seen at 100000 and now 119999 gives true, while now 120000 gives false.
     */
    boolean receiverIsConnected() {
        synchronized (mediaLock) { if (!downloads.isEmpty()) return true; }
        long seen = receiverSeenAt;
        long age = monotonicMillis.getAsLong() - seen;
        return seen != Long.MIN_VALUE && age >= 0 && age < 20_000;
    }
    synchronized void noteReceiver() { receiverSeenAt = monotonicMillis.getAsLong(); }
    /**
     * With nativeShell set, loopback peers do not count as the receiver; otherwise every peer
     * does.
     */
    private boolean receivingClient(Socket peer) { return !nativeShell || !peer.getInetAddress().isLoopbackAddress(); }
    /**
     * Synchronizing with close means a socket accepted during shutdown is closed rather than added
     * after close has walked clients. A ninth concurrent connection is closed without any reply,
     * and accept errors after close are not logged.
     */
    public void start() { workers.execute(() -> { while (running) { try { Socket client = socket.accept(); synchronized (this) { if (running && clients.size() < 8) { clients.add(client); workers.execute(() -> handle(client)); } else client.close(); } } catch (IOException error) { if (running) logger.accept("Accept error: " + error.getMessage()); } } }); }
    /**
     * Clearing running first lets the accept loop exit quietly once the server socket closes;
     * closing client sockets unblocks handlers waiting on reads or writes.
     */
    @Override public synchronized void close() { running = false; try { socket.close(); } catch (IOException ignored) {} for (Socket client : clients) { try { client.close(); } catch (IOException ignored) {} } workers.shutdownNow(); }
    /**
     * Reads one char at a time so the same BufferedReader can still deliver the POST body
     * afterwards. CR is dropped and LF ends the line, so "GET / HTTP/1.1\r\n" yields "GET /
     * HTTP/1.1"; null comes only at end of stream with nothing read, and over 8192 chars throws.
     */
    private static String readLine(BufferedReader reader) throws IOException { StringBuilder line = new StringBuilder(); int chars = 0; while (true) { int value = reader.read(); if (value == -1) return line.length() == 0 ? null : line.toString(); if (value == '\n') return line.toString(); if (value != '\r') { line.append((char) value); if (++chars > 8192) throw new IOException("Request line too long"); } } }
    private void handle(Socket client) {
        try (Socket c = client) {
            // Reads stall for at most 15 seconds; a connection that closes before sending anything
            // ends without a reply.
            c.setSoTimeout(15000); BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.US_ASCII)); String first = readLine(reader); if (first == null) return;
            // Header names are lowercased and a repeated header keeps its last value; lines with
            // no colon, or one at the start, are skipped. Over 64 headers throws, which the catch
            // below logs and then closes the connection without a reply.
            Map<String,String> headers = new HashMap<>(); String line; int count = 0; while ((line = readLine(reader)) != null && !line.isEmpty()) { if (++count > 64) throw new IOException("Too many headers"); int separator = line.indexOf(':'); if (separator > 0) headers.put(line.substring(0, separator).toLowerCase(Locale.ROOT), line.substring(separator + 1).trim()); }
            String[] parts = first.split(" "); if (parts.length < 2 || (!"GET".equals(parts[0]) && !"HEAD".equals(parts[0]) && !"POST".equals(parts[0]))) { reply(c, 405, "Method not allowed"); return; }
            // The query is dropped for routing; routes that need it reparse parts[1].
            boolean head = "HEAD".equals(parts[0]); String target = parts[1].split("\\?", 2)[0]; String prefix = "/" + token + "/";
            if (!target.startsWith(prefix)) { reply(c, 404, "Not found"); return; }
            // POST is accepted only for the delete path.
            String path = target.substring(prefix.length()); if ("POST".equals(parts[0])) { if (path.equals("delete")) handleDelete(c, reader, headers); else reply(c, 405, "Method not allowed"); return; }
            if (path.equals("delete")) { reply(c, 405, "Deletion requires POST"); return; }
            // Polls a job by id; holding mediaLock keeps state, message and counts consistent with
            // a callback running at the same time.
            if (path.startsWith("deletion/")) { synchronized (mediaLock) { DeleteJob job = deleteJobs.get(path.substring(9)); if (job != null) sendJob(c, job, head); else reply(c, 404, "Request not found"); } return; }
            // Served only while notice is non-empty; the step comes from the raw target's suffix,
            // so "?step=2" gives 2 and anything else gives 0, and without a notice this path falls
            // through to 404.
            if (path.equals("welcome") && !notice.isEmpty()) { send(c, "text/html; charset=utf-8", SetupPage.render(parts[1].endsWith("step=1") ? 1 : parts[1].endsWith("step=2") ? 2 : 0, shared.size(), true, nativeAppearance, nativeSystemDark, true).getBytes(StandardCharsets.UTF_8), head); return; }
            if (path.isEmpty()) {
                String query = parts[1].contains("?") ? parts[1].split("\\?", 2)[1] : "";
                Integer groupIndex = null;
                // The last game= option wins; a non-numeric value answers 404.
                for (String option : query.split("&")) if (option.startsWith("game=")) { try { groupIndex = Integer.valueOf(option.substring(5)); } catch (NumberFormatException error) { reply(c, 404, "Folder not found"); return; } }
                // The group must exist and its "all" selection must be non-empty.
                if (groupIndex != null && (groupIndex < 0 || groupIndex >= groups.size() || CaptureGroups.select(groups.get(groupIndex), shared, "all").isEmpty())) { reply(c, 404, "Folder not found"); return; }
                // Placeholders are filled after rendering. A non-HEAD load without a "headset"
                // query from a receiving client marks the receiver as seen and runs
                // receiverConnected on every load, unlike status, which runs it only on a change.
                send(c, "text/html; charset=utf-8", GalleryPage.render(shared, notice, query.startsWith("headset"), shareUrl, groupIndex, nativeShell, nativeAppearance, nativeSystemDark).replace("{{APP_VERSION}}", GalleryPage.escape(appVersion)).replace("{{DELETE_TOKEN}}", deleteToken).replace("{{RECEIVER_CONNECTED}}", String.valueOf(receiverIsConnected())).replace("{{HOST_GUIDE_HIDDEN}}", receiverIsConnected() ? "hidden" : "").replace("{{FOLDER_CLEANUP}}", String.valueOf(folderCleanupEnabled)).getBytes(StandardCharsets.UTF_8), head); logger.accept("Browser opened captures gallery."); if (!head && !query.startsWith("headset") && receivingClient(c)) { noteReceiver(); if (receiverConnected != null) receiverConnected.run(); }
            } else if (path.startsWith("ui/")) { if (resources != null && Arrays.asList("ui/gallery.css", "ui/gallery.js", "ui/inter.woff2", "ui/icons.woff2", "ui/app-icon.png", "ui/licenses.txt").contains(path)) send(c, path.endsWith(".css") ? "text/css; charset=utf-8" : path.endsWith(".js") ? "application/javascript; charset=utf-8" : path.endsWith(".png") ? "image/png" : path.endsWith(".txt") ? "text/plain; charset=utf-8" : "font/woff2", resources.load(path), head); else reply(c, 404, "Resource unavailable"); }
            else if (path.equals("qr")) { if (qrPng.length == 0) reply(c, 404, "QR unavailable"); else send(c, "image/png", qrPng, head); }
            else if (path.startsWith("qr/")) { String qrTarget = path.substring(3); if (qrEncoder == null || shareUrl.isEmpty() || !validTarget(qrTarget)) reply(c, 404, "QR unavailable"); else send(c, "image/png", qrEncoder.encode(shareUrl + qrTarget), head); }
            else if (path.startsWith("selection/")) { List<Integer> selection = selectionIndexes(path.substring("selection/".length())); if (selection == null) reply(c, 404, "Selection unavailable. Refresh the gallery and select your files again."); else if (head || beginDownload(selection)) { try { streamArchive(c, "Captures", selection, "selected", head); } finally { if (!head) endDownload(selection); } } else reply(c, 409, "Wait until removal finishes before downloading these files."); }
            else if (path.startsWith("archive/")) { String[] archiveParts = path.split("/", -1); int group = -1; try { if (archiveParts.length == 3) group = Integer.parseInt(archiveParts[1]); } catch (NumberFormatException ignored) {} if (group < 0 || group >= groups.size() || !CaptureGroups.filter(archiveParts[2])) reply(c, 404, "Transfer not found"); else { List<Integer> all = CaptureGroups.select(groups.get(group), shared, archiveParts[2]); if (all.isEmpty()) reply(c, 404, "No matching captures"); else if (head || beginDownload(all)) { try { streamArchive(c, groups.get(group).title, all, archiveParts[2], head); } finally { if (!head) endDownload(all); } } else reply(c, 409, "These captures are being removed. Refresh the gallery."); } }
            else if (path.startsWith("thumb/") || path.startsWith("file/") || path.startsWith("preview/")) {
                // Exactly two segments are required, so "file/3/x" becomes -1 and answers 404.
                String[] mediaParts = path.split("/", -1); int selected = -1; try { selected = mediaParts.length == 2 ? Integer.parseInt(mediaParts[1]) : -1; } catch (NumberFormatException ignored) {}
                if (selected < 0 || selected >= shared.size()) { reply(c, 404, "Not found"); return; }
                Item item = shared.get(selected); if (item.deleted) { reply(c, 404, "Capture removed"); return; }
                // Thumbnails are read fully into memory and always served as image/jpeg, without
                // range support.
                if (mediaParts[0].equals("thumb")) { if (item.thumbnail == null) reply(c, 404, "Thumbnail unavailable"); else try (InputStream input = item.thumbnail.open()) { if (input == null) reply(c, 404, "Thumbnail unavailable"); else { ByteArrayOutputStream out = new ByteArrayOutputStream(); copy(input, out, Long.MAX_VALUE); send(c, "image/jpeg", out.toByteArray(), head); } } return; }
                // end defaults to the last byte; for a zero-length item max is -1.
                boolean download = mediaParts[0].equals("file"); long max = item.size - 1; String range = headers.get("range"); long start = 0; long end = max; boolean partial = false; long responseLength = -1;
                // Accepts one "bytes=a-b" range and only for items of known size. With size 1000,
                // "bytes=100-" serves 100 to 999, "bytes=-200" serves 800 to 999, "bytes=900-5000"
                // is clipped to 999, and "bytes=1000-" gets 416. "bytes=-" and oversized numbers
                // throw NumberFormatException, a kind of IllegalArgumentException, and also get
                // 416.
                if (range != null && item.size >= 0) { try { if (!range.matches("bytes=\\d*-\\d*")) throw new IllegalArgumentException(); String[] offsets = range.substring(6).split("-", -1); if (offsets[0].isEmpty()) { long suffix = Long.parseLong(offsets[1]); if (suffix <= 0) throw new IllegalArgumentException(); start = Math.max(0, item.size - suffix); } else { start = Long.parseLong(offsets[0]); if (!offsets[1].isEmpty()) end = Math.min(max, Long.parseLong(offsets[1])); } if (start < 0 || start >= item.size || end < start) throw new IllegalArgumentException(); partial = true; } catch (IllegalArgumentException error) { writeHeaders(c, 416, "text/plain", 0, "Content-Range: bytes */" + item.size + "\r\n"); return; } }
                // For size 1000 and range 800 to 999 this is 200; an unknown size leaves it at -1
                // so no Content-Length is sent.
                responseLength = item.size < 0 ? -1 : end - start + 1;
                // Only non-HEAD file/ downloads are counted; preview/ streams neither block a
                // deletion nor are blocked by one.
                if (download && !head && !beginDownload(Collections.singletonList(selected))) { reply(c, 409, "Capture is being removed"); return; }
                // Skipping happens before the status line, so a file shorter than start fails
                // before any headers are written. A body ending short throws EOFException after
                // sending; the finally releases the count taken above, even on the 404 path.
                try (InputStream input = item.opener.open()) { if (input == null) { reply(c, 404, "File unavailable"); return; } skipFully(input, start); String headersExtra = item.size >= 0 ? "Accept-Ranges: bytes\r\n" : ""; if (partial) headersExtra += "Content-Range: bytes " + start + "-" + end + "/" + item.size + "\r\n"; if (download) headersExtra += attachment(item.name); writeHeaders(c, partial ? 206 : 200, download ? "application/octet-stream" : item.mime(), responseLength, headersExtra); if (!head) { if (download) logger.accept("Download started: " + item.name); long written = copy(input, c.getOutputStream(), responseLength < 0 ? Long.MAX_VALUE : responseLength); c.getOutputStream().flush(); if (responseLength >= 0 && written != responseLength) throw new EOFException("File ended before expected size"); if (download) logger.accept("Server sent " + written + " bytes for " + item.name + ". Receiver save not verified."); } } finally { if (download && !head) endDownload(Collections.singletonList(selected)); }
            } else if (path.equals("diagnostics")) {
                // The supplier is called afresh for each request.
                send(c, "text/plain; charset=utf-8", diagnostics.get(), head);
            } else if (path.equals("health")) {
                // Reports monotonic milliseconds, not wall-clock time.
                send(c, "text/plain", ("Alive: " + System.nanoTime() / 1_000_000L).getBytes(StandardCharsets.UTF_8), head);
            } else if (path.equals("status")) {
                // Only a target ending exactly in "?receiver=1" marks the receiver;
                // receiverConnected runs only when the state changes from disconnected to
                // connected.
                if (!head && parts[1].endsWith("?receiver=1") && receivingClient(c)) { boolean wasConnected = receiverIsConnected(); noteReceiver(); if (!wasConnected && receiverConnected != null) receiverConnected.run(); }
                send(c, "application/json; charset=utf-8", ("{\"connected\":" + receiverIsConnected() + ",\"folderCleanup\":" + folderCleanupEnabled + "}").getBytes(StandardCharsets.UTF_8), head);
            } else reply(c, 404, "Not found");
        } catch (Exception error) { logger.accept("Connection ended: " + error.getClass().getSimpleName() + " / " + error.getMessage()); } finally { clients.remove(client); }
    }
    /**
     * Parses comma-separated decimal indices. Any malformed, out-of-range or deleted index, over
     * 7000 chars, or over 1000 tokens gives null; duplicates collapse in first-seen order, so
     * "3,1,3" gives [3, 1], and an overflowing number such as "99999999999" gives null.
     */
    private List<Integer> selectionIndexes(String path) {
        if (path.length() > 7000 || !path.matches("[0-9]+(,[0-9]+)*")) return null;
        String[] tokens = path.split(","); if (tokens.length > 1000) return null;
        LinkedHashSet<Integer> indexes = new LinkedHashSet<>();
        try {
            for (String token : tokens) {
                int index = Integer.parseInt(token); if (index < 0 || index >= shared.size() || shared.get(index).deleted) return null; indexes.add(index);
            }
        } catch (NumberFormatException ignored) { return null; }
        return new ArrayList<>(indexes);
    }
    /**
     * All-or-nothing: every item is checked before any count is raised, so a refusal leaves the
     * counts untouched.
     */
    private boolean beginDownload(List<Integer> indexes) {
        synchronized (mediaLock) {
            for (int index : indexes) if (shared.get(index).deleted || deleting.contains(shared.get(index))) return false;
            // Counts stack, so two concurrent downloads of one item leave it at 2 until both end.
            for (int index : indexes) downloads.merge(shared.get(index), 1, Integer::sum);
            return true;
        }
    }
    private void endDownload(List<Integer> indexes) {
        // The default of 1 means ending an item with no entry leaves no entry behind rather than a
        // negative count.
        synchronized (mediaLock) { for (int index : indexes) { Item item = shared.get(index); int remaining = downloads.getOrDefault(item, 1) - 1; if (remaining <= 0) downloads.remove(item); else downloads.put(item, remaining); } }
    }
    private void handleDelete(Socket client, BufferedReader reader, Map<String,String> headers) throws IOException {
        String origin = headers.get("origin"); String host = headers.get("host");
        if (!deleteToken.equals(headers.get("x-captures-delete")) || host == null || (origin != null && !origin.equals("http://" + host)) || "cross-site".equals(headers.get("sec-fetch-site"))) { reply(client, 403, "Reopen the gallery to request deletion."); return; }
        DeleteHandler handler = deleteHandler; if (handler == null) { reply(client, 409, "Deletion is unavailable on this device."); return; }
        // Only a Content-Length body is read, so chunked bodies are refused.
        if (headers.containsKey("transfer-encoding")) { reply(client, 400, "Unsupported request body"); return; }
        int length; try { length = Integer.parseInt(headers.getOrDefault("content-length", "-1")); } catch (NumberFormatException error) { length = -1; }
        // A missing or unparsable length becomes -1 and is refused along with lengths over 16000
        // chars.
        if (length < 1 || length > 16000) { reply(client, 400, "Select between 1 and 1000 captures."); return; }
        // Reads from the reader that consumed the headers, so bytes it already buffered are
        // included; looping covers reads that return fewer chars.
        char[] body = new char[length]; int offset = 0; while (offset < length) { int read = reader.read(body, offset, length - offset); if (read < 0) { reply(client, 400, "Incomplete request"); return; } offset += read; }
        String raw = new String(body); if (!raw.matches("[0-9]+(,[0-9]+)*")) { reply(client, 400, "Invalid selection"); return; }
        String[] tokens = raw.split(","); if (tokens.length > 1000) { reply(client, 400, "Select at most 1000 captures at a time."); return; }
        LinkedHashSet<Item> selected = new LinkedHashSet<>();
        // NumberFormatException is an IllegalArgumentException, so overflowing indices are caught
        // here too; duplicate indices collapse into one item.
        try { for (String token : tokens) { int index = Integer.parseInt(token); if (index < 0 || index >= shared.size()) throw new IllegalArgumentException(); selected.add(shared.get(index)); } } catch (IllegalArgumentException error) { reply(client, 400, "Invalid selection"); return; }
        DeleteJob job = new DeleteJob(new ArrayList<>(selected));
        if (folderCleanupEnabled) job.message = "Removing captures using your approved Oculus folder access…";
        synchronized (mediaLock) {
            // Only one deletion may be pending across the whole server.
            if (!deleting.isEmpty()) { reply(client, 409, "A deletion request is already waiting on your Quest."); return; }
            // One deleted, read-only or downloading item rejects the whole request, and nothing is
            // recorded.
            for (Item item : selected) { if (item.deleted) { reply(client, 409, "Gallery changed. Refresh before trying again."); return; } if (item.deletionKey == null) { reply(client, 409, "Some selected files are read-only here. Remove them in Quest Files instead."); return; } if (downloads.containsKey(item)) { reply(client, 409, "Wait for the download to finish before removing these captures."); return; } }
            // An evicted job's id then answers 404 on deletion/ polls. Marking items as deleting
            // before the handler runs blocks new downloads of them.
            if (deleteJobs.size() >= 32) deleteJobs.remove(deleteJobs.keySet().iterator().next()); deleteJobs.put(job.id, job); deleting.addAll(selected);
        }
        // The callback is ignored unless the job is still pending; it marks only this selection's
        // not-yet-deleted items, counts positive sizes into bytes, maps unknown states to "error",
        // and releases the items. If request itself throws, the job becomes an error and the items
        // are released.
        try { handler.request(Collections.unmodifiableList(job.items), result -> { synchronized (mediaLock) { if (!job.state.equals("pending")) return; for (Item item : result.removed) if (selected.contains(item) && !item.deleted) { item.deleted = true; job.count++; if (item.size > 0) job.bytes += item.size; } job.state = Arrays.asList("done", "cancelled", "error").contains(result.state) ? result.state : "error"; job.message = result.message; deleting.removeAll(selected); } logger.accept("Deletion request finished: " + job.state + " / " + job.count + " captures removed."); }); } catch (Exception error) { synchronized (mediaLock) { job.state = "error"; job.message = "Could not open the Quest deletion prompt. No automatic retry was made."; deleting.removeAll(selected); } }
        // Usually reports "pending" with the id for polling; if the handler finished
        // synchronously, the final state is already shown.
        synchronized (mediaLock) { sendJob(client, job, false); }
    }
    /**
     * Backslashes are escaped first so the backslashes added for quotes and newlines are not
     * doubled.
     */
    private static String json(String value) { return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\""; }
    /**
     * The mutable fields are read and written only under mediaLock.
     */
    private static final class DeleteJob { final String id = UUID.randomUUID().toString(); final List<Item> items; String state = "pending"; String message = "Put on your Quest and approve the system deletion prompt."; int count; long bytes; DeleteJob(List<Item> items) { this.items = items; } }
    /**
     * Callers hold mediaLock so the fields are read as one consistent snapshot.
     */
    private void sendJob(Socket client, DeleteJob job, boolean head) throws IOException { send(client, "application/json; charset=utf-8", ("{\"id\":" + json(job.id) + ",\"state\":" + json(job.state) + ",\"message\":" + json(job.message) + ",\"count\":" + job.count + ",\"bytes\":" + job.bytes + "}").getBytes(StandardCharsets.UTF_8), head); }
    /**
     * Accepts "file/<index>" for a non-deleted item, or "archive/<group>/<filter>" with an
     * accepted filter and a non-empty selection, the same checks the real routes apply; e.g.
     * "file/4" with three items gives false.
     */
    private boolean validTarget(String target) { String[] parts = target.split("/", -1); try { if (parts.length == 2 && parts[0].equals("file")) { int index = Integer.parseInt(parts[1]); return index >= 0 && index < shared.size() && !shared.get(index).deleted; } if (parts.length == 3 && parts[0].equals("archive")) { int group = Integer.parseInt(parts[1]); return group >= 0 && group < groups.size() && CaptureGroups.filter(parts[2]) && !CaptureGroups.select(groups.get(group), shared, parts[2]).isEmpty(); } } catch (NumberFormatException ignored) {} return false; }
    /**
     * Sends an ASCII fallback name plus a filename* parameter with the UTF-8 name percent-encoded;
     * URLEncoder writes spaces as "+", hence the %20 swap, so "My é.mp4" gives "My _.mp4" and
     * "My%20%C3%A9.mp4".
     */
    private static String attachment(String name) throws UnsupportedEncodingException { String safe = name.replaceAll("[^A-Za-z0-9._ -]", "_"); return "Content-Disposition: attachment; filename=\"" + (safe.isEmpty() ? "capture" : safe) + "\"; filename*=UTF-8''" + URLEncoder.encode(name, "UTF-8").replace("+", "%20") + "\r\n"; }
    /**
     * The total size is not computed beforehand, so the body uses chunked encoding and the status
     * line is written before any capture is opened.
     */
    private void streamArchive(Socket client, String title, List<Integer> indexes, String filter, boolean head) throws IOException {
        // "My Game" with filter "all" becomes "My Game-all.zip"; HEAD returns after the headers.
        String safeName = title.replaceAll("[^A-Za-z0-9._ -]", "_") + "-" + filter + ".zip"; writeHeaders(client, 200, "application/zip", -1, attachment(safeName) + "Transfer-Encoding: chunked\r\n"); if (head) return; logger.accept("Archive started: " + safeName + " / " + indexes.size() + " captures.");
        // names holds lowercased entry names for duplicate detection.
        ChunkedOutputStream raw = new ChunkedOutputStream(client.getOutputStream()); Set<String> names = new HashSet<>(); long bytes = 0;
        // NO_COMPRESSION stores bytes unchanged. Each capture must match its known size, or the
        // archive stops with an exception; leaving the try-with-resources writes the zip directory
        // and flushes the buffer into the chunked stream.
        try (ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(raw, 65536), StandardCharsets.UTF_8)) { zip.setLevel(Deflater.NO_COMPRESSION); for (int index : indexes) { Item item = shared.get(index); if (item.deleted) { reply(client, 404, "Capture removed"); return; } zip.putNextEntry(new ZipEntry(safeEntry(item.name, names))); try (InputStream input = item.opener.open()) { if (input == null) throw new FileNotFoundException("Capture unavailable: " + item.name); long written = copy(input, zip, Long.MAX_VALUE); if (item.size >= 0 && written != item.size) throw new EOFException("Capture changed: " + item.name); bytes += written; } zip.closeEntry(); } zip.finish(); }
        // The terminating chunk is written only after the zip closed without error, so a failed
        // archive never looks complete.
        raw.finish(); logger.accept("Archive sent: " + safeName + " / " + indexes.size() + " captures / " + bytes + " original bytes. Receiver save not verified.");
    }
    /**
     * Each write becomes one chunk: hex length, CRLF, data, CRLF, so 65536 bytes start with
     * "10000\r\n". Empty writes are skipped because a zero-length chunk would end the body, and
     * close is inherited as a no-op, so closing the zip leaves the socket open for finish.
     */
    private static final class ChunkedOutputStream extends OutputStream { private final OutputStream out; ChunkedOutputStream(OutputStream out) { this.out = out; } @Override public void write(int value) throws IOException { write(new byte[] { (byte) value }); } @Override public void write(byte[] data, int offset, int count) throws IOException { if (count == 0) return; out.write((Integer.toHexString(count) + "\r\n").getBytes(StandardCharsets.US_ASCII)); out.write(data, offset, count); out.write(new byte[] { '\r', '\n' }); } @Override public void flush() throws IOException { out.flush(); } void finish() throws IOException { out.write("0\r\n\r\n".getBytes(StandardCharsets.US_ASCII)); out.flush(); } }
    /**
     * Slashes and control chars are replaced so entries cannot form directories. Names are
     * deduplicated case-insensitively by inserting -2, -3 before the extension, so "a.jpg" then
     * "A.jpg" give "a.jpg" and "A-2.jpg".
     */
    private static String safeEntry(String name, Set<String> names) { String base = name.replace('\\', '_').replace('/', '_').replaceAll("[\\p{Cntrl}]", "_"); if (base.isEmpty() || base.equals(".") || base.equals("..")) base = "capture"; String candidate = base; int sequence = 2; while (!names.add(candidate.toLowerCase(Locale.ROOT))) { int dot = base.lastIndexOf('.'); candidate = dot > 0 ? base.substring(0, dot) + "-" + (sequence++) + base.substring(dot) : base + "-" + (sequence++); } return candidate; }
    /**
     * skip may return 0 before the end; reading one byte then tells the end apart from a stall,
     * and throws EOFException at the end.
     */
    private static void skipFully(InputStream input, long bytes) throws IOException { long remaining = bytes; while (remaining > 0) { long skipped = input.skip(remaining); if (skipped <= 0) { if (input.read() == -1) throw new EOFException(); remaining--; } else remaining -= skipped; } }
    /**
     * Copies until max bytes or end of stream and returns the count; Long.MAX_VALUE means until
     * the end, and the int cast is bounded by the buffer length.
     */
    private static long copy(InputStream input, OutputStream output, long max) throws IOException { byte[] buffer = new byte[65536]; long copied = 0; int read; while (copied < max && (read = input.read(buffer, 0, (int) Math.min(buffer.length, max - copied))) != -1) { output.write(buffer, 0, read); copied += read; } return copied; }
    /**
     * Only 200, 206 and 416 get their own reason phrase, and other codes say "Error". A negative
     * length omits Content-Length, and Connection: close limits every connection to one request.
     */
    private void writeHeaders(Socket client, int code, String type, long length, String extra) throws IOException { String reason = code == 200 ? "OK" : code == 206 ? "Partial Content" : code == 416 ? "Range Not Satisfiable" : "Error"; client.getOutputStream().write(("HTTP/1.1 " + code + " " + reason + "\r\nContent-Type: " + type + "\r\n" + (length >= 0 ? "Content-Length: " + length + "\r\n" : "") + extra + "Cache-Control: no-store\r\nX-Content-Type-Options: nosniff\r\nReferrer-Policy: no-referrer\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII)); }
    /**
     * Plain-text body whose Content-Length is its UTF-8 byte count.
     */
    private void reply(Socket client, int code, String text) throws IOException { byte[] body = text.getBytes(StandardCharsets.UTF_8); writeHeaders(client, code, "text/plain", body.length, ""); client.getOutputStream().write(body); }
    /**
     * HEAD still advertises the full Content-Length but sends no body.
     */
    private void send(Socket client, String type, byte[] body, boolean head) throws IOException { writeHeaders(client, 200, type, body.length, ""); if (!head) client.getOutputStream().write(body); client.getOutputStream().flush(); }
}
