// Stand-in for ML Kit's document scanner (play-services-mlkit-document-scanner is not served):
// the options that NativePlugin sets, handed to the system's scanner as extras of its intent.
package com.google.mlkit.vision.documentscanner;

public final class GmsDocumentScannerOptions {
  public static final int RESULT_FORMAT_JPEG = 1;
  public static final int SCANNER_MODE_FULL = 1;

  final boolean galleryImportAllowed;
  final int pageLimit;
  final int[] resultFormats;
  final int scannerMode;

  private GmsDocumentScannerOptions(Builder b) {
    galleryImportAllowed = b.galleryImportAllowed;
    pageLimit = b.pageLimit;
    resultFormats = b.resultFormats;
    scannerMode = b.scannerMode;
  }

  public static final class Builder {
    private boolean galleryImportAllowed;
    private int pageLimit;
    private int[] resultFormats = { RESULT_FORMAT_JPEG };
    private int scannerMode = SCANNER_MODE_FULL;

    public Builder setGalleryImportAllowed(boolean allowed) {
      galleryImportAllowed = allowed;
      return this;
    }

    public Builder setPageLimit(int limit) {
      pageLimit = limit;
      return this;
    }

    public Builder setResultFormats(int... formats) {
      resultFormats = formats;
      return this;
    }

    public Builder setScannerMode(int mode) {
      scannerMode = mode;
      return this;
    }

    public GmsDocumentScannerOptions build() {
      return new GmsDocumentScannerOptions(this);
    }
  }
}
