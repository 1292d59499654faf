/*
 * Tracks release notes and newer releases for the installed app and decides when to show them as
 * dialogs. The constructor merges a catalog bundled in assets with the last fetched feed kept in
 * preferences. resume starts a background fetch at most once a day. The single worker thread only
 * fetches and parses, then posts the result to the main looper, which merges and stores it and
 * calls maybeShow. maybeShow chooses at most one dialog at a time, and show reschedules it after
 * each dismissal so queued notices follow one another. close stops the worker and drops any open
 * dialog.
 */
package com.valnetor.questdrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

final class ReleaseUpdates implements AutoCloseable {
    /**
     * The activity gates every automatic dialog: ready false or busy true postpones it, and busy
     * also blocks the Update button.
     */
    interface Host { boolean ready(); boolean busy(); void openUpdatePage(); }
    interface Fetch { String get() throws Exception; }

    static final String FEED = "https://releases.example/capturehop/releases.json";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long DAY = 24L * 60L * 60L * 1000L;
    private final Activity activity; private final Host host; private final Fetch fetch;
    private final SharedPreferences prefs; private final ReleaseCatalog bundled; private ReleaseCatalog catalog;
    private final int installedCode; private final String installedVersion;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * checking is true while a fetch runs. autoPending arms an unprompted update offer.
     * manualPending means the current check was requested by the user and its outcome must be
     * reported.
     */
    private AlertDialog dialog; private boolean foreground, closed, checking, autoPending, manualPending;
    private String pendingMessage;
    /**
     * One shared Runnable instance, so removeCallbacks cancels every earlier retry before a new
     * one is posted.
     */
    private final Runnable showPending = this::maybeShow;

    ReleaseUpdates(Activity activity, Host host) throws Exception { this(activity, host, ReleaseUpdates::fetchFeed); }
    ReleaseUpdates(Activity activity, Host host, Fetch fetch) throws Exception {
        this.activity = activity; this.host = host; this.fetch = fetch;
        prefs = activity.getSharedPreferences("release_updates", Activity.MODE_PRIVATE);
        PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        // The cast keeps only the low 32 bits of the long version code.
        installedCode = (int) packageInfo.getLongVersionCode(); installedVersion = packageInfo.versionName;
        // A missing or unreadable asset is not caught, so the constructor throws. An oversized
        // asset fails the same way.
        try (InputStream input = activity.getAssets().open("releases.json")) {
            bundled = ReleaseCatalog.parse(read(input), false);
        }
        catalog = bundled;
        // If the stored document fails to parse or merge, the bundled catalog is used alone.
        try { catalog = ReleaseCatalog.merge(bundled, ReleaseCatalog.parse(prefs.getString("catalog", ""), true)); }
        catch (Exception ignored) { }
        // Arming the offer here lets a newer release from the cached feed be offered on the first
        // resume, before any fetch.
        autoPending = catalog.latest != null;
    }

    void resume() {
        foreground = true; long now = System.currentTimeMillis(), last = prefs.getLong("last_attempt", 0L);
        // now < last covers a clock set backwards. With last at 10:00 yesterday, 09:59 today is
        // under a day, so no check runs; at 10:00 a check starts.
        if (now < last || now - last >= DAY) check(false);
        // If a check just started, checking makes this return early, and the posted result calls
        // maybeShow again.
        maybeShow();
    }
    /**
     * Only the queued retry is cancelled; a dialog already on screen stays.
     */
    void pause() { foreground = false; main.removeCallbacks(showPending); }

    void settings() {
        if (closed || dialog != null) return;
        show(new AlertDialog.Builder(activity).setTitle("CaptureHop settings · " + installedVersion)
                .setItems(new String[]{"Check for updates", "What’s new", "Version history"}, (ignored, item) -> {
                    // The list dismisses itself after a click. Its dismiss listener clears dialog
                    // only if it still points to the list, so a dialog shown from here keeps its
                    // reference.
                    dialog = null;
                    if (item == 0) check(true); else if (item == 1) whatsNew(true); else history();
                }).setNegativeButton("Done", null).create(), null);
    }

    void check(boolean manual) {
        if (closed) return;
        if (checking) {
            // A second manual request does not start another fetch; it only marks the running
            // check's outcome to be reported.
            if (manual) { manualPending = true; Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show(); }
            return;
        }
        checking = true; manualPending = manual;
        // The attempt is recorded before fetching, so failed checks also count toward the daily
        // limit.
        prefs.edit().putLong("last_attempt", System.currentTimeMillis()).apply();
        if (manual) Toast.makeText(activity, "Checking for updates…", Toast.LENGTH_SHORT).show();
        worker.execute(() -> {
            ReleaseCatalog fetched = null; String document = null;
            // Any failure leaves fetched null: network errors, a non-200 reply, an oversized body
            // or a parse error.
            try { document = fetch.get(); fetched = ReleaseCatalog.parse(document, true); } catch (Exception ignored) { }
            final ReleaseCatalog result = fetched; final String accepted = document;
            main.post(() -> {
                // Results that arrive after close are discarded.
                if (closed) return; checking = false;
                if (result != null) {
                    catalog = ReleaseCatalog.merge(bundled, result);
                    // The raw document is stored so the constructor can parse it again on the next
                    // launch.
                    prefs.edit().putString("catalog", accepted).apply();
                    autoPending = true;
                } else if (manualPending) {
                    pendingMessage = "Couldn’t check for updates. Check your internet connection and try again. Your local captures are still available.";
                }
                maybeShow();
            });
        });
    }

    void maybeShow() {
        main.removeCallbacks(showPending);
        // No retry is queued while checking, because the result post calls maybeShow itself.
        if (closed || !foreground || checking) return;
        // Retry later while another dialog is open or the host can't be interrupted.
        if (dialog != null || !host.ready() || host.busy()) { main.postDelayed(showPending, 1500); return; }
        // The order is: error message, then the manual check result, then unseen notes, then the
        // automatic offer.
        if (pendingMessage != null) { String message = pendingMessage; pendingMessage = null; manualPending = false; message("Update check", message); return; }
        if (manualPending) {
            manualPending = false;
            // With latest code 42 and installed code 41 the release is offered; with equal codes
            // the user is told they are up to date. Manual checks ignore update_dismissed.
            if (catalog.latest != null && catalog.latest.code > installedCode) available(catalog.latest);
            else message("You’re up to date", "CaptureHop " + installedVersion + " is installed. No newer release is available.");
            return;
        }
        // Notes appear once per installed version, and only when the bundled catalog has an entry
        // for it; notes_seen is written when that dialog is dismissed.
        if (prefs.getInt("notes_seen", 0) < installedCode && bundled.find(installedCode) != null) { whatsNew(false); return; }
        if (autoPending && catalog.latest != null && catalog.latest.code > installedCode &&
                prefs.getInt("update_dismissed", 0) != catalog.latest.code) { autoPending = false; available(catalog.latest); }
    }

    /**
     * Only a manual request reports that notes are missing; the automatic path returns silently.
     */
    private void whatsNew(boolean manual) {
        ReleaseCatalog.Release installed = bundled.find(installedCode);
        if (installed == null) { if (manual) message("What’s new", "No release notes are available for this version."); return; }
        show(new AlertDialog.Builder(activity).setTitle("What’s new in CaptureHop").setMessage(installed.notes()).setPositiveButton("Done", null).create(),
                () -> prefs.edit().putInt("notes_seen", installedCode).apply());
    }

    private void history() {
        StringBuilder builder = new StringBuilder();
        // Entries keep the order of catalog.releases.
        for (ReleaseCatalog.Release release : catalog.releases) {
            if (builder.length() > 0) builder.append("\n\n────────\n\n");
            builder.append(release.notes());
            if (release.code == installedCode) builder.append("\n\nInstalled version");
            else if (release.code > installedCode) builder.append("\n\nNewer release available");
        }
        show(new AlertDialog.Builder(activity).setTitle("Version history").setMessage(builder.length() == 0
                ? "No version history is available yet." : builder).setPositiveButton("Done", null).create(), null);
    }

    private void available(ReleaseCatalog.Release release) {
        show(new AlertDialog.Builder(activity).setTitle("CaptureHop " + release.version + " is available")
                .setMessage(release.notes() + "\n\nUpdate opens the APK download in your browser. Confirm installation in the headset; your app settings stay in place.")
                .setPositiveButton("Update", (ignored, item) -> {
                    // busy is checked again at click time because downloads may have started after
                    // the dialog opened.
                    if (host.busy()) message("Downloads in progress", "Finish your capture downloads before updating. Check again from Settings when you’re ready.");
                    else host.openUpdatePage();
                }).setNegativeButton("Later", null).create(), () -> prefs.edit().putInt("update_dismissed", release.code).apply());
    }

    private void message(String title, String body) {
        show(new AlertDialog.Builder(activity).setTitle(title).setMessage(body).setPositiveButton("Done", null).create(), null);
    }

    private void show(AlertDialog created, Runnable onDismissed) {
        // The dialog is dropped silently when closed or in the background.
        if (closed || !foreground) return; dialog = created;
        // After each dismissal, maybeShow runs again 500 ms later.
        created.setOnDismissListener(ignored -> { if (dialog == created) dialog = null; if (!closed && onDismissed != null) onDismissed.run(); if (!closed) main.postDelayed(showPending, 500); });
        created.show();
        // Styling happens after show() because the dialog's views exist only from then on.
        TextView body = created.findViewById(android.R.id.message);
        if (body != null) { body.setTextSize(18); body.setLineSpacing(4, 1.08f); }
        float density = activity.getResources().getDisplayMetrics().density;
        // A 52 dp minimum height becomes pixels; at density 2.0 that is 104 px.
        for (int which : new int[]{AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = created.getButton(which);
            if (button != null) { button.setTextSize(18); button.setAllCaps(false); button.setMinHeight(Math.round(52 * density)); }
        }
    }

    private static String fetchFeed() throws Exception {
        // The capturehop.releaseFeed property points the check at a stand-in feed where the release service can't be reached.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("capturehop.releaseFeed", FEED)).openConnection();
        // Redirects are not followed, so a 3xx reply fails the 200 check below.
        connection.setConnectTimeout(6000); connection.setReadTimeout(6000); connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Cache-Control", "no-cache"); connection.setRequestProperty("User-Agent", "CaptureHop UpdateCheck");
        try { if (connection.getResponseCode() != 200) throw new IOException("Release service unavailable");
            try (InputStream input = connection.getInputStream()) { return read(input); } }
        finally { connection.disconnect(); }
    }

    // Reads the whole stream as UTF-8, refusing documents larger than 64 KiB.
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream(); int read; byte[] buffer = new byte[2048];
        while ((read = input.read(buffer)) != -1) {
            // The limit is checked before each write, so the chunk that crosses it stops the read.
            if (output.size() + read > ReleaseCatalog.MAX_BYTES) throw new IOException("Release document too large");
            output.write(buffer, 0, read);
        }
        // Bytes are decoded once at the end, so multi-byte characters split across 2048-byte
        // chunks still decode correctly.
        return output.toString(StandardCharsets.UTF_8.name());
    }

    @Override public void close() {
        // shutdownNow interrupts a running fetch. A result already posted sees closed and is
        // dropped.
        closed = true; foreground = false; main.removeCallbacks(showPending); worker.shutdownNow();
        // The dismiss listener still runs, but with closed set it only clears the reference.
        AlertDialog current = dialog; if (current != null) current.dismiss(); dialog = null;
    }
}
