package com.tormerix.zbar;

import com.tormerix.zxing.MipcaActivityCapture;

/**
 * Scan screen started by ScanBinder.startScanZbar; decodes and answers like MipcaActivityCapture.
 */
public class ZbarScanActivity extends MipcaActivityCapture {
}
