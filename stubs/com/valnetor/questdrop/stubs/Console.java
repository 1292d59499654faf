package com.valnetor.questdrop.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.valnetor.questdrop.MainActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * A stand-in for the headset (Android with its screen, touch and system apps) on this machine:
 * Robolectric is the host, and this console does the rest. It starts MainActivity as the launcher
 * does, with the app's external storage at the folder that stubs/start names, prints what the
 * headset would show (pages, dialogs, toasts, started activities, the gallery's address) and reads
 * typed taps, presses and answers. It registers the media store, documents, camera, pairing relay
 * and release feed stand-ins. It is a JUnit class only so that Robolectric's runner sets up the
 * sandbox from the test class path's robolectric.properties; it tests nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {CameraStandIn.Preview.class, CameraStandIn.Reader.class, CameraStandIn.Session.class})
public class Console {
  private static final String HELP = String.join("\n",
      "Commands:",
      "  tap app://LINK          tap a link on the page that is showing (\"tap connect\" = app://connect)",
      "  press N|TEXT            press a dialog's button or list item (numbers as printed)",
      "  back                    the back button: closes the top dialog, else the activity",
      "  ok [FILE|URI ...]       answer the latest activity started for a result with OK (picker: files under FOLDER or content: URIs)",
      "  ok tree DOCUMENT-ID     answer the folder picker, e.g. ok tree primary:Oculus",
      "  cancel                  answer it with cancel",
      "  pair [remember] [NAME]  a browser opens the connect page: the relay issues a code (then hold-qr CODE)",
      "  hold FILE | hold-qr TEXT | hold   hold a picture, a QR code of TEXT, or nothing in front of the camera",
      "  open LINK               open a link as the system does, e.g. open capturehop://open",
      "  night on|off            switch the system's dark mode",
      "  relaunch                close the app and start it again from the launcher",
      "  wait SECONDS            keep idling before the next command",
      "  help, quit");

  private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
  private final List<Object[]> pending = new ArrayList<>(); // {request code, intent}
  private final Map<Dialog, String> dialogs = new IdentityHashMap<>();
  private final List<Object[]> choices = new ArrayList<>(); // {label, Runnable}
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  private Object server, intentSender, lastData, lastHtml, lastUrl;
  private int toasts;
  private File folder;
  private PairingRelayStandIn relay;

  public static void main(String[] args) {
    Result result = new JUnitCore().run(Console.class);
    for (Failure failure : result.getFailures()) System.err.println(failure.getTrace());
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test public void run() throws Exception {
    folder = new File(System.getProperty("console.folder", "captures")).getAbsoluteFile();
    new File(folder, "Oculus/Screenshots").mkdirs();
    new File(folder, "Oculus/VideoShots").mkdirs();
    ShadowEnvironment.setExternalStorageDirectory(folder.toPath());
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES,
        android.Manifest.permission.READ_MEDIA_VIDEO, android.Manifest.permission.READ_EXTERNAL_STORAGE,
        android.Manifest.permission.CAMERA);
    // Without a releases file the feed serves a missing one, answering 503 as an unavailable service.
    String releases = System.getProperty("console.feed", "");
    ReleaseFeedStandIn feed = new ReleaseFeedStandIn(releases.isEmpty() ? new File(folder, "no-release-feed.json") : new File(releases));
    feed.start();
    System.setProperty("capturehop.releaseFeed", feed.url());
    relay = new PairingRelayStandIn();
    relay.start();
    System.setProperty("capturehop.pairingRelay", relay.url());
    CameraStandIn.install();
    MediaStoreStandIn.install();
    DocumentsStandIn.install();
    System.out.println("CaptureHop on a stand-in headset (Robolectric host, console for screen and touch). Storage: " + folder);
    System.out.println("Type help for the commands.");
    Thread reader = new Thread(() -> {
      try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
        for (String line; (line = in.readLine()) != null; ) input.add(line);
      } catch (Exception ignored) {}
      input.add("quit");
    });
    reader.setDaemon(true);
    reader.start();
    launch();
    long idleUntil = 0;
    while (true) {
      // The app's clock moves only in these 20 ms steps of looper time, taken between polls, and
      // not with the wall clock as on a device. Camera frames also move it on while a picture is
      // held.
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
      report();
      boolean waiting = System.currentTimeMillis() < idleUntil;
      String line = waiting ? null : input.poll(20, TimeUnit.MILLISECONDS);
      if (line == null) { if (waiting) Thread.sleep(20); continue; }
      String[] words = line.trim().split("\\s+", 2);
      String word = words[0], rest = words.length > 1 ? words[1].trim() : "";
      if (word.isEmpty() || word.startsWith("#")) continue;
      if (System.console() == null) System.out.println("> " + line.trim());
      try {
        if (word.equals("quit")) break;
        else if (word.equals("wait")) idleUntil = System.currentTimeMillis() + (long) (Double.parseDouble(rest) * 1000);
        else command(word, rest);
      } catch (Exception error) { System.out.println("! " + error); }
    }
    controller.pause().stop().destroy();
    shadowOf(Looper.getMainLooper()).idle();
    feed.close();
    relay.close();
  }

  private void launch() {
    Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
    activity = controller.get();
  }

  private void command(String word, String rest) throws Exception {
    switch (word) {
      case "help": System.out.println(HELP); break;
      case "tap": tap(rest.contains(":") ? rest : "app://" + rest); break;
      case "press": press(rest); break;
      case "back": back(); break;
      case "ok": answer(true, rest); break;
      case "cancel": answer(false, rest); break;
      case "open": open(rest); break;
      case "pair":
        boolean remember = rest.startsWith("remember");
        String name = (remember ? rest.substring(8) : rest).trim();
        relay.issue(remember, name.isEmpty() ? "Browser" : name);
        break;
      case "hold-qr": CameraStandIn.holdText(rest); break;
      case "hold":
        Bitmap picture = rest.isEmpty() ? null : BitmapFactory.decodeFile(file(rest).getPath());
        if (picture == null && !rest.isEmpty()) System.out.println("! not a picture: " + rest);
        else CameraStandIn.hold(picture);
        break;
      case "night":
        RuntimeEnvironment.setQualifiers(rest.equals("on") ? "+night" : "+notnight");
        controller.configurationChange(new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration()));
        break;
      case "relaunch": controller.pause().stop().destroy(); dialogs.clear(); pending.clear(); lastData = lastHtml = lastUrl = null; launch(); break;
      default: System.out.println("! unknown command; type help");
    }
  }

  /** Delivers a tap with a gesture through the activity's own WebViewClient; the tests tap the same way. */
  private void tap(String link) {
    WebView web = web();
    // The client's return value is ignored here, so a link it does not override loads nothing. On
    // a device the WebView would then load the URL itself.
    shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request(link, true));
  }

  /** A main-frame GET of url as the WebView hands it to its client, with or without a user gesture. */
  public static WebResourceRequest request(String url, boolean gesture) {
    Uri uri = Uri.parse(url);
    return new WebResourceRequest() {
      @Override public Uri getUrl() { return uri; }
      @Override public boolean isForMainFrame() { return true; }
      @Override public boolean isRedirect() { return false; }
      @Override public boolean hasGesture() { return gesture; }
      @Override public String getMethod() { return "GET"; }
      @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }

  private void press(String what) {
    Dialog top = topDialog();
    if (top == null) { System.out.println("! no dialog is showing"); return; }
    render(top);
    for (int i = 0; i < choices.size(); i++) {
      String label = (String) choices.get(i)[0];
      if (what.equals(String.valueOf(i + 1)) || label.equalsIgnoreCase(what)) { ((Runnable) choices.get(i)[1]).run(); return; }
    }
    System.out.println("! no such button or item");
  }

  private void back() {
    Dialog top = topDialog();
    if (top != null && top.isShowing()) top.onBackPressed();
    else activity.onBackPressed();
  }

  /** Answers the latest activity the app started for a result, as the system app would. */
  private void answer(boolean ok, String rest) throws Exception {
    if (pending.isEmpty()) { System.out.println("! no activity is waiting for an answer"); return; }
    // Only the most recently started request is answered. Earlier ones wait in pending until later
    // ones are answered.
    Object[] request = pending.remove(pending.size() - 1);
    int code = (Integer) request[0];
    Intent data = null;
    if (ok && MediaStoreStandIn.isDeleteRequest((Intent) request[1])) MediaStoreStandIn.approve((Intent) request[1]);
    else if (ok && rest.startsWith("tree ")) {
      data = new Intent().setData(DocumentsStandIn.treeUri(rest.substring(5).trim()))
          .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
    } else if (ok && !rest.isEmpty()) {
      List<Uri> uris = new ArrayList<>();
      for (String name : rest.split("\\s+")) uris.add(name.startsWith("content:") ? Uri.parse(name) : DocumentsStandIn.documentUri(file(name)));
      data = new Intent().addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (uris.size() == 1) data.setData(uris.get(0));
      else {
        ClipData clip = ClipData.newRawUri(null, uris.get(0));
        for (Uri uri : uris.subList(1, uris.size())) clip.addItem(new ClipData.Item(uri));
        data.setClipData(clip);
      }
    }
    shadowOf(activity).callOnActivityResult(code, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
  }

  private File file(String name) { File f = new File(name); return f.isAbsolute() ? f : new File(folder, name); }

  /** Opens a link as the system does: the activity that the manifest registers for it starts. */
  private void open(String link) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE);
    ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
    if (info == null) { System.out.println("No app opens " + link); return; }
    // A new activity instance is always built here, whatever launch mode the manifest gives. On a
    // device the launch mode decides whether an existing instance receives the intent through
    // onNewIntent.
    try { Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent).setup(); }
    catch (ClassNotFoundException error) { System.out.println("No app opens " + link); }
  }

  /** Prints whatever changed on the headset since the last look. */
  private void report() throws Exception {
    WebView web = web();
    ShadowWebView shadow = shadowOf(web);
    ShadowWebView.LoadDataWithBaseURL html = shadow.getLastLoadDataWithBaseURL();
    ShadowWebView.LoadData data = shadow.getLastLoadData();
    String url = shadow.getLastLoadedUrl();
    boolean loaded = true;
    if (data != lastData) page("(page from data)", data.data);
    else if (html != lastHtml) page(html.historyUrl, html.data);
    else if (url != lastUrl) page(url, null);
    else loaded = false;
    lastData = data; lastHtml = html; lastUrl = url;
    // Short scripts are the app's own page actions (showQr()); the long appearance script is not.
    Field script = ShadowWebView.class.getDeclaredField("lastEvaluatedJavascript");
    script.setAccessible(true);
    Object run = script.get(shadow);
    if (run != null && run.toString().length() < 80) System.out.println("[page runs] " + run);
    script.set(shadow, null);
    // The WebView finishes loading the page; its client hears so as on a device.
    if (loaded) shadow.performSuccessfulPageLoadClientCallbacks();
    Object now = get(activity, "server");
    if (now != server && now != null) {
      System.out.println("[gallery] local address http://127.0.0.1:" + get(now, "port") + "/" + get(now, "token") + "/");
      String share = (String) get(now, "shareUrl");
      System.out.println(share.isEmpty() ? "[gallery] no Wi-Fi: no share URL" : "[gallery] share URL " + share);
    }
    server = now;
    List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
    for (; toasts < shown.size(); toasts++) System.out.println("[toast] " + get(Shadow.extract(shown.get(toasts)), "text"));
    for (Dialog dialog : ShadowDialog.getShownDialogs()) {
      if (!dialog.isShowing()) { dialogs.remove(dialog); continue; }
      String text = render(dialog);
      if (!text.equals(dialogs.put(dialog, text))) System.out.println(text);
    }
    activities();
  }

  private void activities() {
    ShadowActivity shadow = shadowOf(activity);
    // Robolectric lists every start here, a plain startActivity with a request code below 0.
    List<ShadowActivity.IntentForResult> started = new ArrayList<>();
    for (ShadowActivity.IntentForResult next; (next = shadow.getNextStartedActivityForResult()) != null; ) started.add(0, next);
    for (ShadowActivity.IntentForResult next : started) {
      if (MediaStoreStandIn.isDeleteRequest(next.intent)) continue; // the system prompt, below
      if (next.requestCode < 0) { System.out.println("[activity] " + describe(next.intent)); continue; }
      pending.add(new Object[]{next.requestCode, next.intent});
      System.out.println("[activity] " + describe(next.intent) + "  (answer: ok ... | cancel)");
    }
    ShadowActivity.IntentSenderRequest sender = shadow.getLastIntentSenderRequest();
    if (sender != null && sender != intentSender) {
      Intent prompt = shadowOf(((RoboIntentSender) sender.intentSender).getPendingIntent()).getSavedIntent();
      pending.add(new Object[]{sender.requestCode, prompt});
      ClipData files = prompt.getClipData();
      System.out.println("[activity] " + (MediaStoreStandIn.isDeleteRequest(prompt) ? "system prompt: allow CaptureHop to delete "
          + (files == null ? 0 : files.getItemCount()) + " item(s)?" : describe(prompt)) + "  (answer: ok | cancel)");
    }
    intentSender = sender;
  }

  private static String describe(Intent intent) {
    StringBuilder text = new StringBuilder(intent.getAction() == null ? "" : intent.getAction());
    if (intent.getComponent() != null) text.append(" ").append(intent.getComponent().getShortClassName());
    if (intent.getData() != null) text.append(" ").append(intent.getData());
    if (intent.getType() != null) text.append(" type=").append(intent.getType());
    if (intent.getPackage() != null) text.append(" package=").append(intent.getPackage());
    return text.toString().trim();
  }

  /** A page: its URL, and for app-made HTML its step label, headline and app:// links. */
  private static void page(String url, String html) {
    System.out.println("[page] " + url);
    if (html == null) return;
    Matcher step = Pattern.compile("<span class='step'>(.*?)</span>").matcher(html);
    if (step.find()) System.out.println("  step: " + plain(step.group(1)));
    Matcher headline = Pattern.compile("<h1[^>]*>(.*?)</h1>", Pattern.DOTALL).matcher(html);
    if (headline.find()) System.out.println("  headline: " + plain(headline.group(1)));
    Matcher link = Pattern.compile("<a[^>]*href=['\"](app://[^'\"]*)['\"][^>]*>(.*?)</a>", Pattern.DOTALL).matcher(html);
    while (link.find()) System.out.println("  link: " + plain(link.group(2)) + " -> " + link.group(1));
  }

  private static String plain(String html) {
    return html.replaceAll("<[^>]*>", " ").replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&#39;", "'").replace("&quot;", "\"").replaceAll("\\s+", " ").trim();
  }

  /** A dialog's texts, then its buttons and list items, numbered for press. */
  private String render(Dialog dialog) {
    List<String> lines = new ArrayList<>();
    choices.clear();
    walk(dialog.getWindow().getDecorView(), lines);
    StringBuilder text = new StringBuilder("[dialog] ").append(String.join("\n  ", lines));
    for (int i = 0; i < choices.size(); i++) text.append("\n  ").append(i + 1).append(") ").append(choices.get(i)[0]);
    return text.toString();
  }

  private void walk(View view, List<String> lines) {
    if (view.getVisibility() != View.VISIBLE) return;
    if (view instanceof ListView) {
      ListView list = (ListView) view;
      Adapter adapter = list.getAdapter();
      for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
        int item = i;
        // The row view is passed as null and the item id as its position. A real tap passes the
        // row's view and the adapter's getItemId for that position.
        choices.add(new Object[]{String.valueOf(adapter.getItem(i)), (Runnable) () -> list.performItemClick(null, item, item)});
      }
    } else if (view instanceof Button) {
      // performClick runs the listener even on a disabled button, where a real tap would do
      // nothing.
      if (((Button) view).getText().length() > 0) choices.add(new Object[]{((Button) view).getText().toString(), (Runnable) view::performClick});
    } else if (view instanceof TextView) {
      if (((TextView) view).getText().length() > 0) lines.add(((TextView) view).getText().toString().replace("\n", "\n  "));
    } else if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) walk(((ViewGroup) view).getChildAt(i), lines);
    }
  }

  private Dialog topDialog() {
    List<Dialog> shown = new ArrayList<>(ShadowDialog.getShownDialogs());
    Collections.reverse(shown);
    for (Dialog dialog : shown) if (dialog.isShowing()) return dialog;
    return null;
  }

  private WebView web() { return find(activity.findViewById(android.R.id.content)); }

  private static WebView find(View view) {
    if (view instanceof WebView) return (WebView) view;
    if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
      WebView found = find(((ViewGroup) view).getChildAt(i));
      if (found != null) return found;
    }
    return null;
  }

  private static Object get(Object target, String name) throws Exception {
    for (Class<?> type = target.getClass(); type != null; type = type.getSuperclass()) {
      try { Field field = type.getDeclaredField(name); field.setAccessible(true); return field.get(target); }
      catch (NoSuchFieldException ignored) {}
    }
    throw new NoSuchFieldException(name);
  }
}
