package com.valnetor.questdrop.stubs;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.util.Size;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.robolectric.Robolectric;

/**
 * A stand-in for Android's media store (authority "media") under Robolectric, which has none. It
 * indexes the image and video files under Environment.getExternalStorageDirectory() in an
 * in-memory SQLite table and answers the collection and item queries, file opening, sized
 * thumbnails (a placeholder frame for a recording, see thumbnail), get_media_uri for external-storage documents and create_delete_request. install()
 * (called by the start and the tests) is the media scan: it indexes the files there then. After it,
 * rows follow their files as the storage layer reports them (a new size or time gives a new
 * generation; a removed file loses its row), while files added later stay unindexed, as files the
 * scanner has not reached yet. The system's delete prompt is the start's: approve() does what the
 * system does on approval.
 */
public final class MediaStoreStandIn {
    static final String ACTION_DELETE_REQUEST = "com.valnetor.questdrop.stubs.DELETE_REQUEST";
    private static Provider provider;

    private MediaStoreStandIn() {}

    public static void install() {
        if (provider != null) provider.db.close();
        provider = Robolectric.setupContentProvider(Provider.class, MediaStore.AUTHORITY);
    }

    /** True for the intent that the delete-request PendingIntent starts. */
    public static boolean isDeleteRequest(Intent intent) {
        return intent != null && ACTION_DELETE_REQUEST.equals(intent.getAction());
    }

    /** The system's approval of a delete request: the named files and their rows go. */
    public static void approve(Intent intent) {
        if (!isDeleteRequest(intent)) throw new IllegalArgumentException("Not a delete request");
        ClipData clip = intent.getClipData();
        for (int i = 0; clip != null && i < clip.getItemCount(); i++) provider.remove(clip.getItemAt(i).getUri());
    }

    public static final class Provider extends ContentProvider {
        private SQLiteDatabase db;
        private long generation = 0;
        private int requests = 0;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, media_type TEXT,"
                    + " _display_name TEXT, _size INTEGER, relative_path TEXT, volume_name TEXT, mime_type TEXT,"
                    + " date_added INTEGER, date_modified INTEGER, generation_modified INTEGER)");
            sync(true);
            return true;
        }

        private static File root() { return Environment.getExternalStorageDirectory(); }

        static String type(String name) {
            String lower = name.toLowerCase(Locale.ROOT);
            String ext = lower.substring(lower.lastIndexOf('.') + 1);
            switch (ext) {
                case "jpg": case "jpeg": return "image/jpeg";
                case "png": case "webp": return "image/" + ext;
                case "mp4": case "webm": return "video/" + ext;
                case "mkv": return "video/x-matroska";
                default: return null;
            }
        }

        /** Brings the rows in line with the files now on disk; only the scan adds new files. */
        private synchronized void sync(boolean scan) {
            List<File> files = new ArrayList<>();
            walk(root(), files);
            List<String> seen = new ArrayList<>();
            for (File file : files) {
                String path = file.getAbsolutePath();
                seen.add(path);
                long size = file.length(), modified = file.lastModified() / 1000;
                try (Cursor c = db.rawQuery("SELECT _size, date_modified FROM files WHERE _data = ?", new String[]{path})) {
                    if (c.moveToFirst() && c.getLong(0) == size && c.getLong(1) == modified) continue;
                    ContentValues values = new ContentValues();
                    values.put("_size", size);
                    values.put("date_modified", modified);
                    values.put("generation_modified", ++generation);
                    if (c.getCount() > 0) { db.update("files", values, "_data = ?", new String[]{path}); continue; }
                }
                if (!scan) continue;
                String mime = type(file.getName());
                String parent = file.getParentFile().getAbsolutePath();
                ContentValues values = new ContentValues();
                values.put("_data", path);
                values.put("media_type", mime.substring(0, mime.indexOf('/')));
                values.put("_display_name", file.getName());
                values.put("_size", size);
                values.put("relative_path", parent.length() > root().getAbsolutePath().length()
                        ? parent.substring(root().getAbsolutePath().length() + 1) + "/" : "");
                values.put("volume_name", MediaStore.VOLUME_EXTERNAL_PRIMARY);
                values.put("mime_type", mime);
                values.put("date_added", modified);
                values.put("date_modified", modified);
                values.put("generation_modified", ++generation);
                db.insert("files", null, values);
            }
            try (Cursor c = db.rawQuery("SELECT _data FROM files", null)) {
                while (c.moveToNext()) if (!seen.contains(c.getString(0))) db.delete("files", "_data = ?", new String[]{c.getString(0)});
            }
        }

        private static void walk(File folder, List<File> out) {
            File[] files = folder.listFiles();
            if (files != null) for (File file : files) {
                if (file.isDirectory()) walk(file, out);
                else if (type(file.getName()) != null) out.add(file);
            }
        }

        /** "image" or "video" for a collection or item URI such as /external/images/media/5. */
        private static String mediaType(Uri uri) {
            List<String> s = uri.getPathSegments();
            if (s.size() < 3 || !s.get(0).startsWith(MediaStore.VOLUME_EXTERNAL) || !"media".equals(s.get(2)) || s.size() > 4)
                throw new IllegalArgumentException("Unknown URI " + uri);
            if ("images".equals(s.get(1))) return "image";
            if ("video".equals(s.get(1))) return "video";
            throw new IllegalArgumentException("Unknown URI " + uri);
        }

        @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            sync(false);
            List<String> where = new ArrayList<>();
            where.add(mediaType(uri));
            String clause = "media_type = ?";
            if (uri.getPathSegments().size() == 4) { clause += " AND _id = ?"; where.add(String.valueOf(ContentUris.parseId(uri))); }
            if (selection != null) clause += " AND (" + selection + ")";
            if (args != null) for (String arg : args) where.add(arg);
            return db.query("files", projection, clause, where.toArray(new String[0]), null, null, order);
        }

        private synchronized File file(Uri uri) throws FileNotFoundException {
            try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
                if (uri.getPathSegments().size() != 4 || !c.moveToFirst()) throw new FileNotFoundException("No item " + uri);
                return new File(c.getString(0));
            }
        }

        /** Nothing asks the media store for a type: openTypedAssetFile below goes by EXTRA_SIZE. */
        @Override public String getType(Uri uri) { return null; }

        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        }

        /**
         * ContentResolver.loadThumbnail asks for "image/*" with the wanted size in EXTRA_SIZE;
         * without it (openInputStream asks for any type) the file itself is opened.
         */
        @Override public AssetFileDescriptor openTypedAssetFile(Uri uri, String filter, Bundle opts, CancellationSignal signal) throws FileNotFoundException {
            Point point = opts == null ? null : opts.getParcelable(android.content.ContentResolver.EXTRA_SIZE, Point.class);
            if (point == null) return super.openTypedAssetFile(uri, filter, opts, signal);
            return thumbnail(getContext(), uri, file(uri), "video".equals(mediaType(uri)), new Size(point.x, point.y), signal);
        }

        /**
         * A JPEG thumbnail of the file. Robolectric has no video decoder, so where no frame can be
         * taken from a recording, a placeholder frame of the asked size in one colour stands for it.
         */
        static AssetFileDescriptor thumbnail(Context context, Uri uri, File source, boolean video, Size size, CancellationSignal signal)
                throws FileNotFoundException {
            try {
                Bitmap bitmap = null;
                if (!video) bitmap = ThumbnailUtils.createImageThumbnail(source, size, signal);
                else try { bitmap = ThumbnailUtils.createVideoThumbnail(source, size, signal); } catch (IOException noFrame) {}
                if (video && bitmap == null) {
                    bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
                    bitmap.eraseColor(0xff455a64);
                }
                File thumb = File.createTempFile("thumb", ".jpg", context.getCacheDir());
                try (FileOutputStream out = new FileOutputStream(thumb)) { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out); }
                ParcelFileDescriptor fd = ParcelFileDescriptor.open(thumb, ParcelFileDescriptor.MODE_READ_ONLY);
                thumb.delete();
                return new AssetFileDescriptor(fd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
            } catch (Exception error) {
                throw (FileNotFoundException) new FileNotFoundException("No thumbnail for " + uri).initCause(error);
            }
        }

        @Override public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            if ("create_delete_request".equals(method)) {
                ClipData clip = extras.getParcelable("clip_data", ClipData.class);
                for (int i = 0; i < clip.getItemCount(); i++) mediaType(clip.getItemAt(i).getUri());
                Intent prompt = new Intent(ACTION_DELETE_REQUEST);
                prompt.setClipData(clip);
                out.putParcelable("result", PendingIntent.getActivity(getContext(), ++requests, prompt, PendingIntent.FLAG_IMMUTABLE));
                return out;
            }
            if ("get_media_uri".equals(method)) {
                // Maps a document of the primary external storage volume to its row.
                Uri document = extras.getParcelable("uri", Uri.class);
                String id = DocumentsContract.getDocumentId(document);
                if (!DocumentsStandIn.AUTHORITY.equals(document.getAuthority()) || !id.startsWith("primary:"))
                    throw new IllegalArgumentException("Unsupported document " + document);
                sync(false);
                String path = new File(root(), id.substring(8)).getAbsolutePath();
                try (Cursor c = db.rawQuery("SELECT _id, media_type FROM files WHERE _data = ?", new String[]{path})) {
                    if (!c.moveToFirst()) throw new IllegalArgumentException("Not indexed: " + document);
                    out.putParcelable("uri", ContentUris.withAppendedId("image".equals(c.getString(1))
                            ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.EXTERNAL_CONTENT_URI, c.getLong(0)));
                }
                return out;
            }
            return super.call(method, arg, extras);
        }

        synchronized void remove(Uri uri) {
            try {
                File file = file(uri);
                if (file.delete() || !file.exists()) db.delete("files", "_data = ?", new String[]{file.getAbsolutePath()});
            } catch (FileNotFoundException ignored) {}
        }

        @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
        @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    }
}
