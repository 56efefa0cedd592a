/*
 * Gates checklist and route features on the server app id from AppBootstrap. isAvailableFor,
 * isSupportedAndReady and launchForType first require a non-blank id and show a dialog when it is
 * blank; isSupportedAndReady and launchForType also require the data download to be complete. The
 * per-feature flags all reduce to whether the id is "WAIDLER".
 */
package emc.userapp.checklist2;

import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;

import emc.userapp.delivery.RouteScreen;

public class RouteValidator {
    
    /**
     * Keys 1, 2 and 3 give false for "WAIDLER"; any other key, or any other non-blank id, gives
     * true.
     */
    public static boolean isAvailableFor(int key) {
        String serverAppId = AppBootstrap.getServerAppId();
        if (DataUtils.isBlank(serverAppId)) {
            Dialogs.showMessage("Not Available", "Implementation and setup required.");
            return false;
        }

        switch (key) {
            case 1:                
                switch (serverAppId) {
                    case "WAIDLER":
                        return false;
                }
                break;
                
            case 2:
                switch (serverAppId) {
                    case "WAIDLER":
                        return false;
                }
                break;
                
            case 3:
                switch (serverAppId) {
                    case "WAIDLER":
                        return false;
                }
                break;
        }        
        return true;
    }    

    public static boolean isSupportedAndReady() {
        String serverAppId = AppBootstrap.getServerAppId();
        if (DataUtils.isBlank(serverAppId)) {
            Dialogs.showMessage("Not Available", "Implementation and setup required.");
            return false;
        }
        
        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete. ");
            return false;            
        }
        
        // Only "WAIDLER" passes; "VER" and every other id return false without a dialog, unlike
        // the blank and download checks above.
        switch (serverAppId) {
            case "WAIDLER":
                break;
                
            case "VER":            
                return false;
                
            default:
                return false;
        }
        
        return true;
    }
    
    /**
     * WAIDLER works collections only, with part linking on the collected items (and the full trip
     * upload), and has no machine readings (isAvailableFor(3) is false for it).
     */
    public static boolean isCollectionOnly() {
        // Calling equals on the literal means a null id gives false.
        return "WAIDLER".equals(AppBootstrap.getServerAppId());
    }

    /**
     * These three flags share the same id test as isCollectionOnly.
     */
    public static boolean isPartLinkEnabled() {
        return isCollectionOnly();
    }

    public static boolean isStrictMode() {
        return isCollectionOnly();
    }

    public static boolean isMachineHoursExempt() {
        return isCollectionOnly();
    }

    public static void launchForType(int key) {
        String serverAppId = AppBootstrap.getServerAppId();
        if (DataUtils.isBlank(serverAppId)) {
            Dialogs.showMessage("Not Available", "Implementation and setup required.");
            return;
        }

        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete. ");
            return;            
        }

        // Only key 0 acts: "VER" and "WAIDLER" open RouteScreen, other ids get a message, and any
        // other key returns silently.
        switch (key) {
            case 0:
                switch (serverAppId) {
                    case "VER":
                    case "WAIDLER":
                        break;
                        
                    default:
                        Dialogs.showMessage("Not Available", "Implementation and setup required.");
                        return;
                }
                
                new RouteScreen();
                break;        
        }
    }
}
