/*
 * Hosts the Capacitor bridge, registers the app's plugins before the bridge starts, paints the
 * first dark chrome and stores incoming share intents. receive copies each shared stream whose
 * name has an accepted extension into a new timestamped batch under files/inbox, and
 * FolderImportPlugin.takeShared later moves those files out. nameOf finds a display name and adds
 * an extension from the MIME type when the name has none.
 */
package io.talsanor.app;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;

import com.getcapacitor.BridgeActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.UUID;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // 自定义插件必须在 super.onCreate 之前注册。
    registerPlugin(FolderImportPlugin.class);
    registerPlugin(AppChromePlugin.class);
    registerPlugin(WebSheetPlugin.class);
    registerPlugin(NativePlugin.class);
    super.onCreate(savedInstanceState);
    // 启动时把窗口、WebView 和系统栏刷成深色底。
    AppChromePlugin.paint(this, getBridge() != null ? getBridge().getWebView() : null,
        Color.rgb(0x16, 0x18, 0x1c));
    // A share that launched the app is stored here; only onNewIntent fires yfShared. Files are
    // copied on the bridge's plugin thread, off the UI thread, one share after another.
    getBridge().execute(() -> receive(getIntent()));
  }

  // 应用已在运行时收到的分享意图走这里
  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // The copy runs on the bridge's plugin thread; the event fires only when at least one file was
    // stored.
    if (getBridge() != null) {
      getBridge().execute(() -> {
        if (receive(intent)) getBridge().triggerWindowJSEvent("yfShared");
      });
    }
  }

  // ACTION_SEND/SEND_MULTIPLE → 复制进应用私有 inbox 目录下的一个新批次目录。
  private boolean receive(Intent intent) {
    if (intent == null) return false;
    String action = intent.getAction();
    ArrayList<Uri> uris = new ArrayList<>();
    // Any other action, such as a normal launch, returns before any batch folder is made.
    if (Intent.ACTION_SEND.equals(action)) {
      Uri u = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (u != null) uris.add(u);
    } else if (Intent.ACTION_SEND_MULTIPLE.equals(action)) {
      ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
      if (list != null) uris.addAll(list);
    } else {
      return false;
    }
    File box = new File(getFilesDir(), "inbox");
    // %013d pads the millisecond clock to 13 digits, so takeShared's text sort matches time order.
    File batch = new File(box, String.format("%013d", System.currentTimeMillis()));
    batch.mkdirs();
    int n = 0;
    for (Uri u : uris) {
      String name = nameOf(u);
      String k = FolderImportPlugin.ext(name);
      if (!FolderImportPlugin.KINDS.contains(k)) continue;
      // The 8 random characters plus the hyphen are exactly what takeShared strips with
      // substring(9). Replacing "/" keeps a shared name from adding path segments.
      File target = new File(batch, UUID.randomUUID().toString().substring(0, 8) + "-" + name.replace("/", " "));
      if (FolderImportPlugin.copy(this, u, target)) n++;
    }
    // copy deletes failed targets, so a batch with no successes is empty here and can be removed.
    if (n == 0) batch.delete();
    intent.setAction(Intent.ACTION_MAIN); // 同一意图不再被重复处理
    return n > 0;
  }

  private String nameOf(Uri u) {
    String name = null;
    // Any failure of the query is swallowed and falls back to the last path segment.
    try (Cursor c = getContentResolver().query(u, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (c != null && c.moveToFirst()) name = c.getString(0);
    } catch (Exception ignored) {}
    if (name == null) name = u.getLastPathSegment();
    if (name == null || name.isEmpty()) name = "score.pdf";
    // A name without a dot gets an extension from its type; for example, "IMG_1" with type
    // image/jpeg becomes "IMG_1.jpg". Unmapped types, heic included, stay dotless, and receive
    // then skips them.
    if (!name.contains(".")) {
      String t = getContentResolver().getType(u);
      if ("application/pdf".equals(t)) name += ".pdf";
      else if ("image/jpeg".equals(t)) name += ".jpg";
      else if ("image/png".equals(t)) name += ".png";
      else if ("application/zip".equals(t)) name += ".zip";
      else if ("application/vnd.openxmlformats-officedocument.wordprocessingml.document".equals(t)) name += ".docx";
    }
    return name;
  }
}
