/*
 * Starting MainActivity paints the window and web view in the dark color 0xFF16181C and registers
 * four plugins: Native, FolderImport, WebSheet and AppChrome. One call to each gets a reply, which
 * is what the test relies on to show the plugin is there.
 */
package io.talsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  @Test
  public void startsWithTheFourPluginsOnDarkChrome() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN));
    // Matches the "#16181c" set again at the end, so that last call keeps the same color.
    assertEquals(0xFF16181C, ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor());
    assertEquals(0xFF16181C, shadowOf(host.web).getBackgroundColor());
    // Each plugin answers by its name; an unknown name would get no reply at all.
    assertEquals("prompt", host.call("Native", "micStatus", new JSONObject()).getJSONObject("data").getString("status"));
    assertEquals(0, host.call("FolderImport", "takeShared", new JSONObject()).getJSONObject("data").getJSONArray("files").length());
    // Calling open without a url fails with the message "url", but the error reply still proves
    // WebSheet answered.
    assertEquals("url", host.call("WebSheet", "open", new JSONObject()).getJSONObject("error").getString("message"));
    assertTrue(host.call("AppChrome", "setBackground", new JSONObject().put("color", "#16181c")).getBoolean("success"));
  }
}
