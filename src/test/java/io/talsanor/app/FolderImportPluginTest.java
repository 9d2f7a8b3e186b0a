/*
 * Tests FolderImport, driven through Host: bridge calls are posted, the main looper is settled,
 * and picker activities are answered with temporary files that StorageProvider serves. Files
 * shared at launch or while running are filtered to accepted kinds and held in an "inbox" folder
 * until takeShared returns and empties it. pickFolder and pickFiles copy what the picker returns
 * and reply with name, path and, for folders, relativePath. pickFolder also sends progress events.
 * A cancelled picker gets a reply marked cancelled with no files.
 */
package io.talsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import device.StorageProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FolderImportPluginTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** The device's storage, counting the reads that hold up the app's main thread. */
  public static class Storage extends StorageProvider {
    /**
     * Robolectric builds the provider instance itself and the test holds no handle to it, so the
     * count lives in a static field.
     */
    static int readsOnMainThread;

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
      // Counts only opens made on the main looper's thread; opens from the app's worker threads
      // are not counted.
      if (Looper.myLooper() == Looper.getMainLooper()) readsOnMainThread++;
      return super.openFile(uri, mode);
    }
  }

  private File file(String name, String text) throws Exception {
    File f = new File(tmp.getRoot(), name);
    f.getParentFile().mkdirs();
    Files.write(f.toPath(), text.getBytes("ISO-8859-1"));
    return f;
  }

  /**
   * Picks one key from each entry of reply.data.files, keeping the reply's order.
   */
  private static List<String> field(JSONObject reply, String key) throws Exception {
    JSONArray files = reply.getJSONObject("data").getJSONArray("files");
    List<String> out = new ArrayList<>();
    for (int i = 0; i < files.length(); i++) out.add(files.getJSONObject(i).getString(key));
    return out;
  }

  @Test
  public void sharedFilesWaitInTheInboxUntilTakenInArrivalOrder() throws Exception {
    // At launch: two PDFs and a .txt, which is dropped.
    Host host = new Host(Host.share(Arrays.asList(file("a.pdf", "%PDF a"), file("b.pdf", "%PDF b"), file("c.txt", "c"))));
    // Drains the launch share's work and discards its scripts, so later settle calls see only what
    // follows.
    host.settle(null);
    // While running: a PNG with no extension, typed from its MIME type, fires yfShared; its bytes
    // are read off the main thread.
    Robolectric.setupContentProvider(Storage.class, StorageProvider.AUTHORITY);
    host.controller.newIntent(Host.share(Arrays.asList(file("photo", "\u0089PNG\r\n\u001a\n"))));
    assertTrue(host.settle(null).contains("window.Capacitor.triggerEvent(\"yfShared\", \"window\")"));
    assertEquals(0, Storage.readsOnMainThread);
    // A share with nothing accepted leaves no batch and no event.
    host.controller.newIntent(Host.share(Arrays.asList(file("d.txt", "d"))));
    assertTrue(host.settle(null).isEmpty());
    // Two entries: the launch batch and the photo batch. The all-rejected share added nothing.
    assertEquals(2, new File(host.activity.getFilesDir(), "inbox").list().length);

    JSONObject reply = host.call("FolderImport", "takeShared", new JSONObject());
    List<String> names = field(reply, "name");
    // The two launch files are sorted before comparing, so their order within a batch isn't
    // asserted, only that the launch batch comes before the later photo.
    assertEquals(Arrays.asList("a.pdf", "b.pdf"), names.subList(0, 2).stream().sorted().toList());
    // The extensionless file gets ".png" from its type.
    assertEquals("photo.png", names.get(2));
    assertEquals("%PDF a", new String(Files.readAllBytes(new File(
        new java.net.URI(field(reply, "path").get(names.indexOf("a.pdf")))).toPath())));
    // Taking the shared files empties the inbox.
    assertEquals(0, new File(host.activity.getFilesDir(), "inbox").list().length);
  }

  @Test
  public void pickFolderCopiesTheTreeInNameOrderWithProgress() throws Exception {
    File scores = new File(tmp.getRoot(), "scores");
    file("scores/b.pdf", "b");
    file("scores/a/c.jpg", "c");
    file("scores/.hidden/d.pdf", "d");
    file("scores/.e.pdf", "e");
    // Of these five files, only a/c.jpg and b.pdf come back. The dot-named folder and file are
    // skipped, and the zip is left out even though pickFiles keeps zips.
    file("scores/f.zip", "f");
    Host host = new Host(new Intent(Intent.ACTION_MAIN));
    // Progress events reuse this listener's callbackId, which is how the loop below tells them
    // from the pickFolder reply.
    String listener = host.post("FolderImport", "addListener", new JSONObject().put("eventName", "progress"));
    String id = host.post("FolderImport", "pickFolder", new JSONObject());
    // Given a folder, Host answers the tree picker with a tree URI for it.
    host.answer(Arrays.asList(scores));
    List<Integer> counts = new ArrayList<>();
    JSONObject reply = null;
    for (String script : host.settle(id)) {
      JSONObject m = Host.message(script);
      if (listener.equals(m.getString("callbackId"))) counts.add(m.getJSONObject("data").getInt("count"));
      if (id.equals(m.getString("callbackId"))) reply = m;
    }
    // One progress event per copied file, with a running count: two files give 1 then 2.
    assertEquals(Arrays.asList(1, 2), counts);
    assertEquals("scores", reply.getJSONObject("data").getString("folder"));
    // Relative paths start with the picked folder's name. Folder "a" sorts before "b.pdf", so its
    // file is listed first.
    assertEquals(Arrays.asList("scores/a/c.jpg", "scores/b.pdf"), field(reply, "relativePath"));

    id = host.post("FolderImport", "pickFolder", new JSONObject());
    host.answer(null);
    // Cancelling replies with success and an exact body, not an error.
    assertEquals("{\"cancelled\":true,\"files\":[]}", host.reply(id).getJSONObject("data").toString());
  }

  @Test
  public void pickFilesCopiesTheAcceptedKindsUnderRandomNames() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN));
    String id = host.post("FolderImport", "pickFiles", new JSONObject());
    // Of the four picks, the .txt file is dropped and the other three come back in pick order.
    host.answer(Arrays.asList(file("x.png", "x"), file("y.docx", "y"), file("z.txt", "z"), file("w.zip", "w")));
    JSONObject reply = host.reply(id);
    assertEquals(Arrays.asList("x.png", "y.docx", "w.zip"), field(reply, "name"));
    // The stored copy has a new name but keeps the original extension, as the next check shows.
    assertFalse(field(reply, "path").get(0).endsWith("/x.png"));
    assertTrue(field(reply, "path").get(0).endsWith(".png"));

    id = host.post("FolderImport", "pickFiles", new JSONObject());
    host.answer(null);
    assertEquals("{\"cancelled\":true,\"files\":[]}", host.reply(id).getJSONObject("data").toString());
  }
}
