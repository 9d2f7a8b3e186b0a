// Stand-in for ML Kit's document scanner (play-services-mlkit-document-scanner is not served):
// hands out the client that asks the system's scanner for a scan.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScanning {
  private GmsDocumentScanning() {}

  public static GmsDocumentScanner getClient(GmsDocumentScannerOptions options) {
    return new GmsDocumentScanner(options);
  }
}
