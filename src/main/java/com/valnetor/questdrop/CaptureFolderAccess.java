/*
 * Keeps a persisted read-write document-tree grant for one fixed folder on primary external
 * storage and uses it to delete selected captures. remember and forget store or drop the tree URI
 * in private preferences along with the persisted permission, and grantedTree accepts the stored
 * URI only while the resolver still lists a matching read-write grant. remove checks each item
 * against its MediaStore row, finds its document in the Screenshots or VideoShots child of the
 * granted tree, re-checks name, size and timestamp just before each deletion, and reports what was
 * removed even when it stops partway. Deleted paths are then handed to the media scanner.
 */
package com.valnetor.questdrop;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.UriPermission;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

final class CaptureFolderAccess {
    private static final String AUTHORITY = "com.android.externalstorage.documents";
    private static final String ROOT = "primary:Oculus";
    private final Context context;
    private final SharedPreferences preferences;

    CaptureFolderAccess(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("capture_folder_access", Context.MODE_PRIVATE);
    }

    /**
     * Returns null when nothing is stored, the stored URI has the wrong shape, no persisted grant
     * matches, or anything throws.
     */
    Uri grantedTree() {
        String value = preferences.getString("tree", null);
        if (value == null) return null;
        try {
            Uri tree = Uri.parse(value);
            if (!validTree(tree)) return null;
            for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
                // A grant counts only when it has both read and write; read-only access is
                // ignored.
                if (permission.getUri().equals(tree) && permission.isReadPermission() && permission.isWritePermission()) return tree;
            }
        } catch (Exception ignored) {}
        return null;
    }

    boolean available() { return grantedTree() != null; }

    /**
     * Accepts only a tree URI from the external storage provider whose tree document id equals
     * ROOT exactly, so the storage root or any other folder is rejected.
     */
    static boolean validTree(Uri tree) {
        try {
            return "content".equals(tree.getScheme())
                && AUTHORITY.equals(tree.getAuthority())
                && DocumentsContract.isTreeUri(tree)
                && ROOT.equals(DocumentsContract.getTreeDocumentId(tree));
        } catch (Exception error) { return false; }
    }

    void remember(Uri tree, int permissions) throws IOException {
        if (!validTree(tree)) throw new IOException("Choose the Oculus folder on internal storage, not the storage root or another folder.");
        // Both flags must be present: with read alone the masked value is READ, which differs from
        // READ|WRITE, so this throws.
        if ((permissions & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION))
            != (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION)) {
            throw new IOException("Read and write access are needed. Your existing captures and pairing were kept.");
        }
        try {
            context.getContentResolver().takePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            preferences.edit().putString("tree", tree.toString()).apply();
            // available() re-reads the stored value and the persisted grants to confirm the grant
            // actually stuck.
            if (!available()) throw new IOException("Quest did not retain folder access. You can keep using system approval.");
        } catch (SecurityException error) {
            throw new IOException("Quest did not allow persistent folder access. You can keep using system approval.", error);
        }
    }

    void forget() {
        Uri tree = grantedTree();
        // The stored value is removed before the grant is released, so a failed release still
        // leaves nothing stored.
        preferences.edit().remove("tree").apply();
        if (tree != null) try {
            context.getContentResolver().releasePersistableUriPermission(tree,
                Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        } catch (Exception ignored) {}
    }

    /**
     * Looks up the item's MediaStore row by its deletionKey and requires name, size, generation
     * and volume to match the listed item; every failure becomes one IOException with a user
     * message.
     */
    private String originalPath(LocalTransferServer.Item item) throws IOException {
        String[] columns = {MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.GENERATION_MODIFIED, MediaStore.MediaColumns.RELATIVE_PATH,
            MediaStore.MediaColumns.VOLUME_NAME};
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(item.deletionKey), columns, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) throw new IOException();
            if (!item.name.equals(cursor.getString(0)) || cursor.isNull(1) || cursor.getLong(1) != item.size
                || cursor.isNull(2) || cursor.getLong(2) != item.mediaGeneration
                || !MediaStore.VOLUME_EXTERNAL_PRIMARY.equals(cursor.getString(4))) throw new IOException();
            String relativePath = cursor.getString(3);
            if (!"Oculus/Screenshots/".equals(relativePath) && !"Oculus/VideoShots/".equals(relativePath)) throw new IOException();
            // The name must be one path segment, because it is matched against display names and
            // later joined to the relative path.
            if (item.name.isEmpty() || item.name.contains("/") || item.name.contains("\\")
                || item.name.equals(".") || item.name.equals("..")) throw new IOException();
            return relativePath;
        } catch (Exception error) {
            throw new IOException("A selected capture changed or is outside the approved Oculus capture folders. Refresh or use Quest Files.", error);
        }
    }

    /**
     * Scans the tree root's children and returns the id of the first directory with this display
     * name, or throws if there is none.
     */
    private String folderId(Uri tree, String name) throws IOException {
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, DocumentsContract.getTreeDocumentId(tree));
        try (Cursor cursor = context.getContentResolver().query(children,
            new String[] {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE}, null, null, null)) {
            if (cursor != null) while (cursor.moveToNext()) {
                if (name.equals(cursor.getString(1)) && DocumentsContract.Document.MIME_TYPE_DIR.equals(cursor.getString(2))) return cursor.getString(0);
            }
        } catch (Exception error) { throw new IOException("The approved Oculus folder is unavailable. Re-enable Browser cleanup on your Quest.", error); }
        throw new IOException("The " + name + " folder is missing from the approved Oculus folder.");
    }

    private Map<String, Entry> directory(Uri tree, String parent, String expectedPath, List<LocalTransferServer.Item> wanted) throws IOException {
        Map<String, LocalTransferServer.Item> targets = new HashMap<>();
        // Items are keyed by name, so a duplicate name would hide another item; it aborts instead.
        for (LocalTransferServer.Item item : wanted) if (targets.put(item.name, item) != null) throw new IOException("Duplicate capture metadata was found. Refresh before trying again.");
        Map<String, Entry> found = new HashMap<>();
        String[] columns = {DocumentsContract.Document.COLUMN_DOCUMENT_ID, DocumentsContract.Document.COLUMN_DISPLAY_NAME,
            DocumentsContract.Document.COLUMN_SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED,
            DocumentsContract.Document.COLUMN_FLAGS};
        try (Cursor cursor = context.getContentResolver().query(
            DocumentsContract.buildChildDocumentsUriUsingTree(tree, parent), columns, null, null, null)) {
            if (cursor != null) while (cursor.moveToNext()) {
                // Children that no wanted item names are skipped.
                LocalTransferServer.Item item = targets.get(cursor.getString(1));
                if (item == null) continue;
                if (cursor.isNull(2) || cursor.getLong(2) != item.size
                    || (cursor.getInt(4) & DocumentsContract.Document.FLAG_SUPPORTS_DELETE) == 0) throw new IOException();
                // Two documents with the same display name cannot be told apart, so that aborts
                // too.
                if (found.put(item.name,
                    new Entry(item, DocumentsContract.buildDocumentUriUsingTree(tree, cursor.getString(0)), cursor.getLong(3), expectedPath)) != null) throw new IOException();
            }
        } catch (Exception error) {
            throw new IOException("A selected file changed or cannot be removed using folder access. Refresh or use Quest Files.", error);
        }
        return found;
    }

    LocalTransferServer.DeleteResult remove(List<LocalTransferServer.Item> items) {
        // Without a supplier the session is always treated as still allowed.
        return remove(items, () -> true);
    }

    LocalTransferServer.DeleteResult remove(List<LocalTransferServer.Item> items, BooleanSupplier stillAllowed) {
        List<LocalTransferServer.Item> deleted = new ArrayList<>();
        List<String> deletedPaths = new ArrayList<>();
        try {
            if (!stillAllowed.getAsBoolean()) throw new IOException("The sharing session ended. Refresh to check the captures.");
            Uri tree = grantedTree();
            if (tree == null) throw new IOException("Folder access was revoked. Enable Browser cleanup again on your Quest.");
            Map<String, List<LocalTransferServer.Item>> grouped = new LinkedHashMap<>();
            // Groups by relative path; the LinkedHashMap keeps first-seen folder order, which the
            // deletions below follow.
            for (LocalTransferServer.Item item : items) grouped.computeIfAbsent(originalPath(item), ignored -> new ArrayList<>()).add(item);
            List<Entry> deleteNow = new ArrayList<>();
            for (Map.Entry<String, List<LocalTransferServer.Item>> group : grouped.entrySet()) {
                // originalPath returns only the two capture paths, so anything that is not
                // Screenshots is VideoShots.
                String folder = group.getKey().equals("Oculus/Screenshots/") ? "Screenshots" : "VideoShots";
                Map<String, Entry> current = directory(tree, folderId(tree, folder), group.getKey(), group.getValue());
                for (LocalTransferServer.Item item : group.getValue()) {
                    Entry entry = current.get(item.name);
                    if (entry == null) throw new IOException("A selected capture is missing. Refresh before trying again.");
                    deleteNow.add(new Entry(item, entry.document, entry.modified, entry.relativePath));
                }
            }
            // Every item is resolved before any is deleted, so a missing or changed file found
            // while planning removes nothing.
            for (Entry entry : deleteNow) {
                if (!stillAllowed.getAsBoolean()) throw new IOException("The sharing session ended. Refresh to check which captures were removed.");
                // Before each deletion the session, the grant and the MediaStore metadata are
                // checked again, since any may change between deletions.
                if (grantedTree() == null || !entry.relativePath.equals(originalPath(entry.item))) throw new IOException("Folder access or capture metadata changed. Refresh before trying again.");
                try (Cursor cursor = context.getContentResolver().query(entry.document,
                    new String[] {DocumentsContract.Document.COLUMN_DISPLAY_NAME, DocumentsContract.Document.COLUMN_SIZE,
                        DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
                    // The last-modified value must equal the one seen while planning; an edit in
                    // between aborts before this file is removed.
                    if (cursor == null || !cursor.moveToFirst() || !entry.item.name.equals(cursor.getString(0))
                        || cursor.isNull(1) || cursor.getLong(1) != entry.item.size
                        || cursor.getLong(2) != entry.modified) throw new IOException("A capture changed after review. Refresh before trying again.");
                }
                if (!DocumentsContract.deleteDocument(context.getContentResolver(), entry.document))
                    throw new IOException("Quest could not remove a selected capture.");
                deleted.add(entry.item);
                // Builds the file path from external storage, the relative path and the name for
                // the media scanner.
                deletedPaths.add(new File(Environment.getExternalStorageDirectory(), entry.relativePath + entry.item.name).getAbsolutePath());
            }
            return new LocalTransferServer.DeleteResult("done", "Removed using your approved Oculus folder access. Downloaded copies are unchanged.", deleted);
        } catch (Exception error) {
            // deleted holds the items removed before the failure, so a partial run is still
            // reported.
            return new LocalTransferServer.DeleteResult("error", error instanceof IOException ? error.getMessage()
                : "Folder removal failed. Check folder access on your Quest and refresh before trying again.", deleted);
        } finally {
            // Runs on success and on error alike, so files removed before a failure are still
            // rescanned.
            if (!deletedPaths.isEmpty()) try {
                CountDownLatch remaining = new CountDownLatch(deletedPaths.size());
                MediaScannerConnection.scanFile(context, deletedPaths.toArray(new String[0]), null,
                    (path, uri) -> remaining.countDown());
                // Waits at most five seconds for the scanner callbacks; a timeout is ignored and
                // the result is returned anyway.
                remaining.await(5, TimeUnit.SECONDS);
            } catch (Exception ignored) {}
        }
    }

    /**
     * Pairs an item with its document URI, the last-modified value seen while planning and its
     * MediaStore relative path.
     */
    private static final class Entry {
        final LocalTransferServer.Item item;
        final Uri document;
        final long modified;
        final String relativePath;
        Entry(LocalTransferServer.Item item, Uri document, long modified, String relativePath) {
            this.item = item;
            this.document = document;
            this.modified = modified;
            this.relativePath = relativePath;
        }
    }
}
