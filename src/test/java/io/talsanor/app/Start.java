package io.talsanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: MainActivity under Robolectric, the Android host here, driven by a file of calls
 * (mvn test -Dtest=Start -Dcalls=FILE), one JSON object a line:
 * {"pluginId","methodName","options"} is posted to the bridge as the web layer posts it;
 * {"share":[paths]} shares files of this machine (at launch when it comes first, else to the
 * running app); {"answer":[paths]} answers the picker or scanner the app opened with those files
 * (a folder for the tree picker), {"answer":null} cancels it; {"press":"done"|"back"} presses
 * the web sheet's Done button or back. It prints every message the bridge sends to the web view,
 * every activity the app starts, each print job, what setBackground and WebSheet.open leave on
 * screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
  private Host host;
  private int jobs;
  private Dialog sheet;

  @Test
  public void run() throws Exception {
    for (String text : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
      if (text.isBlank()) continue;
      System.out.println("> " + text);
      JSONObject line = new JSONObject(text);
      String id = null;
      if (line.has("share")) {
        Intent share = Host.share(files(line.getJSONArray("share")));
        if (host == null) launch(share);
        else host.controller.newIntent(share);
      } else {
        if (host == null) launch(new Intent(Intent.ACTION_MAIN));
        if (line.has("answer")) {
          host.answer(line.isNull("answer") ? null : files(line.getJSONArray("answer")));
        } else if (line.has("press")) {
          press(line.getString("press"));
        } else {
          id = host.post(line.getString("pluginId"), line.getString("methodName"),
              line.optJSONObject("options") != null ? line.getJSONObject("options") : new JSONObject());
        }
      }
      show(id, "AppChrome".equals(line.optString("pluginId")));
    }
  }

  /** Starts the app on a device with a document scanner. */
  private void launch(Intent intent) {
    System.out.println("> (launching " + Host.describe(intent) + ")");
    Host.scanner();
    host = new Host(intent);
  }

  private static List<File> files(JSONArray paths) throws Exception {
    List<File> out = new ArrayList<>();
    for (int i = 0; i < paths.length(); i++) out.add(new File(paths.getString(i)).getAbsoluteFile());
    return out;
  }

  private void press(String key) {
    if ("done".equals(key)) {
      List<TextView> texts = Host.find(sheet.findViewById(android.R.id.content), TextView.class);
      texts.get(1).performClick();
    } else {
      Host.back(sheet);
    }
  }

  private void show(String id, boolean chrome) {
    for (String script : host.settle(id)) System.out.println("web view <- " + script);
    for (Intent i; (i = host.started()) != null; ) System.out.println("system <- start " + Host.describe(i));
    for (; jobs < Shims.Spooler.JOBS.size(); jobs++) {
      String[] job = Shims.Spooler.JOBS.get(jobs);
      System.out.println("system <- print job \"" + job[0] + "\": " + new File(job[1]).length()
          + " bytes written to " + job[1]);
    }
    Dialog latest = ShadowDialog.getLatestDialog();
    if (latest != null && latest != sheet && latest.isShowing()) {
      sheet = latest;
      List<TextView> texts = Host.find(sheet.findViewById(android.R.id.content), TextView.class);
      WebView web = Host.find(sheet.findViewById(android.R.id.content), WebView.class).get(0);
      System.out.println("screen <- sheet titled \"" + texts.get(0).getText() + "\", button \""
          + texts.get(1).getText() + "\", web view loading " + shadowOf(web).getLastLoadedUrl()
          + " with headers " + shadowOf(web).getLastAdditionalHttpHeaders());
    }
    if (chrome) {
      System.out.println(String.format("screen <- window #%06X, web view #%06X",
          ((ColorDrawable) host.activity.getWindow().getDecorView().getBackground()).getColor() & 0xFFFFFF,
          shadowOf(host.web).getBackgroundColor() & 0xFFFFFF));
    }
  }
}
