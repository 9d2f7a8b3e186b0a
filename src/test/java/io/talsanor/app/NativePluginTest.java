/*
 * Tests the Native plugin's bridge methods: document scanning, microphone status, opening settings
 * or other apps, sharing, printing, previewing and adding calendar events. Most results are read
 * from the intents the app starts (Host.started), the jobs collected by Shims.Spooler, and content
 * URIs read back through the content resolver. Turning on Robolectric's activity checks makes
 * starts with no matching activity fail, which drives the fallback and unsupported paths.
 */
package io.talsanor.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.Settings;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NativePluginTest {
  /**
   * JUnit makes a new instance for each test method, so each test launches its own MainActivity.
   * Host's constructor clears the shared script and print job lists.
   */
  private final Host host = new Host(new Intent(Intent.ACTION_MAIN));

  /** The files option of share, printPdf and preview; a null text gives malformed base64. */
  private static JSONObject files(String... namesAndTexts) throws Exception {
    JSONArray list = new JSONArray();
    // Takes the arguments in (name, text) pairs: files("a", "x", "b", "y") gives two entries. An
    // odd count overruns the array on the last name.
    for (int i = 0; i < namesAndTexts.length; i += 2) {
      list.put(new JSONObject().put("name", namesAndTexts[i])
          .put("data", namesAndTexts[i + 1] == null ? "abcde" : Base64.getEncoder().encodeToString(namesAndTexts[i + 1].getBytes())));
    }
    return new JSONObject().put("files", list);
  }

  /**
   * Reads error.message from a failed reply; getJSONObject throws if the reply has no error
   * object.
   */
  private static String error(JSONObject reply) throws Exception {
    return reply.getJSONObject("error").getString("message");
  }

  /**
   * Reads through the content resolver, as a receiving app would, so file provider URIs are
   * checked end to end.
   */
  private byte[] read(Uri uri) throws Exception {
    try (InputStream in = host.activity.getContentResolver().openInputStream(uri)) {
      return in.readAllBytes();
    }
  }

  @Test
  public void scanCopiesEachReadablePageInOrder() throws Exception {
    // With no scanner activity on the device yet, the call replies unsupported with no paths and
    // starts nothing.
    assertEquals("{\"paths\":[],\"unsupported\":true}",
        host.call("Native", "scanDocument", new JSONObject()).getJSONObject("data").toString());
    Host.scanner();
    File dir = Files.createTempDirectory("pages").toFile();
    File p1 = new File(dir, "1.jpg");
    File p3 = new File(dir, "3.jpg");
    Files.write(p1.toPath(), "one".getBytes());
    Files.write(p3.toPath(), "three".getBytes());
    String id = host.post("Native", "scanDocument", new JSONObject());
    // The middle page can't be read and is dropped, so two paths remain. The third page's copy is
    // named page-3 in a "scan-" folder under the cache.
    host.answer(Arrays.asList(p1, new File(dir, "missing.jpg"), p3));
    JSONArray paths = host.reply(id).getJSONObject("data").getJSONArray("paths");
    assertEquals(2, paths.length());
    assertTrue(paths.getString(1).matches(".*/cache/scan-[^/]+/page-3\\.jpg"));
    assertEquals("three", new String(Files.readAllBytes(new File(paths.getString(1)).toPath())));

    id = host.post("Native", "scanDocument", new JSONObject());
    host.answer(null);
    // Cancelling the scanner still replies with an empty paths list.
    assertEquals(0, host.reply(id).getJSONObject("data").getJSONArray("paths").length());
  }

  @Test
  public void micStatusTellsGrantedFromPrompt() throws Exception {
    assertEquals("prompt", host.call("Native", "micStatus", new JSONObject()).getJSONObject("data").getString("status"));
    // Granting RECORD_AUDIO on the shadow application is enough to turn the answer to "granted".
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    assertEquals("granted", host.call("Native", "micStatus", new JSONObject()).getJSONObject("data").getString("status"));
  }

  @Test
  public void openSettingsAndOpenAppStartTheSystemsScreens() throws Exception {
    assertTrue(host.call("Native", "openSettings", new JSONObject()).getBoolean("success"));
    Intent settings = host.started();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    // The details screen is addressed by the app's own package URI.
    assertEquals("package:io.talsanor.app", settings.getData().toString());

    JSONObject own = host.call("Native", "openApp", new JSONObject().put("url", "package:io.talsanor.app"));
    assertTrue(own.getJSONObject("data").getBoolean("opened"));
    // A package URL for this app starts its launch activity, MainActivity.
    assertEquals(MainActivity.class.getName(), host.started().getComponent().getClassName());
    JSONObject none = host.call("Native", "openApp", new JSONObject().put("url", "package:no.such.app"));
    assertFalse(none.getJSONObject("data").getBoolean("opened"));
    // An unknown package replies opened false and starts nothing.
    assertNull(host.started());
    host.call("Native", "openApp", new JSONObject().put("url", "https://example.org/x"));
    Intent view = host.started();
    // A URL that is not a package one is opened with ACTION_VIEW on that URL.
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://example.org/x", view.getDataString());
    assertEquals("url", error(host.call("Native", "openApp", new JSONObject())));
  }

  @Test
  public void shareHandsTheFilesToTheChooser() throws Exception {
    // "a/b.pdf" holds a slash, and "bad" carries undecodable data; text travels alongside the
    // files.
    JSONObject options = files("a/b.pdf", "pdf", "c.png", "png", "bad", null).put("text", "hello");
    assertTrue(host.call("Native", "share", options).getJSONObject("data").getBoolean("completed"));
    Intent chooser = host.started();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
    // The type is application/pdf even though a PNG is also shared.
    assertEquals("application/pdf", send.getType());
    assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    // The entry with bad data is dropped, leaving two URIs.
    assertEquals(2, uris.size());
    // The slash in "a/b.pdf" becomes a space, encoded in the URI as "a%20b.pdf".
    assertTrue(uris.get(0).toString().matches("content://io\\.talsanor\\.app\\.fileprovider/.*/a%20b\\.pdf"));
    assertArrayEquals("png".getBytes(), read(uris.get(1)));

    host.call("Native", "share", files("x.jpeg", "j"));
    send = host.started().getParcelableExtra(Intent.EXTRA_INTENT);
    // A single file goes out with ACTION_SEND, typed image/jpeg from its ".jpeg" name.
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    host.call("Native", "share", new JSONObject().put("text", "only text"));
    // Text with no files is sent as text/plain.
    assertEquals("text/plain", ((Intent) host.started().getParcelableExtra(Intent.EXTRA_INTENT)).getType());
    // When every file is bad and there is no text, nothing is left to send, and the reply is the
    // error "empty".
    assertEquals("empty", error(host.call("Native", "share", files("bad", null))));
  }

  @Test
  public void printPdfSpoolsTheWholeFirstFile() throws Exception {
    // Of the two files, only the first is printed.
    assertTrue(host.call("Native", "printPdf", files("score.pdf", "%PDF-1.4 whole", "b.pdf", "b"))
        .getJSONObject("data").getBoolean("printed"));
    String[] job = Shims.Spooler.JOBS.get(0);
    // The job name is the file name without ".pdf".
    assertEquals("score", job[0]);
    assertEquals("%PDF-1.4 whole", new String(Files.readAllBytes(new File(job[1]).toPath())));
    // With no files option, the call fails with "file".
    assertEquals("file", error(host.call("Native", "printPdf", new JSONObject())));
  }

  @Test
  public void previewViewsThePdfOrFallsBackToTheChooser() throws Exception {
    host.call("Native", "preview", files("score.pdf", "pdf"));
    Intent view = host.started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("application/pdf", view.getType());
    // The viewer gets a content URI whose bytes are the PDF's.
    assertArrayEquals("pdf".getBytes(), read(view.getData()));

    // No PDF viewer on the device: only the chooser can be started.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    Host.offer(new Intent(Intent.ACTION_CHOOSER));
    assertTrue(host.call("Native", "preview", files("score.pdf", "pdf")).getBoolean("success"));
    Intent send = host.started().getParcelableExtra(Intent.EXTRA_INTENT);
    // The fallback wraps a send of the file in the chooser, and the call still reports success.
    assertEquals(Intent.ACTION_SEND, send.getAction());
    // An empty files list also fails with "file".
    assertEquals("file", error(host.call("Native", "preview", files())));
  }

  @Test
  public void addEventOpensTheCalendarEditor() throws Exception {
    // The start carries a fraction: 1700000000000.7 becomes 1700000000000, so it is cut, not
    // rounded up.
    JSONObject event = new JSONObject().put("start", 1700000000000.7).put("end", 1700003600000L)
        .put("title", "Concert").put("location", "Hall").put("notes", "Bring scores");
    assertTrue(host.call("Native", "addEvent", event).getJSONObject("data").getBoolean("added"));
    Intent insert = host.started();
    assertEquals(Intent.ACTION_INSERT, insert.getAction());
    assertEquals(CalendarContract.Events.CONTENT_URI, insert.getData());
    assertEquals(1700000000000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    assertEquals(1700003600000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));
    assertEquals("Concert", insert.getStringExtra(CalendarContract.Events.TITLE));
    assertEquals("Bring scores", insert.getStringExtra(CalendarContract.Events.DESCRIPTION));

    // A start with no end fails with the message "time".
    assertEquals("time", error(host.call("Native", "addEvent", new JSONObject().put("start", 1))));
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    // With activity checks on and no calendar app, the reply is added false with unsupported true,
    // not an error.
    assertEquals("{\"added\":false,\"unsupported\":true}",
        host.call("Native", "addEvent", event).getJSONObject("data").toString());
  }
}
