package emc.app.core.nativeinterface;

/**
 * Native QR/barcode scanner. scanQrCode starts a scan; the native side hands the code read to
 * app.store.ScanTask.setResult, or returns "QRDroid_Not_Installed" when the scanner app is missing.
 */
public interface QrScanner extends b.a.p.NativeInterface {
    String scanQrCode();
}
