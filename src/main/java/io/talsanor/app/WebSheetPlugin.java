/*
 * Shows a full-screen web page inside the app as a Dialog for the plugin named "WebSheet". open
 * checks the URL, accepting HTTPS on any host but HTTP only on loopback hosts, then moves to the
 * UI thread, where show builds a top bar with title, spinner and done button above a WebView.
 * Navigation stays in the sheet only while it remains on the starting host, and other hosts are
 * handed to the system. Every exit path goes through one guarded finish, which destroys the
 * WebView and resolves the call once.
 */
package io.talsanor.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.HashMap;

/**
 * 内置浏览器浮层：在 App 内打开一个全屏网页层。
 * 不开放任意 URL——只允许 HTTPS，以及环回地址（127.0.0.1 / localhost / 10.0.2.2）上的 HTTP。
 */
@CapacitorPlugin(name = "WebSheet")
public class WebSheetPlugin extends Plugin {
    /**
     * Shared palette: PAPER for backgrounds and system bars, INK for the title, SEAL for the done
     * button.
     */
    static final int PAPER = Color.rgb(0xF7, 0xF4, 0xEE);
    static final int INK = Color.rgb(0x1A, 0x1D, 0x24);
    static final int SEAL = Color.rgb(0xA8, 0x32, 0x2B);

    @PluginMethod
    public void open(PluginCall call) {
        String raw = call.getString("url");
        Uri url = raw == null ? null : Uri.parse(raw);
        String host = url == null ? null : url.getHost();
        boolean allowed = url != null && host != null &&
            ("https".equals(url.getScheme()) ||
             ("http".equals(url.getScheme()) &&
              ("127.0.0.1".equals(host) || "localhost".equals(host) ||
               "10.0.2.2".equals(host))));
        if (!allowed) {
            call.reject("url");
            return;
        }
        String title = call.getString("title", "");
        String done = call.getString("done", "Done");

        // show creates views and a dialog, so it has to run on the UI thread.
        getActivity().runOnUiThread(() -> show(call, url, title, done));
    }

    /**
     * Converts dp to whole pixels; on a display with density 2.0, dp(56) gives 112.
     */
    private int dp(float v) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
            getContext().getResources().getDisplayMetrics());
    }

    private void show(PluginCall call, Uri url, String title, String done) {
        Activity activity = getActivity();
        Dialog dialog = new Dialog(activity,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar);

        LinearLayout col = new LinearLayout(activity);
        col.setOrientation(LinearLayout.VERTICAL);
        col.setBackgroundColor(PAPER);

        // 顶栏：居中标题 + 右侧完成。
        FrameLayout bar = new FrameLayout(activity);
        bar.setBackgroundColor(PAPER);
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setTextColor(INK);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setGravity(Gravity.CENTER);
        // The title fills the full bar width and stays centred, while the button and spinner sit
        // over its ends inside the FrameLayout.
        bar.addView(titleView, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, dp(56)));
        TextView btn = new TextView(activity);
        btn.setText(done);
        btn.setTextColor(SEAL);
        btn.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        btn.setTypeface(Typeface.DEFAULT_BOLD);
        btn.setGravity(Gravity.CENTER);
        btn.setPadding(dp(16), 0, dp(16), 0);
        btn.setContentDescription(done);
        btn.setClickable(true);
        btn.setFocusable(true);
        FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT, dp(56), Gravity.CENTER_VERTICAL | Gravity.END);
        bar.addView(btn, btnParams);

        // 顶栏左侧转圈：随页面加载起停。
        ProgressBar spin = new ProgressBar(activity);
        FrameLayout.LayoutParams spinParams = new FrameLayout.LayoutParams(
            dp(22), dp(22), Gravity.CENTER_VERTICAL | Gravity.START);
        spinParams.leftMargin = dp(16);
        bar.addView(spin, spinParams);
        col.addView(bar, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, dp(56)));

        // 顶栏与页面分界线。
        View line = new View(activity);
        // Hairline of black at alpha 30/255, exactly 1 pixel tall rather than 1 dp.
        line.setBackgroundColor(Color.argb(30, 0, 0, 0));
        col.addView(line, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 1));

        WebView web = new WebView(activity);
        web.setBackgroundColor(PAPER);
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // With multiple windows off, target=_blank links and window.open load in this same
        // WebView.
        settings.setSupportMultipleWindows(false);
        web.setLongClickable(false);
        // 整个 WebView 屏蔽长按：吞掉 WebView 自带的长按菜单与选区。
        web.setOnLongClickListener(v -> true);
        // The starting host is captured once; every later navigation is compared against it.
        String home = url.getHost();
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri target = req.getUrl();
                // 站外链接交给系统打开，不在内置容器里加载。
                String scheme = target.getScheme();
                // Same-host, about: and blob: URLs load in place by returning false; anything else
                // goes to an external app, and returning true cancels the load here.
                if (!home.equals(target.getHost()) &&
                        !"about".equals(scheme) && !"blob".equals(scheme)) {
                    try {
                        activity.startActivity(new Intent(Intent.ACTION_VIEW, target)
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (ActivityNotFoundException ignored) {}
                    return true;
                }
                return false;
            }

            @Override
            public void onPageStarted(WebView view, String pageUrl, Bitmap icon) {
                spin.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String pageUrl) {
                spin.setVisibility(View.GONE);
            }
        });
        // Zero height with weight 1 makes the WebView fill whatever space the bar and line leave.
        col.addView(web, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));

        // Because the window no longer fits system windows, the column pads itself by the status
        // and navigation bar insets, then consumes them so children do not apply them again.
        ViewCompat.setOnApplyWindowInsetsListener(col, (v, insets) -> {
            Insets bars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(0, bars.top, 0, bars.bottom);
            return WindowInsetsCompat.CONSUMED;
        });

        dialog.setContentView(col);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawableResource(android.R.color.transparent);
            WindowCompat.setDecorFitsSystemWindows(window, false);
            // API 35+ 忽略系统栏着色请求，只在更低版本上着色。
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                window.setStatusBarColor(PAPER);
                window.setNavigationBarColor(PAPER);
            }
            WindowInsetsControllerCompat insetsController =
                new WindowInsetsControllerCompat(window, window.getDecorView());
            // Dark system-bar icons, so they stay visible on the light PAPER colour.
            insetsController.setAppearanceLightStatusBars(true);
            insetsController.setAppearanceLightNavigationBars(true);
        }

        // Promise 必得解决且只解决一次：把页面/对话框的每道退出都收拢到这里。
        final boolean[] closed = {false};
        // Dismissal can arrive from several paths, and the flag turns any repeat into a no-op.
        Runnable finish = () -> {
            if (closed[0]) return;
            closed[0] = true;
            web.destroy();
            call.resolve();
        };
        // The done button only dismisses; resolving happens in the dismiss listener, which covers
        // every way the dialog closes.
        btn.setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(d -> finish.run());
        dialog.setOnKeyListener((d, code, event) -> {
            // Acting only on ACTION_UP handles one back press once rather than on both key events.
            if (code == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                // 返回键先让网页后退，到根页才收起浮层。
                if (web.canGoBack()) web.goBack(); else dialog.dismiss();
                return true;
            }
            // The back key's down event is consumed as well, which keeps the dialog's own back
            // handling from closing it.
            return code == KeyEvent.KEYCODE_BACK;
        });

        HashMap<String, String> headers = new HashMap<>();
        // Extra headers passed to loadUrl apply only to this first request, not to later
        // navigations.
        headers.put("X-Yuefu-Sheet", "1");
        web.loadUrl(url.toString(), headers);
        dialog.show();
    }
}
