/*
 * Gives the web layer, through a Capacitor plugin named "Native", document scanning, a microphone
 * permission check, launching of the settings screen and other apps, file sharing, printing, PDF
 * preview and calendar inserts. Scanning takes two steps: scanDocument stores the pending call in
 * scanCall and starts the scanner through the launcher registered in load, and onScanned later
 * copies the pages into the cache and resolves that stored call. share, printPdf and preview all
 * begin with files(), which decodes base64 entries into a fresh cache directory; files handed to
 * other apps travel as FileProvider content URIs with read grants. Several methods resolve with a
 * flag instead of rejecting when no app handles the intent.
 */
package io.talsanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.Settings;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanner;
import com.google.mlkit.vision.documentscanner.GmsDocumentScannerOptions;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanning;
import com.google.mlkit.vision.documentscanner.GmsDocumentScanningResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONObject;

/**
 * 一揽子系统能力：扫描仪、麦克风权限、
 * 打开系统设置与外部应用、文件分享与打印预览、日历事件。
 */
@CapacitorPlugin(name = "Native")
public class NativePlugin extends Plugin {

    /**
     * Pending scan call, held between launching the scanner and receiving its result; onScanned
     * clears it so each result resolves at most one call.
     */
    private PluginCall scanCall;
    private ActivityResultLauncher<IntentSenderRequest> scanLauncher;

    @Override
    public void load() {
        // The launcher is registered here rather than in scanDocument because AndroidX requires
        // result launchers to be registered before the activity is started.
        scanLauncher = getActivity().registerForActivityResult(
                new ActivityResultContracts.StartIntentSenderForResult(),
                result -> onScanned(result));
    }

    // ── 扫描仪（ML Kit 文档扫描） ───────────────
    @PluginMethod
    public void scanDocument(PluginCall call) {
        // Camera only with no gallery import, at most 40 pages, JPEG output only, full scanner
        // mode.
        GmsDocumentScannerOptions options = new GmsDocumentScannerOptions.Builder()
                .setGalleryImportAllowed(false)
                .setPageLimit(40)
                .setResultFormats(GmsDocumentScannerOptions.RESULT_FORMAT_JPEG)
                .setScannerMode(GmsDocumentScannerOptions.SCANNER_MODE_FULL)
                .build();
        GmsDocumentScanner scanner = GmsDocumentScanning.getClient(options);
        // Obtaining the scan intent is asynchronous; on failure the call resolves with empty paths
        // and unsupported set to true instead of rejecting.
        scanner.getStartScanIntent(getActivity())
                .addOnSuccessListener(sender -> {
                    // Stored just before launching so onScanned can find the call when the result
                    // arrives.
                    scanCall = call;
                    scanLauncher.launch(new IntentSenderRequest.Builder(sender).build());
                })
                .addOnFailureListener(e -> {
                    JSObject r = new JSObject();
                    r.put("paths", new JSArray());
                    r.put("unsupported", true);
                    call.resolve(r);
                });
    }

    private void onScanned(ActivityResult result) {
        // The call is taken and the field cleared first; a null call means no scan is pending, so
        // the result is ignored.
        PluginCall call = scanCall;
        scanCall = null;
        if (call == null) return;
        JSArray paths = new JSArray();
        // A cancelled or failed scan yields null here, and the call resolves with an empty paths
        // array.
        GmsDocumentScanningResult scanned = result.getResultCode() == Activity.RESULT_OK
                ? GmsDocumentScanningResult.fromActivityResultIntent(result.getData())
                : null;
        if (scanned != null && scanned.getPages() != null) {
            // Each scan gets its own randomly named directory, so pages from different scans never
            // overwrite each other.
            File dir = new File(getContext().getCacheDir(), "scan-" + UUID.randomUUID());
            dir.mkdirs();
            // n is incremented before it is used, so numbering starts at 1 and follows page
            // position even when a page is skipped: if page 2 fails, the results are page-1.jpg
            // and page-3.jpg.
            int n = 0;
            for (GmsDocumentScanningResult.Page page : scanned.getPages()) {
                n++;
                File out = new File(dir, "page-" + n + ".jpg");
                try (InputStream in = getContext().getContentResolver()
                             .openInputStream(page.getImageUri());
                     FileOutputStream fos = new FileOutputStream(out)) {
                    // With no input stream the page is skipped and its path is not added.
                    if (in == null) continue;
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = in.read(buffer)) > 0) fos.write(buffer, 0, read);
                    // The path is added only after the whole copy succeeds, so a page that fails
                    // partway is left out of the result.
                    paths.put(out.getAbsolutePath());
                } catch (Exception e) {
                    // 单页失败不影响其他页
                }
            }
        }
        // Always resolves, possibly with an empty array.
        JSObject r = new JSObject();
        r.put("paths", paths);
        call.resolve(r);
    }

    // ── 麦克风：查询录音权限状态 ──────────────────
    @PluginMethod
    public void micStatus(PluginCall call) {
        // Reports "prompt" whenever the permission is not granted, so a denied state is not told
        // apart from one never asked.
        boolean granted = ContextCompat.checkSelfPermission(
                getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
        JSObject r = new JSObject();
        r.put("status", granted ? "granted" : "prompt");
        call.resolve(r);
    }

    // ── 打开本 App 的系统设置页 ────────────────
    @PluginMethod
    public void openSettings(PluginCall call) {
        // Opens this app's details screen; NEW_TASK lets startActivity work when the context is
        // not an Activity.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", getContext().getPackageName(), null));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            getContext().startActivity(intent);
        } catch (ActivityNotFoundException ignored) {
        }
        // Resolves even when no settings screen could be opened.
        call.resolve();
    }

    // ── 打开其它应用：package: 前缀按包名启动，否则按 URL 打开 ──────────
    @PluginMethod
    public void openApp(PluginCall call) {
        String uri = call.getString("url");
        if (uri == null) {
            call.reject("url");
            return;
        }
        // "package:org.sample.viewer" launches that package's launcher activity; any other string
        // is opened as a VIEW URI.
        if (uri.startsWith("package:")) {
            String pkg = uri.substring("package:".length());
            Intent launch = getContext().getPackageManager()
                    .getLaunchIntentForPackage(pkg);
            // Null when the package is not installed or has no launcher activity.
            if (launch == null) {
                call.resolve(new JSObject().put("opened", false));
                return;
            }
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(launch);
            call.resolve(new JSObject().put("opened", true));
            return;
        }
        try {
            // Any non-package string, such as a tel: or mailto: URI, is parsed and viewed; opened
            // is false when no app can handle it.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getActivity().startActivity(intent);
            call.resolve(new JSObject().put("opened", true));
        } catch (ActivityNotFoundException e) {
            call.resolve(new JSObject().put("opened", false));
        }
    }

    // ── 分享：走系统分享面板 ────────────────────
    private ArrayList<File> files(PluginCall call) {
        // Writes each {name, data} entry, data being base64, into a new share-<uuid> cache
        // directory. Slashes in names become spaces so a name cannot create a subdirectory
        // ("a/b.pdf" becomes "a b.pdf"), and a missing or empty name becomes score.pdf. Malformed
        // entries are skipped silently, so the list may be shorter than the input.
        ArrayList<File> out = new ArrayList<>();
        JSArray list = call.getArray("files", new JSArray());
        File dir = new File(getContext().getCacheDir(), "share-" + UUID.randomUUID());
        dir.mkdirs();
        for (int i = 0; i < list.length(); i++) {
            try {
                JSONObject f = list.getJSONObject(i);
                String name = f.optString("name", "score.pdf").replace("/", " ");
                if (name.isEmpty()) name = "score.pdf";
                byte[] data = Base64.decode(f.getString("data"), Base64.DEFAULT);
                File file = new File(dir, name);
                try (OutputStream os = new FileOutputStream(file)) {
                    os.write(data);
                }
                out.add(file);
            } catch (Exception ignored) {
            }
        }
        return out;
    }

    /**
     * The authority is the package name plus ".fileprovider" and has to match the FileProvider
     * authority the app declares.
     */
    private Uri uriOf(File f) {
        Context ctx = getContext();
        return FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", f);
    }

    /**
     * Picks a MIME type by extension, ignoring case: "Scan.JPEG" gives image/jpeg, and unknown
     * extensions give application/octet-stream.
     */
    private static String typeOf(String name) {
        String n = name.toLowerCase();
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".ics")) return "text/calendar";
        if (n.endsWith(".png")) return "image/png";
        if (n.endsWith(".jpg") || n.endsWith(".jpeg")) return "image/jpeg";
        return "application/octet-stream";
    }

    /**
     * Rejects "empty" only when there are neither files nor text. Several files use SEND_MULTIPLE
     * typed by the first file's extension, so a PDF followed by a PNG is sent as application/pdf.
     * One file uses SEND with that file's type, and text alone is sent as text/plain.
     */
    @PluginMethod
    public void share(PluginCall call) {
        ArrayList<File> found = files(call);
        String text = call.getString("text", "");
        if (found.isEmpty() && (text == null || text.isEmpty())) {
            call.reject("empty");
            return;
        }
        Intent intent;
        if (found.size() > 1) {
            intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            ArrayList<Uri> uris = new ArrayList<>();
            for (File f : found) uris.add(uriOf(f));
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            intent.setType(typeOf(found.get(0).getName()));
        } else if (found.size() == 1) {
            intent = new Intent(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_STREAM, uriOf(found.get(0)));
            intent.setType(typeOf(found.get(0).getName()));
        } else {
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
        }
        if (text != null && !text.isEmpty()) intent.putExtra(Intent.EXTRA_TEXT, text);
        // Read permission is granted on both the inner intent and the chooser so the chosen app
        // can open the content URIs.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(intent, null);
        chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(chooser);
                // Resolves once the chooser opens, so completed and the empty activity say nothing
                // about what the user picked.
                call.resolve(new JSObject().put("completed", true).put("activity", ""));
            } catch (ActivityNotFoundException e) {
                call.reject("no share target");
            }
        });
    }

    // ── 打印：第一个文件走系统打印对话框 ─────────────────────
    @PluginMethod
    public void printPdf(PluginCall call) {
        ArrayList<File> files = files(call);
        if (files.isEmpty()) {
            call.reject("file");
            return;
        }
        File file = files.get(0);
        // Only a lowercase ".pdf" suffix is stripped: "Score.pdf" gives job "Score", while
        // "Score.PDF" stays as it is.
        String jobName = file.getName().replaceAll("\\.pdf$", "");
        getActivity().runOnUiThread(() -> {
            PrintManager pm = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);
            // The adapter passes the file's bytes through unchanged; layout reports a
            // document-type file with no page count and always marks the layout as changed.
            pm.print(jobName, new PrintDocumentAdapter() {
                @Override
                public void onLayout(PrintAttributes old, PrintAttributes now,
                                     CancellationSignal cancel, LayoutResultCallback cb,
                                     Bundle extras) {
                    if (cancel.isCanceled()) {
                        cb.onLayoutCancelled();
                        return;
                    }
                    cb.onLayoutFinished(new PrintDocumentInfo.Builder(file.getName())
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(), true);
                }

                @Override
                public void onWrite(PageRange[] pages, ParcelFileDescriptor dest,
                                    CancellationSignal cancel, WriteResultCallback cb) {
                    try (InputStream in = new FileInputStream(file);
                         OutputStream out = new FileOutputStream(dest.getFileDescriptor())) {
                        byte[] buffer = new byte[65536];
                        int read;
                        while ((read = in.read(buffer)) > 0) out.write(buffer, 0, read);
                        // Reports all pages whatever range was requested, since the whole file was
                        // copied.
                        cb.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
                    } catch (Exception e) {
                        cb.onWriteFailed(e.getMessage());
                    }
                }
            }, null);
            // Resolves as soon as the print flow has been handed off, not after printing finishes.
            call.resolve(new JSObject().put("printed", true));
        });
    }

    @PluginMethod
    public void preview(PluginCall call) {
        ArrayList<File> files = files(call);
        if (files.isEmpty()) {
            call.reject("file");
            return;
        }
        File file = files.get(0);
        // Only the first file is previewed, and it is always labelled application/pdf whatever its
        // extension.
        Uri uri = uriOf(file);
        getActivity().runOnUiThread(() -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/pdf");
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                getActivity().startActivity(intent);
            } catch (ActivityNotFoundException e) {
                // 手机没有 PDF 阅读器：用分享面板兜底
                Intent share = new Intent(Intent.ACTION_SEND)
                        .setType("application/pdf")
                        .putExtra(Intent.EXTRA_STREAM, uri)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // If the share chooser also fails nothing more is tried, and the call still
                // resolves.
                try { getActivity().startActivity(Intent.createChooser(share, null)); }
                catch (ActivityNotFoundException ignored) {}
            }
            call.resolve();
        });
    }

    // ── 加入日历：唤出系统日历编辑页 ────────────────
    @PluginMethod
    public void addEvent(PluginCall call) {
        // start and end are read as numbers from the raw call data; a missing or non-numeric value
        // becomes NaN and leads to rejection with "time".
        double start = call.getData().optDouble("start", Double.NaN);
        double end = call.getData().optDouble("end", Double.NaN);
        if (Double.isNaN(start) || Double.isNaN(end)) {
            call.reject("time");
            return;
        }
        // The values are truncated to long epoch milliseconds, for example 1.7e12 becomes
        // 1700000000000; title, location and notes default to empty strings.
        Intent intent = new Intent(Intent.ACTION_INSERT)
                .setData(Events.CONTENT_URI)
                .putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, (long) start)
                .putExtra(CalendarContract.EXTRA_EVENT_END_TIME, (long) end)
                .putExtra(Events.TITLE, call.getString("title", ""))
                .putExtra(Events.EVENT_LOCATION, call.getString("location", ""))
                .putExtra(Events.DESCRIPTION, call.getString("notes", ""));
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(intent);
                call.resolve(new JSObject().put("added", true));
            } catch (ActivityNotFoundException e) {
                // added true only means the calendar editor opened, not that the user saved the
                // event; with no calendar app the result is added false with unsupported true.
                call.resolve(new JSObject().put("added", false).put("unsupported", true));
            }
        });
    }
}
