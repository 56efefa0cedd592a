package app.store;

import com.codename1.system.NativeLookup;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;

import app.config.AppSettings;
import app.dialogs.Dialogs;
import emc.app.core.nativeinterface.QrScanner;

/**
 * Runs a code scan through the native scanner and waits until a result is set.
 */
public class ScanTask implements Runnable {

    /**
     * A single static instance links scanCode to setResult. A new scan replaces it and ends the
     * wait of the one before, so a result set during an overlapping scan goes to the newest task.
     */
    private static ScanTask instance;
    
    private final QrScanner scanner;
    private String result;
    private volatile boolean waiting;

    private ScanTask() throws Exception {
        scanner = NativeLookup.create(QrScanner.class);
    }

    // Other name the callers use for checkHardwareScanner.
    public static void start() {
        checkHardwareScanner();
    }

    public static void checkHardwareScanner() {
        // The ask-physical-scanner flag is the "not yet asked" marker. The answer is stored as the
        // physical-scanner flag, and clearing the flag makes sure the question is asked once.
        if (AppSettings.isAskPhysicalScanner()) {
            String choice = Dialogs.askChoice("Physical Scanner", "Does your device have a Hardware Scanner built in?", "Yes", "No");

            if ("Yes".equals(choice)) {
                AppSettings.setPhysicalScanner(true);
            } else {
                AppSettings.setPhysicalScanner(false);
            }

            AppSettings.setAskPhysicalScanner(false);
            AppSettings.saveStore();            
            Dialogs.showMessage("Physical Scanner", "You can change this at any time by going to Setting in the side menu.");
        }
    }
    
    /**
     * Scans a code, or asks for it to be entered by hand when scanning is not supported.
     * 
     * @return String As read by the scanner or entered by hand.
     * @throws Exception if the scanner cannot be looked up
     */
    public static String scanCode() throws Exception {
        
        if (instance != null) {
            instance.waiting = false;
        }
        instance = new ScanTask();
        
        if (instance.getScanner() == null || !instance.getScanner().isSupported()) {
            instance.result = Dialogs.promptText("Scan", "Scanning not supported. Please enter the value manually.", 0);            
        } else {
            // The scan runs through Display.invokeAndBlock. The result is returned straight after this call, so
            // it holds a value only if setResult ran before invokeAndBlock returned.
            Display.getInstance().invokeAndBlock(instance);
        }
        
        return instance.result;
    }

    public static void setResult(String result) {
        instance.result = result;
        instance.waiting = false;
    }
    
    /**
     * @return the scanner
     */
    public QrScanner getScanner() {
        return scanner;
    }

    @Override
    public void run() {
        waiting = true;
        
        String result = scanner.scanQrCode();
        
        // This sentinel string from the native scanner means the required scanner app is missing.
        // The user is offered an install, and run ends without waiting.
        if (result != null && result.equals("QRDroid_Not_Installed")) {
            if (Dialog.show("QR Droid Required", "Please install QR Droid", "Install", null)) {
                Display.getInstance().execute("https://play.google.com/store/apps/details?id=la.droid.qr&hl=en");
            }
            
            return;
        }
        
        // This loop polls every 100 ms until setResult clears the flag. An interrupt is swallowed
        // and polling continues.
        while (waiting) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
        }
    }    
}
