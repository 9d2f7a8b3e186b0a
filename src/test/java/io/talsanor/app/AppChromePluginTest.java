/*
 * Checks AppChrome's setBackground through the bridge. A six-digit hex color, with or without '#',
 * repaints both the window's decor view and the bridge's web view. A pale color turns on light
 * status and navigation bar appearance, and a dark one turns it off. An unreadable color gets an
 * error and leaves the last color in place.
 */
package io.talsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import androidx.core.view.WindowInsetsControllerCompat;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppChromePluginTest {
  @Test
  public void setBackgroundRepaintsTheChromeAndPicksBarIcons() throws Exception {
    Host host = new Host(new Intent(Intent.ACTION_MAIN));
    Window window = host.activity.getWindow();
    WindowInsetsControllerCompat bars = new WindowInsetsControllerCompat(window, window.getDecorView());
    // A fresh window starts with light status bars off, so the later true shows that setBackground
    // set it.
    assertFalse(bars.isAppearanceLightStatusBars());

    assertTrue(host.call("AppChrome", "setBackground", new JSONObject().put("color", "ffcc00")).getBoolean("success"));
    // Six hex digits carry no alpha, so the color comes out opaque: "ffcc00" gives 0xFFFFCC00.
    assertEquals(0xFFFFCC00, ((ColorDrawable) window.getDecorView().getBackground()).getColor());
    assertEquals(0xFFFFCC00, shadowOf(host.web).getBackgroundColor());
    assertTrue(bars.isAppearanceLightStatusBars());
    assertTrue(bars.isAppearanceLightNavigationBars());

    host.call("AppChrome", "setBackground", new JSONObject().put("color", "#203040"));
    // The flag goes back to false, so each call works out the bar appearance again from its own
    // color.
    assertFalse(bars.isAppearanceLightNavigationBars());

    JSONObject bad = host.call("AppChrome", "setBackground", new JSONObject().put("color", "nope"));
    assertEquals("color", bad.getJSONObject("error").getString("message"));
    // The failed call left the web view on 0xFF203040, the color from the call before it.
    assertEquals(0xFF203040, shadowOf(host.web).getBackgroundColor());
  }
}
