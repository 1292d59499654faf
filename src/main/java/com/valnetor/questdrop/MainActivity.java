/*
 * Finds the headset's screenshots and recordings and shares them through a LocalTransferServer,
 * which serves a gallery on the local network and on 127.0.0.1. Captures are gathered on a
 * background executor from MediaStore and from a direct listing of the capture folders, then
 * wrapped as Items. Each Item opens its file and builds its thumbnail lazily, and may carry a
 * MediaStore identity for later deletion. An embedded WebView shows either that loopback gallery
 * or locally rendered setup and stopped pages, and their app: links drive native actions such as
 * setup steps, QR pairing, folder access, deletion and appearance. Work is split across the main
 * thread, a single-thread scanner executor and a scheduled deviceWorker; the generation and
 * pairingAttempt counters and the identity of pendingDeletion let late background results be
 * dropped once they are stale. Every openGallery call first stops the previous server, so each
 * session gets a fresh token, URL and discovery registration.
 */
package com.valnetor.questdrop;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Insets;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.util.Log;
import android.util.LruCache;
import android.view.View;
import android.view.WindowInsets;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

public class MainActivity extends Activity {
    /**
     * Request codes for result routing: PICK, DELETE_MEDIA and CLEANUP_FOLDER come back through
     * onActivityResult, while MEDIA and CAMERA come back through onRequestPermissionsResult.
     */
    private static final int PICK = 41, MEDIA = 42, CAMERA = 43, DELETE_MEDIA = 44, CLEANUP_FOLDER = 45;
    private RememberedBrowsers remembered;
    private CameraQrScanner cameraScanner;
    private AlertDialog pairingDialog;
    /**
     * Single thread, so media queries, pairing calls and deletion checks run one at a time in the
     * order submitted; onDestroy stops it with shutdownNow.
     */
    private final ExecutorService scanner = Executors.newSingleThreadExecutor();
    /**
     * Runs PairingClient device calls (publish, revoke, offline) and the repeating publish
     * heartbeat off the main thread.
     */
    private final ScheduledExecutorService deviceWorker = Executors.newSingleThreadScheduledExecutor();
    private ScheduledFuture<?> deviceHeartbeat;
    private final Handler main = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private TextView state;
    private WebView gallery;
    private ReleaseUpdates updates;
    /**
     * Volatile because background tasks read it; it is null whenever nothing is being shared, and
     * callers compare it by identity to tell whether a session has been replaced.
     */
    private volatile LocalTransferServer server;
    private GameTitles gameTitles;
    private CaptureFolderAccess folderAccess;
    private AlertDialog connectedDialog;
    /**
     * Bumped by closePairingViews; a scan captures the current value, and pairPhone drops any
     * result whose captured value no longer matches.
     */
    private int pairingAttempt = 0;
    /**
     * receiverAnnounced records that the current server's connection was already handled, and
     * stopServer resets it; scanPermissionPending marks a camera permission request made by
     * scanPhone, so only that request continues into a scan.
     */
    private boolean receiverAnnounced = false, scanPermissionPending = false;
    private NsdManager nsd;
    private NsdManager.RegistrationListener registration;
    /**
     * The limit is 8 * 1024 * 1024 = 8,388,608 bytes of cached JPEG data, not an entry count,
     * because sizeOf returns each array's length; entries are keyed by the source Uri string.
     */
    private final LruCache<String, byte[]> thumbs = new LruCache<String, byte[]>(8 * 1024 * 1024) { protected int sizeOf(String key, byte[] value) { return value.length; } };
    /**
     * Non-null while one deletion is outstanding; background callbacks compare it by identity to
     * detect that their request was finished or replaced, and only completeDeletion clears it.
     */
    private volatile List<LocalTransferServer.Item> pendingDeletion;
    private volatile boolean destroyed = false;
    private boolean showingStopped = false, showingSetup = false;
    /**
     * setupStage 0 is the intro, 1 the connection step and 2 the finished page; generation is
     * bumped by each scan, picker result, stopSharing and onDestroy, and posted results carrying
     * an older value are ignored.
     */
    private int setupStage = 0, generation = 0;
    /**
     * Server callback for the pending deletion; completeDeletion takes it and calls it at most
     * once.
     */
    private Consumer<LocalTransferServer.DeleteResult> deletionComplete;
    /**
     * Only writes the screen and user-present broadcasts into the diagnostics log.
     */
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            log("System event: " + intent.getAction());
        }
    };

    @Override public void onCreate(Bundle saved) {
        // The theme is chosen before super.onCreate so the window starts with the dark or light
        // style.
        setTheme(darkAppearance() ? R.style.CapturesDarkTheme : R.style.CapturesTheme);
        super.onCreate(saved);
        remembered = new RememberedBrowsers(this);
        gameTitles = new GameTitles(this);
        folderAccess = new CaptureFolderAccess(this);
        // If ReleaseUpdates cannot be built, updates stays null and every later use checks for
        // that, so sharing carries on without it.
        try {
            updates = new ReleaseUpdates(this, new ReleaseUpdates.Host() {
                // Reports idle only when sharing is running and no setup page, stopped page,
                // scanner, pairing or connected dialog, or deletion is active.
                @Override public boolean ready() {
                    return !destroyed && !isFinishing() && !showingSetup && !showingStopped
                            && server != null && cameraScanner == null && pairingDialog == null
                            && connectedDialog == null && pendingDeletion == null;
                }

                // Busy while a deletion is pending or the server reports downloads in progress.
                @Override public boolean busy() {
                    return pendingDeletion != null || (server != null && server.hasActiveDownloads());
                }

                @Override public void openUpdatePage() { openValnetor("https://maker.example/capturehop?download=1"); }
            });
        } catch (Exception e) { log("Release notes unavailable; captures still work."); }
        root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        // Pads the root by the system bar insets, using WindowInsets.Type on API 30+ and the older
        // per-side getters below that; the insets are returned unconsumed.
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            } else {
                view.setPadding(
                        insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        });

        state = new TextView(this);
        state.setTextColor(Color.rgb(32,35,39)); state.setTextSize(18);
        state.setPadding(24, 20, 24, 20); state.setText("Finding your captures…");
        root.addView(state);

        // JavaScript is enabled because the activity drives the page through evaluateJavascript
        // calls (showQr, capturesNativeTheme, capturesConnection); file and content access stay
        // off.
        gallery = new WebView(this);
        gallery.setBackgroundColor(Color.rgb(218,218,218));
        gallery.getSettings().setJavaScriptEnabled(true);
        gallery.getSettings().setAllowFileAccess(false);
        gallery.getSettings().setAllowContentAccess(false);
        gallery.setWebViewClient(new WebViewClient() {
            // Only two paths on the captures.local host are served from APK assets, with the
            // leading slash removed to form the asset name (for example "/ui/app-icon.png" becomes
            // "ui/app-icon.png"); returning null lets the WebView load every other request itself.
            @Override public android.webkit.WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if ("captures.local".equals(uri.getHost()) && Arrays.asList("/ui/inter.woff2", "/ui/app-icon.png").contains(uri.getPath())) {
                    // If the asset cannot be opened, an empty body typed font/woff2 is returned
                    // instead of letting the request reach the network.
                    try { return new android.webkit.WebResourceResponse(uri.getPath().endsWith(".png") ? "image/png" : "font/woff2", null, getAssets().open(uri.getPath().substring(1))); } catch (IOException ignored) {
                        return new android.webkit.WebResourceResponse("font/woff2", null, new ByteArrayInputStream(new byte[0]));
                    }
                }
                return null;
            }
            // Each newly loaded document starts without the colours injected into the previous
            // one, so appearance is applied again once the page finishes.
            @Override public void onPageFinished(WebView view, String url) {
                applyAppearance();
                if (updates != null) updates.maybeShow();
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                // Every app: URL is consumed here, but an action runs only on a user gesture and
                // only when the current page is this server's token gallery, the stopped page, or
                // the onboarding page.
                if ("app".equals(uri.getScheme())) {
                    String current = view.getUrl();
                    // Only the app's own pages may trigger native actions.
                    boolean galleryOpen = server != null && current != null && current.startsWith("http://127.0.0.1:" + server.port + "/" + server.token + "/");
                    boolean setupOpen = showingSetup && current != null && current.startsWith("https://captures.local/onboarding");
                    if (request.hasGesture() && (galleryOpen || showingStopped || setupOpen)) {
                        if ("refresh".equals(uri.getHost())) requestLibrary();
                        else if ("choose".equals(uri.getHost())) choose();
                        else if ("stop".equals(uri.getHost())) stopSharing();
                        else if ("connect".equals(uri.getHost())) connectPhone();
                        else if ("devices".equals(uri.getHost())) pairedBrowsers();
                        else if ("cleanup-access".equals(uri.getHost())) cleanupAccess();
                        else if ("support".equals(uri.getHost())) openValnetor("https://maker.example/blog/meta-quest-discount-code");
                        else if ("website".equals(uri.getHost())) openValnetor("https://maker.example");
                        else if ("help".equals(uri.getHost())) openValnetor("https://maker.example/capturehop#setup");
                        else if ("add-to-library".equals(uri.getHost())) addToLibrary();
                        else if ("settings".equals(uri.getHost())) {
                            if (updates != null) updates.settings();
                            else openValnetor("https://maker.example/capturehop#updates");
                        }
                        else if ("setup-start".equals(uri.getHost())) {
                            // Marks the intro as seen so a restart resumes at stage 1, and starts
                            // a scan if needed so the connection step can show a capture count and
                            // share URL.
                            getSharedPreferences("setup", MODE_PRIVATE).edit().putBoolean("introduced", true).apply();
                            setupStage = 1;
                            showSetup();
                            if (server == null) requestLibrary();
                        }
                        else if ("setup-scan".equals(uri.getHost())) scanPhone();
                        else if ("setup-alt".equals(uri.getHost())) showConnectionQr();
                        else if ("setup-refresh".equals(uri.getHost())) requestLibrary();
                        else if ("setup-wifi".equals(uri.getHost())) {
                            try { startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
                            catch (ActivityNotFoundException ignored) {
                                Toast.makeText(MainActivity.this,
                                        "Open Wi-Fi from your Quest system settings, then check the connection again.",
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else if ("setup-finish".equals(uri.getHost())) { showingSetup = false; showGallery(); }
                        else if ("setup".equals(uri.getHost())) { setupStage = 0; showingSetup = true; showSetup(); }
                        else if ("appearance".equals(uri.getHost())) {
                            String choice = uri.getQueryParameter("choice");
                            // Any value other than the three known choices is ignored and nothing
                            // is stored.
                            if (Arrays.asList("light", "dark", "system").contains(choice)) {
                                getSharedPreferences("appearance", MODE_PRIVATE).edit().putString("choice", choice).apply();
                                applyAppearance();
                            }
                        }
                    }
                    // Returning true keeps the WebView from ever trying to load an app: URL, even
                    // when the action was refused.
                    return true;
                }
                return server == null || !"127.0.0.1".equals(uri.getHost()) || uri.getPort() != server.port;
            }
        });
        root.addView(gallery, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);
        applyAppearance();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        // Registered here and unregistered in onDestroy.
        registerReceiver(screenReceiver, filter);
        log("App opened.");

        // Until setup is complete, onboarding is shown; the "introduced" flag picks stage 1 and
        // starts a scan at once, while stage 0 waits for setup-start before scanning.
        SharedPreferences setup = getSharedPreferences("setup", MODE_PRIVATE);
        if (!setup.getBoolean("complete", false)) {
            showingSetup = true;
            setupStage = setup.getBoolean("introduced", false) ? 1 : 0;
            showSetup();
            if (setupStage == 1) requestLibrary();
        } else {
            requestLibrary();
        }
    }

    /**
     * Rendering uses the shared capture count and whether a LAN URL exists (0 and false when no
     * server); the onboarding base URL is what the gesture check in shouldOverrideUrlLoading and
     * the asset interception recognise.
     */
    private void showSetup() {
        state.setVisibility(View.GONE);
        String html = SetupPage.render(setupStage, server == null ? 0 : server.shared.size(), server != null && !server.shareUrl.isEmpty(), appearance(), systemDark(), false, getSharedPreferences("setup", MODE_PRIVATE).getBoolean("complete", false));
        gallery.loadDataWithBaseURL("https://captures.local/onboarding", html, "text/html", "UTF-8", "https://captures.local/onboarding");
    }

    /**
     * Does nothing without a server; otherwise loads the token path on the loopback port with the
     * "headset" query.
     */
    private void showGallery() {
        if (server != null) {
            state.setVisibility(View.GONE);
            gallery.loadUrl("http://127.0.0.1:" + server.port + "/" + server.token + "/?headset");
        }
    }

    /**
     * Moves only from stage 1 to stage 2, storing both flags, so the first connection during setup
     * finishes onboarding and later connections leave the pages alone.
     */
    private void completeSetup() {
        if (showingSetup && setupStage == 1) {
            getSharedPreferences("setup", MODE_PRIVATE).edit()
                    .putBoolean("introduced", true)
                    .putBoolean("complete", true)
                    .apply();
            setupStage = 2;
            showSetup();
        }
    }

    /**
     * Outside setup the gallery page's own showQr() script handles this; during setup a native
     * dialog is built from the server's PNG bytes.
     */
    private void showConnectionQr() {
        if (!showingSetup) {
            gallery.evaluateJavascript("showQr()", null);
            return;
        }
        // An empty qrPng means no Wi-Fi address was found when the server started, so there is
        // nothing to show.
        if (server == null || server.qrPng.length == 0) {
            Toast.makeText(this, "Connect to Wi-Fi, then check the connection again.", Toast.LENGTH_LONG).show();
            return;
        }
        LinearLayout body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(28, 20, 28, 20);
        ImageView image = new ImageView(this);
        image.setImageBitmap(BitmapFactory.decodeByteArray(server.qrPng, 0, server.qrPng.length));
        image.setAdjustViewBounds(true);
        body.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 360));
        TextView text = new TextView(this);
        text.setText("Scan through a headset lens with your phone, or open this address on another device:\n\n" + server.shareUrl);
        text.setTextSize(18);
        text.setTextIsSelectable(true);
        text.setPadding(0, 20, 0, 0);
        body.addView(text);
        new AlertDialog.Builder(this).setTitle("Other connection options")
                .setView(body).setPositiveButton("Done", null).show();
    }

    private String appearance() {
        // A stored value outside the three known choices falls back to "system".
        String choice = getSharedPreferences("appearance", MODE_PRIVATE).getString("choice", "system");
        return Arrays.asList("light", "dark", "system").contains(choice) ? choice : "system";
    }

    private boolean systemDark() {
        // Masks the night bits of uiMode so only the night-mode setting is compared.
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
    }

    private boolean darkAppearance() {
        String selected = appearance();
        return "dark".equals(selected) || ("system".equals(selected) && systemDark());
    }

    /**
     * Pushes the current choice to every surface: window bars, root and status text, the server
     * fields read by later served pages, and the already loaded page.
     */
    private void applyAppearance() {
        String option = appearance();
        boolean dark = darkAppearance();
        // Dark uses rgb(26,26,26), which is #1a1a1a, and light uses rgb(218,218,218), which is
        // #dadada, the same values the injected script falls back to.
        int background = dark ? Color.rgb(26,26,26) : Color.rgb(218,218,218);
        setTheme(dark ? R.style.CapturesDarkTheme : R.style.CapturesTheme);
        getWindow().setStatusBarColor(background);
        getWindow().setNavigationBarColor(background);
        int flags = getWindow().getDecorView().getSystemUiVisibility();
        // In dark mode the light-bar flags are cleared so the bar icons are drawn light; in light
        // mode they are set so the icons are drawn dark.
        if (dark) flags &= ~(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        else flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
        getWindow().getDecorView().setSystemUiVisibility(flags);
        if (root != null) root.setBackgroundColor(background);
        if (state != null) state.setTextColor(dark ? Color.rgb(218,218,218) : Color.rgb(32,35,39));
        boolean systemDark = systemDark();
        if (server != null) {
            server.nativeAppearance = option;
            server.nativeSystemDark = systemDark;
        }
        if (gallery != null) {
            gallery.setBackgroundColor(background);
            // Pages that define capturesNativeTheme receive the system-dark flag and the raw
            // choice; other pages only get their body background and text colour set directly.
            gallery.evaluateJavascript("if(window.capturesNativeTheme)window.capturesNativeTheme("
                    + systemDark + ",'" + option + "');else if(document.body){document.body.style.background='"
                    + (dark ? "#1a1a1a" : "#dadada") + "';document.body.style.color='" + (dark ? "#dadada" : "#202327") + "'}", null);
        }
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        applyAppearance();
        log("System appearance changed: " + (systemDark() ? "dark" : "light") + "; selected " + appearance() + ".");
    }

    private void requestLibrary() {
        // From API 33 both image and video permissions are required; earlier versions use storage
        // read access.
        boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED
                && checkSelfPermission(android.Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED
                : checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // From API 34 a partial grant limited to user-selected media also allows a scan.
        boolean visibleSelectionOnly = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && checkSelfPermission(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED;
        // Scanning starts only when access is already granted; otherwise the request's answer
        // arrives through onRequestPermissionsResult.
        if (granted || visibleSelectionOnly) { scan(); return; }
        String[] permissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED}
                : Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? new String[]{android.Manifest.permission.READ_MEDIA_IMAGES, android.Manifest.permission.READ_MEDIA_VIDEO}
                : new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE};
        state.setText("Allow media access to find Quest captures");
        requestPermissions(permissions, MEDIA);
    }

    @Override public void onRequestPermissionsResult(int code, String[] names, int[] results) {
        super.onRequestPermissionsResult(code, names, results);
        // The scan runs whatever the user answered.
        if (code == MEDIA) { log("Media permission response received; querying only Oculus capture folders."); scan(); }
        if (code == CAMERA && !destroyed) {
            boolean pendingScan = scanPermissionPending; scanPermissionPending = false;
            // A camera result is acted on only if scanPhone asked for it and no closePairingViews
            // call has cancelled that request since.
            if (!pendingScan) return;
            if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED) scanPhone();
            else new AlertDialog.Builder(this)
                    .setTitle("Camera permission needed")
                    .setMessage("Allow headset camera access to scan your other device. You can also use Show QR instead.")
                    .setPositiveButton("Show QR instead", (d, w) -> showConnectionQr())
                    .setNegativeButton("Close", null)
                    .show();
        }
    }

    private void connectPhone() {
        // The dialog's actions all need a LAN share URL, so without one only a toast is shown.
        if (server == null || server.shareUrl.isEmpty()) {
            Toast.makeText(this, "Connect to home Wi-Fi, then refresh CaptureHop.", Toast.LENGTH_LONG).show();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Connect a device")
                .setMessage("On your phone, Mac or PC, open:\n\nmaker.example/capturehop/connect?pair=1\n\nThis shows a fresh QR even if you are already paired. Keep both devices on the same home Wi-Fi. Select Scan device screen, then look at the QR code. Only pairing uses internet; your captures stay on Wi-Fi.")
                .setPositiveButton("Scan device screen", (dialog, which) -> scanPhone())
                .setNegativeButton("Show QR instead", (dialog, which) -> showConnectionQr())
                .setNeutralButton("Paired browsers", (dialog, which) -> pairedBrowsers())
                .show();
    }

    private void pairedBrowsers() {
        // An empty list shows instructions instead of a chooser.
        List<RememberedBrowsers.Browser> paired = remembered.list();
        if (paired.isEmpty()) {
            new AlertDialog.Builder(this).setTitle("Paired browsers")
                    .setMessage("No remembered browsers yet. Leave Remember this browser selected on maker.example/capturehop/connect, then scan its QR code once. Next time, open that page in the same browser while CaptureHop is running.")
                    .setPositiveButton("Done", null).show();
            return;
        }
        String[] names = new String[paired.size()];
        for (int i = 0; i < names.length; i++) names[i] = paired.get(i).name;
        new AlertDialog.Builder(this).setTitle("Paired browsers")
                .setItems(names, (dialog, choice) -> {
                    RememberedBrowsers.Browser browser = paired.get(choice);
                    new AlertDialog.Builder(this).setTitle("Forget " + browser.name + "?")
                            .setMessage("It will need a new QR scan to reconnect. Current gallery links will be replaced.")
                            .setNegativeButton("Cancel", null)
                            .setPositiveButton("Forget", (d, w) -> {
                                remembered.remove(browser.id);
                                // Revocation runs on deviceWorker and its errors are ignored; the
                                // local entry is already gone either way.
                                deviceWorker.execute(() -> { try { PairingClient.device("revoke", browser, null); } catch (Exception ignored) {} });
                                // Rescanning leads to openGallery, which stops the server and
                                // issues a new token, so links the forgotten browser held stop
                                // working.
                                scan();
                            })
                            .show();
                })
                .setNegativeButton("Done", null).show();
    }

    /**
     * Runs on deviceWorker; the server is read once, and the loop stops early if the activity is
     * destroyed or the server replaced, so an outdated URL is not published any further.
     */
    private void publishRemembered() {
        LocalTransferServer active = server;
        if (destroyed || active == null || active.shareUrl.isEmpty()) return;
        for (RememberedBrowsers.Browser browser : remembered.list()) {
            if (destroyed || server != active) return;
            try { PairingClient.device("publish", browser, active.shareUrl); }
            catch (PairingClient.Failure stale) {
                // The pairing was revoked or has expired on the relay.
                if (stale.status == 403 || stale.status == 410) remembered.remove(browser.id);
            }
            catch (Exception ignored) {}
        }
    }

    private void announceGallery() {
        // The heartbeat is created only once and runs 20 seconds after the previous run ends; it
        // continues across servers, and publishRemembered returns early whenever there is no LAN
        // URL.
        if (deviceHeartbeat == null) deviceHeartbeat = deviceWorker.scheduleWithFixedDelay(this::publishRemembered, 20, 20, TimeUnit.SECONDS);
        // Publishes once straight away instead of waiting for the first heartbeat.
        deviceWorker.execute(this::publishRemembered);
    }

    private void scanPhone() {
        if (destroyed || server == null || server.shareUrl.isEmpty()) return;
        // The headset camera permission is used if the system defines it; otherwise the standard
        // camera permission is requested.
        String cameraPermission = "horizonos.permission.HEADSET_CAMERA";
        try { getPackageManager().getPermissionInfo(cameraPermission, 0); }
        catch (PackageManager.NameNotFoundException ignored) { cameraPermission = android.Manifest.permission.CAMERA; }
        if (checkSelfPermission(cameraPermission) != PackageManager.PERMISSION_GRANTED) {
            scanPermissionPending = true;
            requestPermissions(new String[]{cameraPermission}, CAMERA);
            return;
        }
        // closePairingViews bumps pairingAttempt before the value is captured, so only this
        // scanner's callback matches the current attempt.
        closePairingViews();
        int attempt = pairingAttempt;
        cameraScanner = new CameraQrScanner(this, code -> pairPhone(code, attempt));
        cameraScanner.show();
    }

    /**
     * The scanner thread runs the network pairing call; the dialog is not cancelable, so it stays
     * until the result is posted back or closePairingViews dismisses it.
     */
    private void pairPhone(PairingCode code, int attempt) {
        if (destroyed || attempt != pairingAttempt) return;
        cameraScanner = null;
        LocalTransferServer active = server;
        if (active == null || active.shareUrl.isEmpty()) return;
        pairingDialog = new AlertDialog.Builder(this)
                .setTitle("Connecting your browser…")
                .setMessage("Your browser will open the local gallery. Keep CaptureHop open while downloading.")
                .setCancelable(false).show();
        scanner.execute(() -> {
            String message;
            try {
                remembered.save(PairingClient.connect(code, active.shareUrl));
                message = null;
            } catch (Exception error) {
                // IOException messages are shown to the user as they are; any other failure gets a
                // generic message.
                message = error instanceof IOException ? error.getMessage()
                        : "Could not connect. Check internet on both devices and create a new code.";
            }
            String result = message;
            main.post(() -> {
                if (destroyed || attempt != pairingAttempt) return;
                if (pairingDialog != null) { pairingDialog.dismiss(); pairingDialog = null; }
                // A result that arrives after the server was replaced paired against the old share
                // URL, so it is reported instead of announced.
                if (server != active) {
                    Toast.makeText(this, "The gallery changed. Pair again using a new QR code.",
                            Toast.LENGTH_LONG).show();
                    return;
                }
                log(result == null ? "Reverse phone pairing completed." : "Reverse phone pairing failed.");
                if (result == null) {
                    // Publishes the current URL to the new browser at once, then treats the
                    // pairing as a connection.
                    deviceWorker.execute(this::publishRemembered);
                    browserConnected(active, true);
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle("Could not connect")
                            .setMessage(result)
                            .setPositiveButton("Try again", (d, w) -> {
                                if (showingSetup) scanPhone();
                                else connectPhone();
                            })
                            .setNegativeButton("Show QR instead", (d, w) -> showConnectionQr())
                            .show();
                }
            });
        });
    }

    /**
     * Called with fromQr false when the server reports a receiver and true after a QR pairing;
     * calls for a replaced server are ignored.
     */
    private void browserConnected(LocalTransferServer source, boolean fromQr) {
        if (destroyed || server != source) return;
        // Checked before closePairingViews runs, so pairing UI that is still open forces the
        // announcement even if one was already made.
        boolean closeScanner = scanPermissionPending
                || (cameraScanner != null && cameraScanner.isShowing())
                || pairingDialog != null;
        completeSetup();
        // A repeated server-side connection with no pairing UI open stops here, after
        // completeSetup has run.
        if (receiverAnnounced && !closeScanner && !fromQr) return;
        receiverAnnounced = true;
        if (fromQr) source.noteReceiver();
        gallery.evaluateJavascript("if(window.capturesConnection)window.capturesConnection(true)", null);
        closePairingViews();
        // At most one connected dialog is shown at a time; its dismiss listener clears the field.
        if (connectedDialog != null && connectedDialog.isShowing()) return;

        SharedPreferences cleanup = getSharedPreferences("cleanup_setup", MODE_PRIVATE);
        // Folder access is offered once ever, tracked in the cleanup_setup preferences, and only
        // when access is not already granted.
        boolean offerFolderAccess = !folderAccess.available() && !cleanup.getBoolean("offered", false);
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("Browser connected");
        if (offerFolderAccess) {
            builder.setMessage("Your other device is ready to download captures.\n\nAllow Oculus folder access once to also delete reviewed originals from that device, without approving every deletion in your headset. Choose Oculus on internal storage, then Use this folder.\n\nThis is optional. Downloads work without it.")
                    .setPositiveButton("Choose Oculus folder", (dialog, which) -> chooseCleanupFolder())
                    .setNegativeButton("Not now", null);
        } else {
            builder.setMessage("Your other device is connected and the gallery is ready. You can download your captures there. Keep CaptureHop open until downloads finish.")
                    .setPositiveButton("Done", null);
        }
        connectedDialog = builder.create();
        connectedDialog.setOnDismissListener(dialog -> connectedDialog = null);
        connectedDialog.show();
        // Runs after show because AlertDialog buttons exist only once the dialog is shown.
        sizeDialogActions(connectedDialog);
        if (offerFolderAccess) cleanup.edit().putBoolean("offered", true).apply();
        log("Receiver connected; QR scanner and pairing progress dismissed.");
    }

    private void closePairingViews() {
        // Bumping the counter invalidates any scanner callback or pairing result that is still
        // pending.
        pairingAttempt++;
        scanPermissionPending = false;
        if (cameraScanner != null) { cameraScanner.close(); cameraScanner = null; }
        if (pairingDialog != null) { pairingDialog.dismiss(); pairingDialog = null; }
    }

    private void scan() {
        // A rescan would replace the server that the pending deletion is tied to, so scanning is
        // refused until the deletion finishes.
        if (pendingDeletion != null) {
            Toast.makeText(this, "Finish the deletion request first.", Toast.LENGTH_LONG).show();
            return;
        }
        final int run = ++generation;
        state.setText("Finding screenshots and recordings…");
        scanner.execute(() -> {
            // Called on the scanner thread before any item() call of this run.
            gameTitles.beginScan();
            ArrayList<LocalTransferServer.Item> items = new ArrayList<>();
            HashSet<String> names = new HashSet<>();
            Uri[] collections = {
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI};
            String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE};
            for (Uri collection : collections) {
                // Selects rows whose relative path contains either capture folder, newest first;
                // the columns are read by index in projection order (0 id, 1 name, 2 size).
                try (Cursor c = getContentResolver().query(collection, projection,
                        MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ? OR " + MediaStore.MediaColumns.RELATIVE_PATH + " LIKE ?",
                        new String[]{"%Oculus/Screenshots/%", "%Oculus/VideoShots/%"},
                        MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
                    int before = items.size();
                    while (c != null && c.moveToNext()) {
                        Uri uri = ContentUris.withAppendedId(collection, c.getLong(0));
                        String name = c.getString(1);
                        // A null size is stored as -1.
                        long size = c.isNull(2) ? -1 : c.getLong(2);
                        if (name == null) continue;
                        items.add(item(uri, name, size));
                        names.add(name);
                    }
                    log(collection + ": " + (items.size() - before) + " indexed Quest captures.");
                } catch (Exception error) {
                    log("MediaStore capture query: " + error.getClass().getSimpleName() + " / " + error.getMessage());
                }
            }
            // Fall back to the folders themselves for captures MediaStore has not indexed.
            for (String relative : new String[]{"Oculus/Screenshots", "Oculus/VideoShots"}) {
                File folder = new File(Environment.getExternalStorageDirectory(), relative);
                File[] files = folder.listFiles();
                if (files == null) { log(relative + ": direct directory access unavailable."); continue; }
                for (File file : files) {
                    String name = file.getName().toLowerCase(Locale.ROOT);
                    if (file.isFile() && !names.contains(file.getName())
                            && name.matches(".*\\.(jpg|jpeg|png|webp|mp4|mkv|webm)$")) {
                        // The file is added only if it can be opened for reading.
                        try (InputStream ignored = new FileInputStream(file)) {
                            items.add(item(Uri.fromFile(file), file.getName(), file.length()));
                            names.add(file.getName());
                        } catch (IOException ignored) {}
                    }
                }
            }
            // Replaces the query's date order with descending name order, so "b.jpg" comes before
            // "a.jpg".
            items.sort((a, b) -> b.name.compareTo(a.name));
            main.post(() -> {
                // Dropped if a newer scan, picker result or stop has bumped generation since this
                // run started.
                if (!destroyed && run == generation) openGallery(items);
            });
        });
    }

    /**
     * Builds an Item whose data and thumbnail are produced only when requested; a deletion
     * identity is recorded only on API 30+ and only when a MediaStore row matches the listed name
     * and size.
     */
    private LocalTransferServer.Item item(Uri uri, String name, long size) {
        CaptureName parsed = new CaptureName(name);
        String title = gameTitles.resolve(parsed.packageName);
        Uri mediaUri = uri;
        String expectedUri = null;
        long expectedGeneration = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Remember the MediaStore identity so a later deletion can confirm the file is unchanged.
            try {
                // Document Uris from the picker are mapped to their MediaStore Uri before the
                // checks below.
                if (DocumentsContract.isDocumentUri(this, uri)) mediaUri = MediaStore.getMediaUri(this, uri);
                if (mediaUri != null && "content".equals(mediaUri.getScheme())
                        && "media".equals(mediaUri.getAuthority())) {
                    // parseId throws for a Uri without a numeric id, and the outer catch then
                    // leaves the item with no deletion identity.
                    ContentUris.parseId(mediaUri);
                    try (Cursor verified = getContentResolver().query(mediaUri, new String[]{
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.GENERATION_MODIFIED}, null, null, null)) {
                        // expectedUri and expectedGeneration stay null and -1 unless the name and
                        // non-null size both match and a generation value exists.
                        if (verified != null && verified.moveToFirst() && name.equals(verified.getString(0))
                                && !verified.isNull(1) && verified.getLong(1) == size && !verified.isNull(2)) {
                            expectedUri = mediaUri.toString();
                            expectedGeneration = verified.getLong(2);
                        }
                    }
                }
            } catch (Exception ignored) {}
        }
        return new LocalTransferServer.Item(name, size,
                () -> "file".equals(uri.getScheme()) ? new FileInputStream(new File(uri.getPath()))
                        : getContentResolver().openInputStream(uri),
                () -> thumbnail(uri, name), title, expectedUri, expectedGeneration);
    }

    /**
     * Cache hits return a new stream over the stored bytes; misses build a 1280x720-bounded bitmap
     * and store it as JPEG at quality 80.
     */
    private InputStream thumbnail(Uri source, String name) throws IOException {
        String key = source.toString();
        byte[] cached = thumbs.get(key);
        if (cached != null) return new ByteArrayInputStream(cached);
        try {
            Bitmap bitmap;
            if ("file".equals(source.getScheme())) {
                File file = new File(source.getPath());
                // Files from the folder fallback choose video or image extraction based on the
                // name; content Uris use the resolver's loadThumbnail.
                bitmap = CaptureName.video(name) ? ThumbnailUtils.createVideoThumbnail(file, new android.util.Size(1280, 720), null)
                        : ThumbnailUtils.createImageThumbnail(file, new android.util.Size(1280, 720), null);
            } else bitmap = getContentResolver().loadThumbnail(source, new android.util.Size(1280, 720), null);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, output);
            bitmap.recycle();
            byte[] data = output.toByteArray();
            thumbs.put(key, data);
            return new ByteArrayInputStream(data);
        } catch (Exception error) {
            // Any failure is reported as an IOException, and nothing is cached.
            throw new IOException("Thumbnail unavailable", error);
        }
    }

    private void openGallery(ArrayList<LocalTransferServer.Item> items) {
        // The previous server, its pairing UI and its discovery registration are always torn down
        // before a new session starts.
        stopServer();
        showingStopped = false;
        String lan = localIp();
        try {
            byte[] token = new byte[16];
            // 16 random bytes become 32 hex characters; "& 255" turns a signed byte such as -3
            // into 253, which formats as "fd".
            new SecureRandom().nextBytes(token);
            StringBuilder builder = new StringBuilder();
            for (byte value : token) builder.append(String.format(Locale.US, "%02x", value & 255));
            server = new LocalTransferServer(builder.toString(), items, this::log, this::diagnostics);
            // Without a Wi-Fi IPv4 address the share URL is empty, which the rest of the activity
            // treats as no LAN sharing.
            server.shareUrl = lan == null ? "" : "http://" + lan + ":" + server.port + "/" + builder + "/";
            server.nativeShell = true;
            try { server.appVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionName + " beta"; } catch (PackageManager.NameNotFoundException ignored) {}
            server.folderCleanupEnabled = folderAccess.available();
            server.nativeAppearance = appearance();
            server.nativeSystemDark = systemDark();
            // The callbacks capture this server by identity, so requestDeletion and
            // browserConnected can ignore calls from a server that has since been replaced.
            LocalTransferServer current = server;
            server.deleteHandler = (deleted, complete) -> main.post(() ->
                    requestDeletion(current, deleted, complete));
            server.receiverConnected = () -> main.post(() ->
                    browserConnected(current, false));
            // Reads a whole asset into memory in 8 KiB chunks for the server to serve.
            server.resources = name -> {
                try (InputStream input = getAssets().open(name)) {
                    ByteArrayOutputStream output = new ByteArrayOutputStream();
                    byte[] chunk = new byte[8192];
                    int count;
                    while ((count = input.read(chunk)) != -1) output.write(chunk, 0, count);
                    return output.toByteArray();
                }
            };
            // The QR image and local discovery are created only when a LAN address exists.
            server.qrEncoder = this::qr;
            if (lan != null) server.qrPng = qr(server.shareUrl);
            server.start();
            if (lan != null) advertise(server.port);
            if (showingSetup) showSetup(); else showGallery();
            state.setVisibility(View.GONE);
            announceGallery();
            log("Gallery opened with " + items.size() + " captures. Local sharing "
                    + (lan == null ? "waiting for Wi-Fi" : "ready") + ".");
        } catch (Exception error) {
            stopServer();
            state.setVisibility(View.VISIBLE);
            state.setText("Could not start sharing. Reopen CaptureHop to retry.");
            log("Server error: " + error.getMessage());
        }
    }

    /**
     * Renders the ZXing bit matrix pixel by pixel into a 480x480 bitmap and returns it as lossless
     * PNG bytes.
     */
    private byte[] qr(String url) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(url, BarcodeFormat.QR_CODE, 480, 480);
        Bitmap bitmap = Bitmap.createBitmap(480, 480, Bitmap.Config.ARGB_8888);
        for (int y = 0; y < 480; y++) {
            for (int x = 0; x < 480; x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
        bitmap.recycle();
        return output.toByteArray();
    }

    private void choose() {
        // Opens the system document picker limited to images and videos, with multiple selection
        // allowed.
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
        try { startActivityForResult(intent, PICK); }
        catch (ActivityNotFoundException error) { state.setText("System picker unavailable. Tap Refresh after granting media access."); }
    }

    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // A successful tree pick is stored by folderAccess, which may refuse it with an
        // IOException whose message is shown; any other outcome leaves deletion on the system
        // prompt.
        if (code == CLEANUP_FOLDER) {
            if (result == RESULT_OK && data != null && data.getData() != null) {
                try {
                    folderAccess.remember(data.getData(), data.getFlags());
                    if (server != null) server.folderCleanupEnabled = true;
                    new AlertDialog.Builder(this)
                            .setTitle("Browser cleanup enabled")
                            .setMessage("After the two confirmations on your other device, captures in Oculus/Screenshots and Oculus/VideoShots can be deleted without another headset prompt. You can revoke folder access from More → Browser cleanup.")
                            .setPositiveButton("Done", null)
                            .show();
                } catch (IOException error) {
                    new AlertDialog.Builder(this)
                            .setTitle("Folder access not enabled")
                            .setMessage(error.getMessage())
                            .setPositiveButton("Done", null)
                            .show();
                }
            } else Toast.makeText(this, "Folder setup cancelled. System deletion approval remains available.", Toast.LENGTH_LONG).show();
            return;
        }
        if (code == DELETE_MEDIA) {
            // The system delete prompt's answer arrives here, and only RESULT_OK counts as
            // approval.
            finishDeletion(result == RESULT_OK);
            return;
        }
        if (code != PICK || result != RESULT_OK || data == null) return;
        // A picked selection replaces the library like a scan does, and results are dropped if
        // something newer bumps generation.
        final int pickerRun = ++generation;
        ArrayList<Uri> uris = new ArrayList<>();
        // Multiple selections come back as ClipData and a single one as getData.
        if (data.getClipData() != null) {
            for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
        } else if (data.getData() != null) uris.add(data.getData());
        scanner.execute(() -> {
            gameTitles.beginScan();
            ArrayList<LocalTransferServer.Item> selected = new ArrayList<>();
            for (Uri uri : uris) {
                try (Cursor cursor = getContentResolver().query(uri, null, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                        // A missing name column becomes "capture" and a missing or null size
                        // becomes -1; a Uri whose query fails is logged and skipped.
                        selected.add(item(uri, nameIndex < 0 ? "capture" : cursor.getString(nameIndex), sizeIndex < 0 || cursor.isNull(sizeIndex) ? -1 : cursor.getLong(sizeIndex)));
                    }
                } catch (Exception error) { log("Selected file: " + error.getMessage()); }
            }
            main.post(() -> { if (!destroyed && pickerRun == generation) openGallery(selected); });
        });
    }

    private void cleanupAccess() {
        // Folder access changes are refused while a deletion is using it.
        if (pendingDeletion != null) {
            Toast.makeText(this, "Finish the deletion request first.", Toast.LENGTH_LONG).show();
            return;
        }
        boolean enabled = folderAccess.available();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle("Browser cleanup")
                .setMessage(enabled
                        ? "Oculus folder access is enabled. Your paired browser can remove reviewed captures after its two confirmations, without another headset prompt. Access is limited to the Oculus folder; this app only removes reviewed files from Screenshots and VideoShots."
                        : "Allow access to your Oculus folder once to remove captures from your paired browser without returning to the headset for each deletion. You’ll still review and confirm every deletion in the browser. In the next screen, choose the Oculus folder on internal storage and select Use this folder. Other folders are not accepted.")
                .setNegativeButton("Done", null);
        if (enabled) {
            builder.setPositiveButton("Revoke folder access", (dialog, which) -> {
                folderAccess.forget();
                if (server != null) server.folderCleanupEnabled = false;
                Toast.makeText(this, "Folder access revoked. Deletion requires Quest system approval again.",
                        Toast.LENGTH_LONG).show();
            });
        } else {
            builder.setPositiveButton("Choose Oculus folder", (dialog, which) -> chooseCleanupFolder());
        }
        sizeDialogActions(builder.show());
    }

    private void chooseCleanupFolder() {
        // Does nothing once the activity is closing or while a deletion is pending.
        if (destroyed || isFinishing() || pendingDeletion != null) return;
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // Asks for persistable read and write access to the whole chosen tree, starting the picker
        // at the capture parent folder on primary storage.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
        Uri start = DocumentsContract.buildDocumentUri(
                "com.android.externalstorage.documents", "primary:Oculus");
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, start);
        try { startActivityForResult(intent, CLEANUP_FOLDER); }
        catch (ActivityNotFoundException error) {
            sizeDialogActions(new AlertDialog.Builder(this)
                    .setTitle("Folder setup unavailable")
                    .setMessage("This Horizon OS version does not expose the required folder picker. Deletion will continue to use the Quest system approval prompt.")
                    .setPositiveButton("Done", null)
                    .show());
        }
    }

    private void addToLibrary() {
        sizeDialogActions(new AlertDialog.Builder(this)
                .setTitle("Add CaptureHop to your app library")
                .setMessage("Save a shortcut beside your games. SideQuest isn’t needed.\n\n1. Open the launch page in Meta Quest Browser.\n2. Open its three-dot menu at the top right.\n3. Choose Add shortcut to library, then Add.\n\nLater, select the CaptureHop tile and tap Open CaptureHop. Opening the launch page needs internet; your captures still download over home Wi-Fi. Finish active downloads before switching to the browser.")
                .setPositiveButton("Open launch page", (dialog, which) -> {
                    // Targets the headset browser package first; if it is missing, openValnetor
                    // opens the same page in any handler.
                    Intent browser = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://maker.example/capturehop/open"))
                            .setPackage("com.oculus.browser");
                    try { startActivity(browser); }
                    catch (ActivityNotFoundException error) { openValnetor("https://maker.example/capturehop/open"); }
                })
                .setNegativeButton("Not now", null)
                .show());
    }

    /**
     * Opens the URL in whatever app handles it, with a toast when no handler exists.
     */
    private void openValnetor(String url) {
        try { startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
        catch (ActivityNotFoundException error) {
            Toast.makeText(this, "Open maker.example in Quest Browser.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Enlarges the dialog buttons for headset use: the positive button gets at least 60 dp of
     * height and the others 48 dp, all at least 80 dp wide; at density 2.0 that is 120 px, 96 px
     * and 160 px.
     */
    private void sizeDialogActions(AlertDialog dialog) {
        float density = getResources().getDisplayMetrics().density;
        for (int which : new int[]{DialogInterface.BUTTON_POSITIVE,
                DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button == null) continue;
            int height = which == DialogInterface.BUTTON_POSITIVE ? 60 : 48;
            button.setMinHeight(Math.round(height * density));
            button.setMinWidth(Math.round(80 * density));
            button.setTextSize(18);
            button.setAllCaps(false);
        }
    }

    /**
     * Immediate errors cover a closed activity, a replaced server, API below 30 (no
     * createDeleteRequest there), and a deletion already in progress; otherwise the request
     * becomes pendingDeletion and is checked on the scanner thread.
     */
    private void requestDeletion(LocalTransferServer source, List<LocalTransferServer.Item> deletions,
                                 Consumer<LocalTransferServer.DeleteResult> complete) {
        if (destroyed || isFinishing() || server != source || Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                || pendingDeletion != null) {
            complete.accept(new LocalTransferServer.DeleteResult("error",
                    "Deletion is unavailable. Reopen CaptureHop on your Quest and try again.",
                    Collections.emptyList()));
            return;
        }
        pendingDeletion = deletions;
        deletionComplete = complete;
        scanner.execute(() -> {
            // With folder access, folderAccess removes the files itself; the predicate lets it
            // stop once the activity is destroyed, the server replaced or the request superseded.
            if (folderAccess.available()) {
                LocalTransferServer.DeleteResult result = folderAccess.remove(
                        deletions, () -> !destroyed && server == source && pendingDeletion == deletions);
                main.post(() -> {
                    if (pendingDeletion != deletions) return;
                    completeDeletion(result.state, result.message, result.removed);
                    if (!showingSetup && !showingStopped && server != null) showGallery();
                });
                return;
            }
            // Without folder access, the system prompt is used only after every item still matches
            // the name, size and generation recorded when it was listed; any mismatch or error
            // leaves failure set and asks for nothing.
            List<Uri> mediaUris = new ArrayList<>();
            String failure = "A selected capture changed or is no longer accessible. Refresh the gallery before trying again.";
            try {
                // Every capture must still match the name, size and generation seen when it was listed.
                for (LocalTransferServer.Item item : deletions) {
                    Uri uri = Uri.parse(item.deletionKey);
                    // Only MediaStore media Uris can go into a delete request.
                    if (!"media".equals(uri.getAuthority())) throw new IOException();
                    try (Cursor c = getContentResolver().query(uri, new String[]{
                            MediaStore.MediaColumns.DISPLAY_NAME,
                            MediaStore.MediaColumns.SIZE,
                            MediaStore.MediaColumns.GENERATION_MODIFIED}, null, null, null)) {
                        if (c == null || !c.moveToFirst() || !item.name.equals(c.getString(0))
                                || c.isNull(1) || c.getLong(1) != item.size
                                || c.isNull(2) || c.getLong(2) != item.mediaGeneration) throw new IOException();
                    }
                    mediaUris.add(uri);
                }
                failure = null;
            } catch (Exception ignored) {}
            String message = failure;
            main.post(() -> {
                if (pendingDeletion != deletions) return;
                // A failed check, or a session that ended during the check, is reported without
                // showing the prompt.
                if (message != null || destroyed || server != source) {
                    completeDeletion("error", message == null
                            ? "The sharing session ended. No deletion was requested." : message,
                            Collections.emptyList());
                    return;
                }
                try {
                    // The user's answer returns through onActivityResult as DELETE_MEDIA and then
                    // finishDeletion.
                    startIntentSenderForResult(MediaStore.createDeleteRequest(getContentResolver(), mediaUris)
                            .getIntentSender(), DELETE_MEDIA, null, 0, 0, 0);
                } catch (Exception error) {
                    log("System deletion prompt unavailable: " + error.getClass().getSimpleName());
                    completeDeletion("error",
                            "Quest could not open the system deletion prompt. Use Quest Files to remove these captures.",
                            Collections.emptyList());
                }
            });
        });
    }

    /**
     * A declined prompt reports "cancelled"; an approved one is checked by querying each item
     * again, since approval alone does not show what was removed.
     */
    private void finishDeletion(boolean approved) {
        if (pendingDeletion == null) return;
        if (!approved) {
            completeDeletion("cancelled", "Deletion cancelled. Your captures were kept.", Collections.emptyList());
            return;
        }
        List<LocalTransferServer.Item> deleted = pendingDeletion;
        scanner.execute(() -> {
            List<LocalTransferServer.Item> removed = new ArrayList<>();
            for (LocalTransferServer.Item item : deleted) {
                try (Cursor c = getContentResolver().query(
                        Uri.parse(item.deletionKey), new String[]{MediaStore.MediaColumns._ID}, null, null, null)) {
                    // An empty non-null cursor means the row is gone; a row still present or a
                    // failed query counts as not removed.
                    if (c != null && !c.moveToFirst()) {
                        removed.add(item);
                        thumbs.remove(item.deletionKey);
                    }
                } catch (Exception ignored) {}
            }
            // Only a full match reports "done"; a partial result reports "error" but still passes
            // the items that were removed.
            boolean complete = removed.size() == deleted.size();
            main.post(() -> {
                if (pendingDeletion != deleted) return;
                completeDeletion(complete ? "done" : "error", complete
                                ? "Removed from your Quest. Your downloaded copies are unchanged."
                                : "Some removals could not be verified. Refresh the Quest gallery before trying again.",
                        removed);
                if (!showingSetup && !showingStopped && server != null) showGallery();
            });
        });
    }

    private void completeDeletion(String stateName, String message,
                                  List<LocalTransferServer.Item> removed) {
        // State is cleared before the callback runs, so a new deletion can start from inside it;
        // with no callback waiting, this only resets the fields, which is why onDestroy can call
        // it unconditionally.
        Consumer<LocalTransferServer.DeleteResult> callback = deletionComplete;
        pendingDeletion = null;
        deletionComplete = null;
        if (callback != null) {
            callback.accept(new LocalTransferServer.DeleteResult(stateName, message, removed));
        }
    }

    /**
     * Returns the first IPv4 address of an up, non-loopback interface named wlan* or wifi*, or
     * null when there is none or enumeration fails.
     */
    private String localIp() {
        try {
            for (Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces(); interfaces.hasMoreElements();) {
                NetworkInterface network = interfaces.nextElement();
                if (network.isUp() && !network.isLoopback() && (network.getName().startsWith("wlan") || network.getName().startsWith("wifi"))) {
                    for (Enumeration<InetAddress> addresses = network.getInetAddresses(); addresses.hasMoreElements();) {
                        InetAddress address = addresses.nextElement();
                        if (address instanceof Inet4Address && !address.isLoopbackAddress()) return address.getHostAddress();
                    }
                }
            }
        } catch (Exception error) { log("Network: " + error.getMessage()); }
        return null;
    }

    /**
     * Advertises the server port as a DNS-SD _http._tcp service; the listener is kept so
     * stopServer can unregister it, and is set to null if registration throws.
     */
    private void advertise(int port) {
        nsd = (NsdManager) getSystemService(NSD_SERVICE);
        NsdServiceInfo info = new NsdServiceInfo();
        info.setServiceName("CaptureHop by Sample Maker");
        info.setServiceType("_http._tcp.");
        info.setPort(port);
        registration = new NsdManager.RegistrationListener() {
            @Override public void onServiceRegistered(NsdServiceInfo s) { log("Local discovery advertised."); }
            @Override public void onRegistrationFailed(NsdServiceInfo s, int errorCode) { log("Discovery failed: " + errorCode); }
            @Override public void onServiceUnregistered(NsdServiceInfo s) {}
            @Override public void onUnregistrationFailed(NsdServiceInfo s, int errorCode) {}
        };
        try { nsd.registerService(info, NsdManager.PROTOCOL_DNS_SD, registration); }
        catch (Exception error) { registration = null; log("Discovery unavailable: " + error.getMessage()); }
    }

    private void stopSharing() {
        // Bumping generation drops any scan still in flight, so it cannot reopen a gallery after
        // sharing stopped.
        generation++;
        stopServer();
        showingStopped = true;
        state.setVisibility(View.GONE);
        gallery.loadData("<meta name=viewport content='width=device-width,initial-scale=1'><body style='background:#dadada;color:#202327;font:20px system-ui;padding:32px'><h1>Sharing stopped</h1><p>Your captures are no longer available to other devices.</p><a href='app://refresh' style='display:inline-block;background:#0050d4;color:#dadada;border-radius:32px;padding:18px 28px;text-decoration:none'>Reopen captures</a>", "text/html", "UTF-8");
    }

    /**
     * Closes pairing UI, clears the connection announcement and connected dialog, unregisters
     * discovery, then closes the server.
     */
    private void stopServer() {
        closePairingViews();
        receiverAnnounced = false;
        if (connectedDialog != null) { connectedDialog.dismiss(); connectedDialog = null; }
        if (registration != null) {
            try { nsd.unregisterService(registration); } catch (Exception ignored) {}
            registration = null;
        }
        if (server != null) {
            server.close();
            server = null;
            log("Sharing stopped.");
            // Remembered browsers are told the gallery is offline, but only while deviceWorker
            // still accepts work.
            if (!deviceWorker.isShutdown()) deviceWorker.execute(() -> {
                for (RememberedBrowsers.Browser browser : remembered.list()) {
                    try { PairingClient.device("offline", browser, null); } catch (Exception ignored) {}
                }
            });
        }
    }

    /**
     * Synchronized because the main thread, the scanner thread and the server's log callback all
     * call it; each entry goes both to logcat and, timestamped, to the private diagnostics.log
     * file.
     */
    private synchronized void log(String message) {
        String entry = new SimpleDateFormat("HH:mm:ss", Locale.US).format(new Date()) + "  " + message;
        Log.i("QuestDrop", entry);
        try (FileOutputStream output = openFileOutput("diagnostics.log", MODE_APPEND)) {
            output.write((entry + "\n").getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {}
    }

    /**
     * Shares the log lock so a read does not overlap an append; a missing file yields a fixed
     * placeholder text.
     */
    private synchronized byte[] diagnostics() {
        try (FileInputStream input = openFileInput("diagnostics.log")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count);
            return output.toByteArray();
        } catch (IOException ignored) {
            return "No diagnostics yet".getBytes(StandardCharsets.UTF_8);
        }
    }

    @Override protected void onResume() {
        super.onResume();
        applyAppearance();
        if (updates != null) updates.resume();
        if (server != null && folderAccess != null) {
            // Folder access state is read again on each resume and copied to the server.
            server.folderCleanupEnabled = folderAccess.available();
        }
        log("Activity resumed; system appearance " + (systemDark() ? "dark" : "light")
                + ", selected " + appearance() + ".");
    }
    @Override protected void onPause() {
        if (updates != null) updates.pause();
        // The camera scanner is closed whenever the activity pauses.
        if (cameraScanner != null) { cameraScanner.close(); cameraScanner = null; }
        log("Activity paused; this is not proof of headset removal.");
        super.onPause();
    }
    @Override protected void onStop() { log("Activity stopped; OS may suspend the server."); super.onStop(); }
    @Override protected void onDestroy() {
        // Set first so background tasks and posted callbacks see the activity is closing.
        destroyed = true;
        if (updates != null) updates.close();
        // Answers any waiting deletion callback before the server is closed.
        completeDeletion("error", "The Quest app closed. Reopen it and refresh to check the captures.", Collections.emptyList());
        if (deviceHeartbeat != null) deviceHeartbeat.cancel(false);
        if (cameraScanner != null) cameraScanner.close();
        if (pairingDialog != null) pairingDialog.dismiss();
        generation++;
        // stopServer runs before deviceWorker.shutdown, so the offline notice it queues still
        // runs; shutdown lets queued tasks finish, while shutdownNow on scanner interrupts running
        // work.
        stopServer();
        deviceWorker.shutdown();
        scanner.shutdownNow();
        gallery.destroy();
        unregisterReceiver(screenReceiver);
        super.onDestroy();
    }
}
