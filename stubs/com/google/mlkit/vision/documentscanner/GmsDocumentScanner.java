// Stand-in for ML Kit's document scanner (play-services-mlkit-document-scanner is not served):
// the scan is asked of whichever activity of the system takes ACTION_SCAN.
package com.google.mlkit.vision.documentscanner;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GmsDocumentScanner {
  /** The intent the device's scanner answers, with the scanned pages as the result's ClipData. */
  public static final String ACTION_SCAN = "com.google.mlkit.vision.documentscanner.SCAN";

  private final GmsDocumentScannerOptions options;

  GmsDocumentScanner(GmsDocumentScannerOptions options) {
    this.options = options;
  }

  /** Fails when no activity of the system can take the scan. */
  public Task<IntentSender> getStartScanIntent(Activity activity) {
    Intent scan = new Intent(ACTION_SCAN)
        .putExtra("galleryImportAllowed", options.galleryImportAllowed)
        .putExtra("pageLimit", options.pageLimit)
        .putExtra("resultFormats", options.resultFormats)
        .putExtra("scannerMode", options.scannerMode);
    if (scan.resolveActivity(activity.getPackageManager()) == null) {
      return Tasks.forException(new IllegalStateException("no document scanner on this device"));
    }
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, scan,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT).getIntentSender());
  }
}
