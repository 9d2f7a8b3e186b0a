package io.talsanor.app;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.webkit.WebView;

import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Repaints the app chrome — window, webview, status bar and navigation bar — in a
 * single color passed from the web layer, and picks light or dark system bar icons
 * to match it.
 */
@CapacitorPlugin(name = "AppChrome")
public class AppChromePlugin extends Plugin {

  /**
   * Callers must be on the UI thread; web may be null, in which case only the window and bars are
   * painted.
   */
  static void paint(Activity activity, WebView web, int argb) {
    Window window = activity.getWindow();
    window.getDecorView().setBackgroundColor(argb);
    if (web != null) web.setBackgroundColor(argb);

    // Bar colors are only set below API 35; from there on the bars show the window backdrop.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
      window.setStatusBarColor(argb);
      window.setNavigationBarColor(argb);
    }
    // Perceived brightness; bright backgrounds get dark bar icons.
    boolean light = (Color.red(argb) * 299 + Color.green(argb) * 587 + Color.blue(argb) * 114) / 1000 > 140;
    // For the default #16181c, (22·299 + 24·587 + 28·114) / 1000 = 23, below 140, so the bar icons
    // stay light.
    WindowInsetsControllerCompat insets = new WindowInsetsControllerCompat(window, window.getDecorView());
    insets.setAppearanceLightStatusBars(light);
    insets.setAppearanceLightNavigationBars(light);
  }

  @PluginMethod
  public void setBackground(final PluginCall call) {
    String hex = call.getString("color", "#16181c");
    int color;
    try {
      // parseColor needs the leading '#', so a bare "ffcc00" is prefixed; an unparseable value
      // rejects the call.
      color = Color.parseColor(hex.startsWith("#") ? hex : "#" + hex);
    } catch (IllegalArgumentException e) {
      call.reject("color");
      return;
    }
    getActivity().runOnUiThread(() -> {
      paint(getActivity(), getBridge().getWebView(), color);
      call.resolve();
    });
  }
}
