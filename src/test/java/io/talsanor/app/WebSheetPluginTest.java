package io.talsanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class WebSheetPluginTest {
  private final Host host = new Host(new Intent(Intent.ACTION_MAIN));

  /** Opens a sheet; gives its reply when the call was refused, else null with the sheet showing. */
  private JSONObject open(String url) throws Exception {
    host.post("WebSheet", "open", new JSONObject().put("url", url).put("title", "Help"));
    List<String> replies = host.settle(null);
    if (!replies.isEmpty()) return Host.message(replies.get(0));
    assertTrue(ShadowDialog.getLatestDialog().isShowing());
    return null;
  }

  private static <T extends View> List<T> views(Class<T> type) {
    return Host.find(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), type);
  }

  @Test
  public void openShowsTheSheetAndResolvesOnceOnDone() throws Exception {
    assertNull(open("https://example.org/page"));
    Dialog sheet = ShadowDialog.getLatestDialog();
    assertEquals("Help", views(TextView.class).get(0).getText().toString());
    TextView done = views(TextView.class).get(1);
    assertEquals("Done", done.getText().toString());
    WebView web = views(WebView.class).get(0);
    assertEquals("https://example.org/page", shadowOf(web).getLastLoadedUrl());
    assertEquals(Collections.singletonMap("X-Yuefu-Sheet", "1"), shadowOf(web).getLastAdditionalHttpHeaders());

    done.performClick();
    List<String> replies = host.settle(null);
    assertFalse(sheet.isShowing());
    assertEquals(1, replies.size());
    assertTrue(Host.message(replies.get(0)).getBoolean("success"));
    Host.back(sheet);
    sheet.dismiss();
    assertTrue(host.settle(null).isEmpty());
  }

  @Test
  public void onlyHttpsAndLoopbackHttpAreOpened() throws Exception {
    for (String url : new String[] { "http://example.org", "https:/no-host", "ftp://localhost/x", "file:///etc/hosts" }) {
      assertEquals(url, "url", open(url).getJSONObject("error").getString("message"));
    }
    for (String url : new String[] { "https://example.org", "http://localhost:3000/", "http://127.0.0.1/x", "http://10.0.2.2/" }) {
      assertNull(url, open(url));
      ShadowDialog.getLatestDialog().dismiss();
      assertTrue(Host.message(host.settle(null).get(0)).getBoolean("success"));
    }
  }

  @Test
  public void backGoesBackInThePageBeforeClosing() throws Exception {
    open("https://example.org/a");
    Dialog sheet = ShadowDialog.getLatestDialog();
    WebView web = views(WebView.class).get(0);
    shadowOf(web).setCanGoBack(true);
    Host.back(sheet);
    assertEquals(1, shadowOf(web).getGoBackInvocations());
    assertTrue(sheet.isShowing());
    shadowOf(web).setCanGoBack(false);
    Host.back(sheet);
    assertFalse(sheet.isShowing());
    assertEquals(1, host.settle(null).size());
  }

  @Test
  public void linksToAnotherHostGoToTheSystem() throws Exception {
    open("https://example.org/a");
    WebView web = views(WebView.class).get(0);
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://example.org/b")));
    assertNull(host.started());
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request("https://other.example/c")));
    Intent view = host.started();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    assertEquals("https://other.example/c", view.getDataString());
  }

  private static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    };
  }
}
