package io.talsanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;

import device.StorageProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWebView;

/**
 * The system's and the web layer's side of MainActivity under Robolectric, shared by Start and
 * the tests: starts the app, posts messages to the bridge as Capacitor's JavaScript does, reads
 * what the bridge sends back to the web view, and answers the activities the app starts for a
 * result as the user would.
 */
final class Host {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final WebView web;
  private int ids;
  private int seen;

  Host(Intent launch) {
    PackageInfo webView = new PackageInfo();
    webView.packageName = "com.android.webview";
    webView.versionName = "130.0.6723.0";
    ShadowWebView.setCurrentWebViewPackage(webView);
    Shims.Scripts.ALL.clear();
    Shims.Spooler.JOBS.clear();
    Robolectric.setupContentProvider(StorageProvider.class, StorageProvider.AUTHORITY);
    // FileProvider keeps each authority's roots in a static cache that outlives a test's data folder.
    try {
      Field roots = FileProvider.class.getDeclaredField("sCache");
      roots.setAccessible(true);
      ((Map<?, ?>) roots.get(null)).clear();
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
    controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
    activity = controller.get();
    web = activity.getBridge().getWebView();
  }

  /** Gives the device an activity that takes this intent, as an installed app would. */
  static void offer(Intent intent) {
    ResolveInfo app = new ResolveInfo();
    app.activityInfo = new ActivityInfo();
    app.activityInfo.packageName = "device.app";
    app.activityInfo.name = "device.app.Main";
    shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, app);
  }

  /** Gives the device a document scanner: an activity that takes the scanner stand-in's ACTION_SCAN. */
  static void scanner() {
    offer(new Intent(GmsDocumentScanner.ACTION_SCAN));
  }

  /** Presses back on a dialog, down then up. */
  static void back(Dialog dialog) {
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
  }

  /** A share of these files as the system's share sheet sends it: one ACTION_SEND, more ACTION_SEND_MULTIPLE. */
  static Intent share(List<File> files) {
    Intent i = new Intent(files.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE).setType("*/*");
    ArrayList<Uri> uris = new ArrayList<>();
    for (File f : files) uris.add(StorageProvider.document(f));
    if (files.size() == 1) i.putExtra(Intent.EXTRA_STREAM, uris.get(0));
    else i.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
    return i;
  }

  /** Posts {callbackId, pluginId, methodName, options} to the bridge and returns the callbackId. */
  String post(String pluginId, String methodName, JSONObject options) {
    String id = String.valueOf(++ids);
    MessageHandler handler = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
    handler.postMessage(new JSObject().put("callbackId", id).put("pluginId", pluginId)
        .put("methodName", methodName).put("options", options).toString());
    return id;
  }

  /** Posts a call and gives its reply: {success, data} or {success:false, error}. */
  JSONObject call(String pluginId, String methodName, JSONObject options) {
    return reply(post(pluginId, methodName, options));
  }

  /** The reply to a posted call, waited for; null when none came. */
  JSONObject reply(String id) {
    return replyIn(settle(id), id);
  }

  private static JSONObject replyIn(List<String> scripts, String id) {
    for (String script : scripts) {
      JSONObject r = message(script);
      if (r != null && id.equals(r.optString("callbackId"))) return r;
    }
    return null;
  }

  /** The object that window.Capacitor.fromNative(...) hands the web layer, else null. */
  static JSONObject message(String script) {
    String head = "window.Capacitor.fromNative(";
    try {
      return script.startsWith(head) ? new JSONObject(script.substring(head.length(), script.length() - 1)) : null;
    } catch (JSONException e) {
      throw new IllegalStateException(script, e);
    }
  }

  /**
   * Runs the main looper while the app's other threads hand it work, until the reply to id (if
   * any) has come and nothing moved for a while, and gives the scripts evaluated since last time.
   */
  List<String> settle(String id) {
    long start = System.currentTimeMillis();
    long quiet = start;
    // The bridge's plugin thread runs its tasks in order: this one counts down once those queued
    // before it (a share's copy, say) are done.
    CountDownLatch queued = new CountDownLatch(1);
    activity.getBridge().execute(queued::countDown);
    while (System.currentTimeMillis() - quiet < 250
        || (queued.getCount() > 0 && System.currentTimeMillis() - start < 3000)
        || (id != null && !replied(id) && System.currentTimeMillis() - start < 3000)) {
      if (!shadowOf(Looper.getMainLooper()).isIdle()) {
        shadowOf(Looper.getMainLooper()).idle();
        quiet = System.currentTimeMillis();
      } else {
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new RuntimeException(e);
        }
      }
    }
    List<String> all = Shims.Scripts.ALL;
    List<String> out = new ArrayList<>(all.subList(seen, all.size()));
    seen = all.size();
    return out;
  }

  private boolean replied(String id) {
    return replyIn(Shims.Scripts.ALL.subList(seen, Shims.Scripts.ALL.size()), id) != null;
  }

  /** The next activity the app started, or null. */
  Intent started() {
    return shadowOf(activity).getNextStartedActivity();
  }

  /**
   * Answers the activity the app last started for a result, as the user would: with these files
   * (a folder for the tree picker, else the picked documents or scanned pages as ClipData), or
   * cancelled when files is null.
   */
  void answer(List<File> files) {
    for (long t = System.currentTimeMillis(); shadowOf(activity).peekNextStartedActivityForResult() == null
        && System.currentTimeMillis() - t < 3000; ) {
      settle(null);
    }
    ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
    Intent data = null;
    if (files != null && Intent.ACTION_OPEN_DOCUMENT_TREE.equals(asked.intent.getAction())) {
      data = new Intent().setData(StorageProvider.tree(files.get(0)));
    } else if (files != null) {
      data = new Intent();
      for (File f : files) {
        ClipData.Item item = new ClipData.Item(StorageProvider.document(f));
        if (data.getClipData() == null) data.setClipData(new ClipData("picked", new String[] { "*/*" }, item));
        else data.getClipData().addItem(item);
      }
    }
    shadowOf(activity).receiveResult(asked.intent, files == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
  }

  /** The views of a type under root, in layout order. */
  static <T extends View> List<T> find(View root, Class<T> type) {
    List<T> out = new ArrayList<>();
    if (type.isInstance(root)) out.add(type.cast(root));
    if (root instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) out.addAll(find(((ViewGroup) root).getChildAt(i), type));
    }
    return out;
  }

  /** Action, data, type, component and extras of an intent, a chooser's inner intent included. */
  static String describe(Intent i) {
    StringBuilder b = new StringBuilder(String.valueOf(i.getAction()));
    if (i.getData() != null) b.append(' ').append(i.getData());
    if (i.getType() != null) b.append(" type=").append(i.getType());
    if (i.getComponent() != null) b.append(" component=").append(i.getComponent().flattenToShortString());
    if (i.getExtras() != null) {
      for (String k : new TreeSet<>(i.getExtras().keySet())) {
        Object v = i.getExtras().get(k);
        b.append(' ').append(k).append('=').append(v instanceof Intent ? "{" + describe((Intent) v) + "}"
            : v instanceof Object[] ? Arrays.toString((Object[]) v) : v instanceof int[] ? Arrays.toString((int[]) v) : v);
      }
    }
    return b.toString();
  }
}
