/*
 * Copies documents the user picks or shares into fresh cache folders and resolves the Capacitor
 * call with a file URI, a display name and a relative path for each file. pickFolder and pickFiles
 * start the system pickers, and their results arrive in picked and pickedFiles, which copy on a
 * new thread. picked walks the chosen tree through walk and sends a progress event for each copied
 * file. takeShared moves out the inbox batches that MainActivity writes. ext, copy and KINDS are
 * also used by MainActivity.
 */
package io.talsanor.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.activity.result.ActivityResult;
import androidx.documentfile.provider.DocumentFile;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

// 文件夹导入：原生递归枚举一个 SAF 树，文件逐个复制进应用缓存，每复制一个发一次 progress 计数。
@CapacitorPlugin(name = "FolderImport")
public class FolderImportPlugin extends Plugin {

  /**
   * Accepted extensions, lowercase, matched against ext(name); a name with no dot gives "" and
   * never matches. walk still skips zip inside folders.
   */
  static final Set<String> KINDS = new HashSet<>(
      Arrays.asList("pdf", "jpg", "jpeg", "png", "heic", "heif", "zip", "docx"));

  @PluginMethod
  public void pickFolder(PluginCall call) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // "picked" names the @ActivityCallback method below that receives the tree URI.
    startActivityForResult(call, i, "picked");
  }

  // 多文件：OPEN_DOCUMENT 多选，只列出 PDF、图片和 zip。
  @PluginMethod
  public void pickFiles(PluginCall call) {
    Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
    i.addCategory(Intent.CATEGORY_OPENABLE);
    i.setType("*/*");
    // The MIME list only narrows what the picker shows; pickedFiles still filters by extension, so
    // a picked image/gif is dropped because gif is not in KINDS.
    i.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "application/pdf", "image/*", "application/zip" });
    i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    startActivityForResult(call, i, "pickedFiles");
  }

  @ActivityCallback
  private void pickedFiles(PluginCall call, ActivityResult res) {
    // A null call has nothing to resolve, so the result is ignored.
    if (call == null) return;
    Intent data = res.getData();
    List<Uri> uris = new ArrayList<>();
    if (data != null) {
      // A multi-selection arrives as ClipData; a single pick may come only through getData.
      if (data.getClipData() != null) {
        for (int k = 0; k < data.getClipData().getItemCount(); k++) {
          uris.add(data.getClipData().getItemAt(k).getUri());
        }
      } else if (data.getData() != null) {
        uris.add(data.getData());
      }
    }
    // Nothing picked is reported as a cancel with an empty files array, not as a rejection.
    if (uris.isEmpty()) {
      call.resolve(new JSObject().put("cancelled", true).put("files", new JSArray()));
      return;
    }
    new Thread(() -> {
      Context ctx = getContext();
      // Each pick gets its own UUID-named folder, so separate imports never share a directory.
      File dest = new File(ctx.getCacheDir(), "files-" + UUID.randomUUID());
      dest.mkdirs();
      JSArray files = new JSArray();
      for (Uri u : uris) {
        DocumentFile df = DocumentFile.fromSingleUri(ctx, u);
        // The "file" fallback has no dot, so such an entry fails the KINDS check and is skipped.
        String name = df != null && df.getName() != null ? df.getName() : "file";
        String ext = ext(name);
        if (!KINDS.contains(ext)) continue;
        // A random name keeps two picks both called score.pdf from overwriting each other; the
        // real name survives only in the "name" field.
        File target = new File(dest, UUID.randomUUID() + "." + ext);
        // Failed copies are left out of the result. Unlike walk, no progress events are sent here.
        if (copy(ctx, u, target)) {
          files.put(new JSObject().put("path", Uri.fromFile(target).toString())
              .put("name", name).put("relativePath", name));
        }
      }
      call.resolve(new JSObject().put("files", files));
    }).start();
  }

  @ActivityCallback
  private void picked(PluginCall call, ActivityResult res) {
    if (call == null) return;
    Intent data = res.getData();
    Uri tree = data == null ? null : data.getData();
    // With no tree URI the picker was dismissed, so this resolves as cancelled.
    if (tree == null) {
      call.resolve(new JSObject().put("cancelled", true).put("files", new JSArray()));
      return;
    }
    new Thread(() -> {
      Context ctx = getContext();
      DocumentFile root = DocumentFile.fromTreeUri(ctx, tree);
      File dest = new File(ctx.getCacheDir(), "folder-import-" + UUID.randomUUID());
      dest.mkdirs();
      JSArray files = new JSArray();
      // rootName becomes the first segment of every relativePath; for example, picking Scores with
      // a/b.pdf inside gives "Scores/a/b.pdf".
      String rootName = root != null && root.getName() != null ? root.getName() : "folder";
      // If the tree cannot be opened, the call still resolves with the folder name and an empty
      // list.
      if (root != null) walk(ctx, root, rootName, dest, files);
      call.resolve(new JSObject().put("folder", rootName).put("files", files));
    }).start();
  }

  private void walk(Context ctx, DocumentFile dir, String relPath, File dest, JSArray files) {
    DocumentFile[] kids = dir.listFiles();
    // Sorting by name makes the output order repeatable. String.valueOf turns a null name into
    // "null", so compareTo cannot throw. The order is case-sensitive, so "Z.pdf" comes before
    // "a.pdf".
    Arrays.sort(kids, (a, b) -> String.valueOf(a.getName()).compareTo(String.valueOf(b.getName())));
    for (DocumentFile k : kids) {
      String name = k.getName();
      // A dot prefix hides whole folders too, so nothing beneath a hidden directory is imported.
      if (name == null || name.startsWith(".")) continue;
      if (k.isDirectory()) {
        walk(ctx, k, relPath + "/" + name, dest, files);
        continue;
      }
      String ext = ext(name);
      // Archives found inside a folder are skipped even though zip is in KINDS.
      if (!KINDS.contains(ext) || ext.equals("zip")) continue;
      File target = new File(dest, UUID.randomUUID() + "." + ext);
      if (copy(ctx, k.getUri(), target)) {
        files.put(new JSObject().put("path", Uri.fromFile(target).toString())
            .put("name", name).put("relativePath", relPath + "/" + name));
        // files is shared across the whole recursion, so count is a running total that includes
        // files from subfolders.
        notifyListeners("progress", new JSObject().put("count", files.length()));
      }
    }
  }

  // ——— 分享接收 ———
  // 把 inbox 下各批次目录里的文件按批次顺序移进缓存目录交给 web 侧，
  // 显示名去掉 8 位随机前缀和连字符，移完删掉批次目录。

  @PluginMethod
  public void takeShared(PluginCall call) {
    Context ctx = getContext();
    File box = new File(ctx.getFilesDir(), "inbox");
    File[] batches = box.listFiles();
    JSArray files = new JSArray();
    if (batches != null) {
      // Batch folders are 13-digit zero-padded millisecond names, so sorting them as text gives
      // arrival order. Order within a batch follows listFiles and is unspecified.
      Arrays.sort(batches, (a, b) -> a.getName().compareTo(b.getName()));
      File dest = new File(ctx.getCacheDir(), "shared-" + UUID.randomUUID());
      dest.mkdirs();
      for (File b : batches) {
        File[] kids = b.listFiles();
        if (kids != null) {
          for (File k : kids) {
            // The inbox name, including its 8-character random prefix and hyphen, is kept on disk
            // so targets stay unique.
            File target = new File(dest, k.getName());
            // renameTo moves the file instead of copying it. A file that fails to move stays in
            // its batch, and the batch folder is then not empty.
            if (k.renameTo(target)) {
              // substring(9) drops the prefix, so "1a2b3c4d-Etude.pdf" is shown as "Etude.pdf";
              // names of 9 characters or fewer are kept whole.
              files.put(new JSObject().put("path", Uri.fromFile(target).toString())
                  .put("name", k.getName().length() > 9 ? k.getName().substring(9) : k.getName())
                  .put("relativePath", k.getName().length() > 9 ? k.getName().substring(9) : k.getName()));
            }
          }
        }
        // File.delete removes only an empty directory, so a batch that still holds unmoved files
        // remains for a later call.
        b.delete();
      }
    }
    call.resolve(new JSObject().put("files", files));
  }

  static String ext(String name) {
    int dot = name.lastIndexOf('.');
    // Takes the text after the last dot, lowercased with the ROOT locale: "SCAN.JPG" gives "jpg",
    // "a.tar.gz" gives "gz", and "a." gives "".
    return dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
  }

  /**
   * When the source gives no stream, or a read or write fails, the target is deleted and false is
   * returned.
   */
  static boolean copy(Context ctx, Uri from, File to) {
    // The output stream creates or truncates the target before the null check on the input, so the
    // catch must remove a target that was opened but never filled.
    try (InputStream in = ctx.getContentResolver().openInputStream(from);
         OutputStream out = new FileOutputStream(to)) {
      if (in == null) throw new FileNotFoundException(String.valueOf(from));
      byte[] buf = new byte[65536];
      // The loop ends when read returns 0 or -1.
      int n;
      while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
      return true;
    } catch (Exception e) {
      to.delete();
      return false;
    }
  }
}
