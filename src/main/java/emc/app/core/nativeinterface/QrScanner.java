package emc.app.core.nativeinterface;

import com.codename1.system.NativeInterface;

/**
 * Native QR/barcode scanner. scanQrCode starts a scan; the native side hands the code read to
 * app.store.ScanTask.setResult, or returns "QRDroid_Not_Installed" when the scanner app is missing.
 */
public interface QrScanner extends NativeInterface {
    /**
     * Callers compare the returned value with "QRDroid_Not_Installed". The scanned code itself
     * arrives through ScanTask.setResult.
     */
    String scanQrCode();
}
