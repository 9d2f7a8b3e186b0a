package io.talsanor.app;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part that Robolectric lacks, named in robolectric.properties: a service worker
 * controller for Capacitor's bridge, a web view that keeps every script evaluated in it, and a
 * print spooler.
 */
public final class Shims {
  private Shims() {}

  @Implements(ServiceWorkerController.class)
  public static class ServiceWorkers {
    @Implementation
    protected static ServiceWorkerController getInstance() {
      return new ServiceWorkerController() {
        @Override
        public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
          return null;
        }

        @Override
        public void setServiceWorkerClient(ServiceWorkerClient client) {}
      };
    }
  }

  /** Every script the app evaluates in a web view, in order: the bridge's replies and events. */
  @Implements(WebView.class)
  public static class Scripts extends ShadowWebView {
    static final List<String> ALL = new CopyOnWriteArrayList<>();

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
      ALL.add(script);
      super.evaluateJavascript(script, callback);
    }
  }

  /** Runs each print job's layout and write, as a print spooler does, into a file of its own. */
  @Implements(PrintManager.class)
  public static class Spooler {
    /** Each job as its name and the file its bytes went to. */
    static final List<String[]> JOBS = new CopyOnWriteArrayList<>();

    @Implementation
    protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
      try {
        File out = File.createTempFile("print-", ".pdf");
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(out,
            ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_TRUNCATE);
        adapter.onStart();
        adapter.onLayout(null, attributes, new CancellationSignal(), new PrintDocumentAdapter.LayoutResultCallback() {
          @Override
          public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
            adapter.onWrite(new PageRange[] { PageRange.ALL_PAGES }, fd, new CancellationSignal(),
                new PrintDocumentAdapter.WriteResultCallback() {
                  @Override
                  public void onWriteFinished(PageRange[] pages) {
                    JOBS.add(new String[] { name, out.getPath() });
                  }
                });
          }
        }, new Bundle());
        adapter.onFinish();
        fd.close();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
      return null;
    }
  }
}
