/*
 * Holds stateless static helpers used across the app: rounding and great-circle distance,
 * yyyy-MM-dd and HH:mm:ss formatting, device keys, progress wrappers and media capture. Captured
 * photos and voice notes are moved into the Capture folder under getBaseFolder(), the same folder
 * DataStore's backup copies. The capture methods show a blocking progress dialog while they write
 * and dispose it on each return path once it is shown. All values come from Display,
 * FileSystemStorage, AppSettings and AppBootstrap at call time.
 */
package app.store;

import com.codename1.capture.Capture;
import com.codename1.components.InfiniteProgress;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.codename1.location.Location;
import com.codename1.location.LocationManager;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.util.ImageIO;
import com.codename1.util.MathUtil;
import com.codename1.util.StringUtil;

import app.config.AppSettings;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Class which contains useful static member functions for the application
 *
 */
public class DataUtils {


    /**
     * Multiplies by 10 to the power decimalPlace, rounds and divides back, e.g. roundTo(3.14159,
     * 2) gives 314.159, then 314, then 3.14. A decimalPlace of 0 or less rounds to a whole number.
     */
    public static double roundTo(double value, int decimalPlace) {
        double powerOfTen = 1;
        while (decimalPlace-- > 0) {
            powerOfTen *= 10.0;
        }
        return Math.round(value * powerOfTen) / powerOfTen;
    }

    
    /**
     * Expects yyyy-MM-dd text and returns null when it does not parse.
     */
    public static Date parseDate(String dateStr) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            return sdf.parse(dateStr);
        } catch (ParseException pe) {
        }
        return null;
    }

    /**
     * Builds yyyy-MM-dd from the default calendar's fields, padding day and month to two digits,
     * e.g. day 7 of the third month ends in -03-07. The output matches the pattern parseDate
     * reads, and null gives null.
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return null;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String day = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
        if (day.length() != 2) {
            day = "0" + day;
        }
        String month = String.valueOf(cal.get(Calendar.MONTH) + 1);
        if (month.length() != 2) {
            month = "0" + month;
        }
        return cal.get(Calendar.YEAR) + "-" + month + "-" + day;
    }

    /**
     * Uses the same padding for a 24-hour time, e.g. 9:05:03 becomes 09:05:03. Unlike formatDate,
     * this method has no null check.
     */
    public static String formatTime(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        String hours = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
        if (hours.length() != 2) {
            hours = "0" + hours;
        }
        String mins = String.valueOf(cal.get(Calendar.MINUTE));
        if (mins.length() != 2) {
            mins = "0" + mins;
        }
        String secs = String.valueOf(cal.get(Calendar.SECOND));
        if (secs.length() != 2) {
            secs = "0" + secs;
        }
        return hours + ":" + mins + ":" + secs;
    }


    /**
     * Both progress helpers just delegate to AppBootstrap; callers pair them, as DataStore.backup
     * does in its finally block.
     */
    public static void showProgress() {
        AppBootstrap.showProgress();
    }

    public static void hideProgress() {
        AppBootstrap.hideProgress();
    }

    public static int getStorageStatus() {
        long capacity = Display.getInstance().getDisplayHeight();
        long totalCapacity = Display.getInstance().getDisplayWidth();
        if (capacity >= totalCapacity) return 1;
        return 0;
    }

    /**
     * The width is in pixels.
     */
    public static boolean isSmallDevice() {
        return Display.getInstance().getDisplayWidth() < 1000;
    }

    /**
     * Records audio and moves it to <base>/Capture/<millis><ext>, returning the new path or null.
     * On iOS, when recording was not yet requested, the user is told, the first capture is
     * discarded, the flag is set and null is returned.
     */
    public static String recordVoiceNote() {
        boolean firstCheck = false;
        if ("ios".equals(Display.getInstance().getPlatformName())) {
            boolean recordingRequested = AppBootstrap.isRecordingRequested(true);
            if (!recordingRequested) {
                Dialogs.showMessage("First Audio Recording", "Due to permission issues on iOS the first Recording will not be saved. Please hit Save immediatly and we will take care of the rest.");
                firstCheck = true;
            }
        }
        String fileName = Capture.captureAudio();
        if (firstCheck) {
            AppBootstrap.setRecordingRequested(true);
            Dialogs.showMessage("First Audio Recording", "Thank You!. You can now start using the voice notes as normal.");
            return null;
        } else if (!DataUtils.isBlank(fileName)) {
            Dialog dialog = DataUtils.showBlockingProgress();
            // The extension starts at the first dot after the last separator, e.g. /tmp/rec.m4a
            // gives .m4a; a path with no separator gets no extension.
            int extPos = fileName.lastIndexOf(FileSystemStorage.getInstance().getFileSystemSeparator());
            if (extPos != -1) {
                extPos = fileName.indexOf(".", extPos);
            }
            String ext = extPos == -1 ? "" : fileName.substring(extPos);
            if (ext != null) {
                ext.trim().length();
            }
            String newFilename = System.currentTimeMillis() + ext;
            String newName = (DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + newFilename);
            if (!DataUtils.isBlank(fileName)) {
                try {
                    InputStream is = FileSystemStorage.getInstance().openInputStream(fileName);
                    OutputStream fos = FileSystemStorage.getInstance().openOutputStream(newName);
                    Util.copy(is, fos);
                    // The source file is deleted only after the copy succeeds.
                    FileSystemStorage.getInstance().delete(fileName);
                } catch (IOException ex) {
                    dialog.dispose();
                    return null;
                }
                dialog.dispose();
                return newName;
            } else {
                dialog.dispose();
                return null;
            }
        }
        return null;
    }

    // Other name the callers use for captureImage.
    public static String capturePhoto() {
        return captureImage();
    }

    public static String captureImage() {
        return DataUtils.captureImageScaled(true);
    }

    /**
     * Takes a photo, optionally scales it to 500 pixels high, and saves it as PNG under
     * <base>/Capture/<millis><original extension>, returning that path or null. A photo that fails
     * to load returns null and leaves the captured file in place.
     */
    public static String captureImageScaled(boolean scale) {
        String fileName = Capture.capturePhoto();
        if (!DataUtils.isBlank(fileName)) {
            Dialog dialog = DataUtils.showBlockingProgress();
            Image img = null;
            try {
                img = Image.createImage(fileName);
                if (scale) {
                    img = DataUtils.scaleImage(img, 500, 1);
                }
            } catch (IOException ex) {
            }
            int extPos = fileName.lastIndexOf(".");
            String ext = extPos == -1 ? "" : fileName.substring(extPos);
            String newFilename = System.currentTimeMillis() + ext;
            String newName = (DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + newFilename);
            if (img != null) {
                try {
                    OutputStream os = FileSystemStorage.getInstance().openOutputStream(newName);
                    // The quality argument is 0.25 when scaling and 1 otherwise.
                    ImageIO.getImageIO().save(img, os, "png", scale ? 0.25f : 1f);
                    FileSystemStorage.getInstance().delete(fileName);
                } catch (IOException ex) {
                    dialog.dispose();
                    return null;
                }
                dialog.dispose();
                return newName;
            } else {
                dialog.dispose();
                return null;
            }
        }
        return null;
    }

    /**
     * Multiplies n in a loop power times, so a power of 0 or less gives 1.
     */
    public static double power(double n, int power) {
        double reVal = 1;
        for (int i = 1; i <= power; i++) {
            reVal = reVal * n;
        }
        return reVal;
    }

    public static String getDeviceKey() {
        return buildDeviceKey(false);
    }

    /**
     * With no user id, the key is "" unless the OS version is wanted; on a non-simulator device it
     * is then "-<platform>-<OSVer>", with "1.0" as the default version. With a user id, the user id
     * comes first, as in "<userId>-Simulator".
     */
    public static String buildDeviceKey(boolean inclOsVersion) {
        String key = "-Simulator";
        if (DataUtils.isBlank(AppSettings.getUserId())) {
            if (inclOsVersion) {
                if (!Display.getInstance().isSimulator()) {
                    key = "-" + Display.getInstance().getPlatformName() + "-" + Display.getInstance().getProperty("OSVer", "1.0");
                }
            } else {
                key = "";
            }
        } else {
            if (Display.getInstance().isSimulator()) {
                key = AppSettings.getUserId() + "-Simulator";
            } else {
                key = AppSettings.getUserId() + "-" + Display.getInstance().getPlatformName() + "-" + Display.getInstance().getProperty("OSVer", "1.0");
            }
        }
        return key;
    }

    /**
     * Shows an infinite progress dialog and returns it so the caller can dispose it when done.
     */
    public static Dialog showBlockingProgress() {
        InfiniteProgress installer = new InfiniteProgress();
        return  installer.showInfiniteBlocking();
    }

    /**
     * True for null, empty or whitespace-only text.
     */
    public static boolean isBlank(String str) {
        if(str == null) return true;
        return str.trim().length() == 0;
    }

    /**
     * Returns null when there is no location manager or the lookup throws an IOException.
     */
    public static Location getCurrentLocation() {
        LocationManager lm = LocationManager.getLocationManager();
        Location location = null;
        if (lm != null) {
            try {
                location = lm.getCurrentLocation();
            } catch (IOException ex) {
            }
            if (location != null) {
                return location;
            }
        }
        return null;
    }

    /**
     * Applies the haversine formula on a sphere of radius 6371 km and converts the result to
     * meters, so one degree of latitude comes out at about 111,195 m.
     */
    public static double distanceMeters(double latitude, double longitude, double toLatitude, double toLongitude) {
        final int radius = 6371;

        double distance = 0;
        double dLat = Math.toRadians(toLatitude - latitude);
        double dLong = Math.toRadians(toLongitude - longitude);

        double latRad = Math.toRadians(latitude);
        double toLatRad = Math.toRadians(toLatitude);

        double a = MathUtil.pow(Math.sin(dLat / 2), 2) +
                Math.cos(latRad) * Math.cos(toLatRad) * MathUtil.pow(Math.sin(dLong / 2), 2);
        double c = 2 * MathUtil.atan2(Math.sqrt(a), Math.sqrt(1 - a));

        distance = radius * c;
        distance *= 1000;

        return distance;
    }

    /**
     * Type 0 fits the width to size and type 1 fits the height, keeping the aspect ratio. For
     * example, a 2000x1500 image with size 500 and type 1 gets a scale of 1/3 and becomes 666x500.
     * Any other type leaves the scale at 0.
     */
    public static Image scaleImage(Image image, int size, int type) {
        int originalWidth = image.getWidth();
        int originalHeight = image.getHeight();
        double scale = 0;
        switch (type) {
            case 0:
                scale = (double) size / originalWidth;
                break;
            case 1:
                scale = (double) size / originalHeight;
                break;
            default:
        }
        int scaledWidth = (int) (originalWidth * scale);
        int scaledHeight = (int) (originalHeight * scale);
        return image.scaled(scaledWidth, scaledHeight);
    }

    /**
     * Joins the app home path, a separator, the app id with spaces turned into underscores, and a
     * trailing separator, e.g. an app id of My App gives <home>/My_App/. The trailing separator
     * lets callers append names directly.
     */
    public static String getBaseFolder() {
        return FileSystemStorage.getInstance().getAppHomePath() + FileSystemStorage.getInstance().getFileSystemSeparator() + StringUtil.replaceAll(AppBootstrap.getAppId(), " ", "_") + FileSystemStorage.getInstance().getFileSystemSeparator();
    }


}
