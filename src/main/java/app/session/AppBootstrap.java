/*
 * Acts as the app-wide static hub and lifecycle base for a Codename One app: it keeps the server
 * connection settings, form classes, sync flags, geofence configuration and the local DataStore in
 * static fields that the rest of the app reads through getters. onCreate registers the built-in
 * tables, decides from a per-version marker folder whether to wipe local files, then opens the
 * database and restores the saved connection row. onStart either reshows the captured form and
 * restarts the download poll, or on a cold start chooses among the splash, first-run, dashboard,
 * home and login forms. Background work follows one path: startDataDownload sets syncPending and
 * schedules a Timer, each tick calls sendSyncEvent, runBackgroundSync decides whether to upload
 * (flushQueue) and download (performSync), and runSyncPass does a forced pass that cancels the
 * poll first and restarts it afterwards unless it logged out. Parameters fetched from the server
 * drive the sync interval and the version prompts.
 */
package app.session;

import com.codename1.components.SpanLabel;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Log;
import com.codename1.io.Util;
import com.codename1.location.Geofence;
import com.codename1.location.Location;
import com.codename1.location.LocationManager;
import com.codename1.notifications.LocalNotification;
import com.codename1.push.Push;
import com.codename1.system.NativeLookup;
import com.codename1.ui.CN;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Image;
import com.codename1.ui.TextArea;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.plaf.UIManager;
import com.codename1.ui.util.Resources;
import com.codename1.util.EasyThread;
import com.codename1.util.RunnableWithResultSync;

import app.config.AppSettings;
import app.geofence.CurrentGeofencingTable;
import app.geofence.GeofenceHandler;
import app.geofence.GeofencePoint;
import app.geofence.GeofencingLogTable;
import subscriptions.NavigationState;
import app.soap.SoapRequest;
import app.store.DataStore;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.SortOrder;
import c.a.a.i.e.sql.StatementType;
import app.emc.tables.AppParametersTable;
import app.emc.tables.BaseTable;
import app.emc.tables.GeneratorTable;
import app.emc.tables.PropertiesTable;
import app.emc.tables.StoredPasswordsTable;
import app.tables.ConnectionDetailsTable;
import app.tables.DataDownloadStatusTable;
import app.tables.LocalReceiptTable;
import app.tables.LocationTrackingLogTable;
import app.tables.MessagesTable;
import app.tables.PermissionRequestsTable;
import app.dialogs.Dialogs;
import app.ui.privacy.PrivacyPolicyForm;

import emc.app.core.nativeinterface.LocationTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public abstract class AppBootstrap {

    /**
     * True only while flushQueue is inside database.uploadData(); isSyncBusy reads it so a
     * background tick does not start while an upload runs.
     */
    private static boolean uploadRunning;
    /**
     * True only while performSync is inside database.downloadData(); together with uploadRunning
     * it makes isSyncBusy report true.
     */
    private static boolean syncRunning;
    /**
     * Set by configureDownload. When true, isDownloadComplete consults the download status table
     * and startDataDownload may begin or resume an initial download.
     */
    private static boolean requiresDownload;
    private static String downloadCommand;
    /**
     * True while an initial data download is in progress. It makes the poll tick every 2.5 s
     * instead of downloadPollDelay, and makes each tick send a forced sync event.
     */
    private static boolean downloadPending;
    /**
     * When true, the poll tick that sees the initial download finish runs a full runSyncPass,
     * which also restarts the poll; when false the tick reschedules the poll itself.
     */
    private static boolean syncAfterDownload = true;
    /**
     * Poll period in milliseconds when no initial download is pending, so by default a background
     * sync event every 5 s.
     */
    private static int downloadPollDelay = 5000;
    private static DataStore database;
    /**
     * Read by setNetworkState: the red-dot exit path runs only when this is false.
     */
    private static boolean internetRequired = true;
    /**
     * Used by checkLicense both as the switch (blank skips the request) and as the request
     * address.
     */
    private static String licenseKey;
    /**
     * The default-profile host. getServerHost and setServerHost use it when neither alternate
     * profile flag is set; loadConnectionDetails and checkLicense write it directly.
     */
    private static String userName;
    /**
     * The default-profile port, paired with userName by getServerPort and setServerPort.
     */
    private static String userToken;
    /**
     * Host slot used when alternateProfileB is set and alternateProfileA is not.
     */
    private static String userNameAlt;
    private static String userTokenAlt;
    /**
     * Host slot used whenever alternateProfileA is set, which takes precedence over
     * alternateProfileB.
     */
    private static String userNameTest;
    private static String userTokenTest;
    private static String serverUser;
    private static String serverKey;
    private static String serverAppId;
    /**
     * Theme resource name; onCreate loads "/" + this value, so the default loads "/theme".
     */
    private static String themeKey = "theme";
    /**
     * Loaded in onCreate; setNetworkState and getDotIcon take the dot images from it, so they
     * depend on onCreate having run.
     */
    private static Resources themeResources;
    /**
     * Table class and its id, latitude and longitude column names, all supplied together by
     * configureGeofencing and used by recordGeofenceEvent to look up a fence by code.
     */
    private static Class geofenceTableClass;
    private static Form currentForm;
    private static String geofenceIdColumn;
    private static String appId;
    private static String geofenceLatColumn;
    /**
     * Last state passed to setNetworkState; 0, 1 and 2 select the green, yellow and red dot.
     */
    private static int networkState;
    private static String geofenceLonColumn;
    /**
     * Cached status icon; replaced by setNetworkState and built lazily as a green dot by
     * getDotIcon.
     */
    private static Image dotIcon;
    /**
     * Native location tracker, looked up lazily on the first start or stop call and reused
     * afterwards.
     */
    private static LocationTracker locationService;
    private static Date lastDownloadDate;
    /**
     * Kept in a field because the update runnables queued by checkAppVersion read its link later
     * on the EDT; each checkAppVersion call resets it before choosing a link.
     */
    private static AppParametersTable downloadLink;
    private static Date lastSyncDate;
    /**
     * Tracks whether showProgress has put up the blocking dialog; onStart uses it to redisplay
     * progress instead of restarting the download poll.
     */
    private static boolean progressShowing;
    private static Dialog progressDialog;
    /**
     * Form classes that the lifecycle methods instantiate with newInstance(); a null class is
     * either skipped or reported in a "Failed to build form" message.
     */
    private static Class loginClass;
    private static Class registerClass;
    private static Class homeClass;
    private static Class splashClass;
    private static Class dashboardClass;
    private static Class firstRunClass;
    private static boolean onboardingDone;
    private static boolean autoLoginEnabled;
    private static MenuSource menuSource;
    /**
     * Sync switch: 0 makes performSync, flushQueue, cancelDownloadPoll and startDataDownload all
     * do nothing.
     */
    private static int syncMode;
    private static boolean syncEnabled = true;
    private static boolean alternateProfileA = false;
    private static boolean alternateProfileB = false;
    /**
     * When true, logout deletes the offline folders and database file and rebuilds an empty
     * schema.
     */
    private static boolean clearOnLogout = true;
    /**
     * Active poll timer; null means no poll is running. startDataDownload schedules only when it
     * is null, and cancelDownloadPoll cancels and nulls it.
     */
    private static Timer downloadTimer;
    /**
     * Epoch milliseconds of the last successful download; runBackgroundSync compares it against
     * syncInterval.
     */
    private static long lastSyncTime;
    /**
     * Minimum gap in milliseconds between non-forced downloads, 300000 ms (5 minutes) by default;
     * loadDownloadInterval may replace it from the "Download Interval" parameter.
     */
    static long syncInterval = 300000L;
    /**
     * Set by startDataDownload and cleared by cancelDownloadPoll. Non-forced calls to performSync
     * and flushQueue do work only while it is true.
     */
    private static boolean syncPending;
    /**
     * Every table class handed to createTables in initializeDatabase; registerEntity and onCreate
     * add to it, so entries must be added before onCreate builds the schema.
     */
    private static final List<Class<? extends BaseTable>> tableClasses = new ArrayList<Class<? extends BaseTable>>();
    /**
     * Set by checkLicense once the connection settings are known, either at once or after the
     * license response is read.
     */
    private static boolean syncCompleted = false;
    private static boolean authenticating = false;
    /**
     * Default protocol until loadConnectionDetails or setServerProtocol replaces it.
     */
    private static String serverProtocol = "http";
    private static boolean compressionEnabled = false;
    /**
     * Set only by configureGeofencing; every geofence persistence method returns early while it is
     * false.
     */
    private static boolean geofencingEnabled = false;

    public static int getSyncMode() {
        return syncMode;
    }

    /**
     * Looks up the first AppParametersTable row whose paramKey equals the given key. Returns null
     * when there is no database, no matching row, or the query throws a WrappedException.
     */
    public static AppParametersTable getParameter(String key) {
        if (AppBootstrap.getDatabase() != null) {
            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, AppParametersTable.class);
            queryBuilder.addCondition(AppParametersTable.class, "paramKey", ComparisonOperator.EQUALS, key);

            AppParametersTable paramsTable = null;
            try {
                paramsTable = AppBootstrap.getDatabase().queryFirst(queryBuilder, AppParametersTable.class);
            } catch (WrappedException ex) {
            }

            return paramsTable;
        }

        return null;
    }

    public static DataStore getDatabase() {
        return database;
    }

    public static void setDatabase(DataStore database) {
        AppBootstrap.database = database;
    }

    public static int getNetworkState() {
        return networkState;
    }

    /**
     * Maps state 0 to the green dot, 1 to yellow and 2 to red, sized 50x50 or 25x25 on small
     * devices. Icons are rebuilt only when Display.isMinimized() is false. Other state values keep the
     * previous icon.
     */
    public static void setNetworkState(int networkState) {
        // The state is stored before the minimized check, so a call made while minimized still
        // updates getNetworkState even though the icon is left unchanged.
        AppBootstrap.networkState = networkState;
        if (!Display.getInstance().isMinimized()) {
            int width = DataUtils.isSmallDevice() ? 25 : 50;
            if (AppBootstrap.networkState == 0) {
                dotIcon = themeResources.getImage("GreenDot.png").scaled(width, !DataUtils.isSmallDevice() ? 50 : 25);
            } else if (AppBootstrap.networkState == 1) {
                dotIcon = themeResources.getImage("YellowDot.png").scaled(width, !DataUtils.isSmallDevice() ? 50 : 25);
            } else if (AppBootstrap.networkState == 2) {
                dotIcon = themeResources.getImage("RedDot.png").scaled(width, !DataUtils.isSmallDevice() ? 50 : 25);
                // In state 2, and only when isInternetRequired() is false, the user is told and
                // the app exits (Display.exitApplication) after the message.
                if (AppBootstrap.networkState == 2 && !isInternetRequired()) {
                    Dialogs.showMessage("No Internet Connection", "The app requires a working internet connection to function correctly. The app will now close. Please check your internet connection and try again.");
                    Display.getInstance().exitApplication();
                }
            }
        }
    }

    public static Image getDotIcon() {
        // Until setNetworkState has built an icon, the green dot is created here, 25x25 on small
        // devices and 50x50 otherwise.
        if (dotIcon == null) {
            int width = DataUtils.isSmallDevice() ? 25 : 50;
            int height = !DataUtils.isSmallDevice() ? 50 : 25;
            dotIcon = themeResources.getImage("GreenDot.png").scaled(width, height);
        }
        return dotIcon;
    }

    public static Resources getThemeResources() {
        return themeResources;
    }

    public static Date getLastDownloadDate() {
        return lastDownloadDate;
    }

    public static void setLastDownloadDate(Date lastDownloadDate) {
        AppBootstrap.lastDownloadDate = lastDownloadDate;
    }

    /**
     * Selects the host of the active profile. With both alternate flags set, alternateProfileA
     * wins, so the Test host is returned.
     */
    public static String getServerHost() {
        if (alternateProfileA) {
            return userNameTest;
        } else if (alternateProfileB) {
            return userNameAlt;
        }

        return userName;
    }

    /**
     * Writes the same slot getServerHost reads, so a set followed by a get returns the new value
     * as long as the profile flags do not change in between.
     */
    public static void setServerHost(String serverHost) {
        if (alternateProfileA) {
            userNameTest = serverHost;
        } else if (alternateProfileB) {
            userNameAlt = serverHost;
        } else {
            AppBootstrap.userName = serverHost;
        }
    }

    /**
     * Selects the port of the active profile with the same precedence as getServerHost: A, then B,
     * then the default pair.
     */
    public static String getServerPort() {
        if (alternateProfileA) {
            return userTokenTest;
        } else if (alternateProfileB) {
            return userTokenAlt;
        }

        return userToken;
    }

    public static void setServerPort(String serverPort) {
        if (alternateProfileA) {
            userTokenTest = serverPort;
        } else if (alternateProfileB) {
            userTokenAlt = serverPort;
        } else {
            AppBootstrap.userToken = serverPort;
        }
    }

    public static String getServerUser() {
        return serverUser;
    }

    public static void setServerUser(String serverUser) {
        AppBootstrap.serverUser = serverUser;
    }

    public static String getServerKey() {
        return serverKey;
    }

    public static void setServerKey(String serverKey) {
        AppBootstrap.serverKey = serverKey;
    }

    public static Form getCurrentForm() {
        return AppBootstrap.currentForm;
    }

    public static void setCurrentForm(Form currentForm) {
        AppBootstrap.currentForm = currentForm;
    }

    public static Class getGeofenceTableClass() {
        return geofenceTableClass;
    }

    public static String getGeofenceIdColumn() {
        return AppBootstrap.geofenceIdColumn;
    }

    public static String getGeofenceLatColumn() {
        return AppBootstrap.geofenceLatColumn;
    }

    public static String getGeofenceLonColumn() {
        return AppBootstrap.geofenceLonColumn;
    }

    /**
     * Stores one message row for showMessages; with no database the entry is dropped, and a failed
     * save is ignored.
     */
    public static void saveLogEntry(int level, String title, String message) {
        if (AppBootstrap.database != null) {
            MessagesTable messagesTable = new MessagesTable();
            messagesTable.messageType.value = level;
            messagesTable.messageKey.value = title;
            messagesTable.message.value = message;

            try {
                AppBootstrap.database.saveEntity(messagesTable);
            } catch (QueryException ex) {
            }
        }
    }

    /**
     * Writes one row per message through saveLogEntry; a null or empty list writes nothing.
     */
    public static void saveLogEntries(int level, String title, List<String> messages) {
        if (AppBootstrap.database != null && messages != null && !messages.isEmpty()) {
            for (String message : messages) {
                saveLogEntry(level, title, message);
            }
        }
    }

    public static void showMessages() {
        if (AppBootstrap.database != null) {
            // Rows are sorted newest first by created date, then by created time within the same
            // date.
            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, MessagesTable.class);
            queryBuilder.addOrderByDirection(MessagesTable.class, "createdDate", SortOrder.DESC);
            queryBuilder.addOrderByDirection(MessagesTable.class, "createdTime", SortOrder.DESC);
            List<MessagesTable> messagesTables = null;
            try {
                // A failed query leaves messagesTables null, and the dialog then shows the
                // empty-state text as if there were no messages.
                messagesTables = AppBootstrap.database.queryList(queryBuilder, MessagesTable.class);
            } catch (WrappedException ex) {
            }

            Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            container.setScrollableY(true);
            if (messagesTables != null && !messagesTables.isEmpty()) {
                for (MessagesTable messagesTable : messagesTables) {
                    Container mainCont = new Container(new BoxLayout(BoxLayout.Y_AXIS), "MessageContainer");
                    // The header joins the formatted date and time with " - ".
                    SpanLabel dateLabel = new SpanLabel(DataUtils.formatDate((Date) messagesTable.createdDate.value) + " - " + DataUtils.formatTime((Date) messagesTable.createdTime.value), "MessageDatestamp");
                    mainCont.add(dateLabel);
                    // A blank message key adds no key label, so the entry shows only the date line
                    // and the body.
                    if (!DataUtils.isBlank((String) messagesTable.messageKey.value)) {
                        SpanLabel keyLabel = new SpanLabel((String) messagesTable.messageKey.value, "MessageKey");
                        mainCont.add(keyLabel);
                    }

                    TextArea messageArea = new TextArea();
                    // The body is a disabled TextArea, so it wraps long text but cannot be edited.
                    messageArea.setEnabled(false);
                    messageArea.setUIID("MessageDetail");
                    messageArea.setText((String) messagesTable.message.value);
                    mainCont.add(messageArea);

                    container.add(mainCont);
                }
            } else {
                SpanLabel emptyLabel = new SpanLabel("You have no new messages");
                container.add(emptyLabel);
            }

            Container main = new Container(new BorderLayout());
            main.add("Center", container);

            Dialogs.createComponentDialog("Messages", main);
        } else {
            Dialogs.showMessage("Messages", "The current app version does not support messages.");
        }
    }

    public static void startSession() {
        // The push key is stored and saved first because registerDeviceIfNeeded reads it back from
        // AppSettings.
        AppSettings.setPushRegKey(Push.getPushKey());
        AppSettings.saveStore();

        registerDeviceIfNeeded();
    }

    /**
     * Sends only when the logged-in flag is set and a push key is stored. The time stamp is
     * sent as epoch ms in string form.
     */
    public static void registerDeviceIfNeeded() {
        if (AppSettings.isLoggedIn()) {
            if (!DataUtils.isBlank(AppSettings.getPushRegKey())) {
                Map<String, Object> requestParams = new HashMap<String, Object>();
                requestParams.put("deviceId", AppSettings.getPushRegKey());
                requestParams.put("appRef", Display.getInstance().getPlatformName());
                requestParams.put("userID", AppSettings.getAppUserName());
                // Sent as a string, so 1700000000000 ms goes out as "1700000000000".
                requestParams.put("TimeStamp", String.valueOf(System.currentTimeMillis()));

                // The response of the registration request is not examined.
                SoapRequest.create(true).requestWithFlag("registerDevice", true, requestParams);
            }
        }
    }

    public static String getAppId() {
        return AppBootstrap.appId;
    }

    public static void setAppId(String appId) {
        AppBootstrap.appId = appId;
    }

    public static Class getHomeClass() {
        return homeClass;
    }

    public static void setHomeClass(Class homeClass) {
        AppBootstrap.homeClass = homeClass;
    }

    public static Class getRegisterClass() {
        return registerClass;
    }

    public static boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    public static void setCompressionEnabled(boolean compressionEnabled) {
        AppBootstrap.compressionEnabled = compressionEnabled;
    }

    public static boolean isAutoLoginEnabled() {
        return autoLoginEnabled;
    }

    public static void setAutoLoginEnabled(boolean autoLoginEnabled) {
        AppBootstrap.autoLoginEnabled = autoLoginEnabled;
    }

    public static boolean isOnboardingDone() {
        return onboardingDone;
    }

    public static MenuSource getMenuSource() {
        return menuSource;
    }

    public static void setMenuSource(MenuSource menuSource) {
        AppBootstrap.menuSource = menuSource;
    }

    public static Class getLoginClass() {
        return loginClass;
    }

    public static void setLoginClass(Class loginClass) {
        AppBootstrap.loginClass = loginClass;
    }

    public static boolean isSyncEnabled() {
        return syncEnabled;
    }

    /**
     * Requires a database, an active server host and port, and a server app id; otherwise nothing
     * runs, not even the version check. Stored parameters are replaced only when the result code
     * is 1 and the list is non-empty. An empty or failed response keeps the old values. Any
     * exception is swallowed, but the dialog is still closed.
     */
    public static void loadAppParameters(boolean checkVersion) {
        if (AppBootstrap.getDatabase() != null) {

            if (!DataUtils.isBlank(AppBootstrap.getServerHost()) && !DataUtils.isBlank(AppBootstrap.getServerPort()) && !DataUtils.isBlank(AppBootstrap.getServerAppId())) {
                final Dialog dialog = DataUtils.showBlockingProgress();

                try {

                    Map<String, Object> getParams = new HashMap<String, Object>();
                    getParams.put("appId", getAppId());

                    SoapRequest soapRequest = SoapRequest.create(true);
                    // The list holds one map per parameter row, read below by the keys paramKey,
                    // paramAlpha, paramNumeric and paramBoolean.
                    List<Map<String, Object>> response = soapRequest.requestWithFlag("APP_PARAMETERS", true, getParams);

                    if (soapRequest.getResultCode() == 1 && response != null) {
                        if (!response.isEmpty()) {

                            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, AppParametersTable.class);
                            List<AppParametersTable> paramList = null;
                            try {
                                paramList = AppBootstrap.getDatabase().queryList(queryBuilder, AppParametersTable.class);
                            } catch (WrappedException ex) {
                            }

                            // All existing rows are deleted before the new ones are inserted, so
                            // the table mirrors the server list. If the listing query fails, the
                            // old rows stay and the new ones are added beside them.
                            if (paramList != null) {
                                for (AppParametersTable item : paramList) {
                                    try {
                                        AppBootstrap.getDatabase().deleteEntity(item);
                                    } catch (QueryException ex) {
                                    }
                                }
                            }

                            // An exception while building or saving rows is caught by the outer
                            // handler, leaving the old rows deleted and only the rows saved so far
                            // in place.
                            for (Map<String, Object> responseMap : response) {
                                String paramKey = (String) responseMap.get("paramKey");

                                AppParametersTable parameter = new AppParametersTable();
                                parameter.key.setValue(paramKey);
                                parameter.alphaValue.setValue((String) responseMap.get("paramAlpha"));
                                parameter.numericValue.setValue((Double) responseMap.get("paramNumeric"));
                                if (responseMap.get("paramBoolean") != null) {
                                    // Boolean.valueOf treats "true" in any letter case as true and
                                    // any other text as false; an absent value leaves the column
                                    // unset.
                                    parameter.booleanValue.setValue(Boolean.valueOf((String) responseMap.get("paramBoolean")));
                                }
                                try {
                                    AppBootstrap.getDatabase().saveEntity(parameter);
                                } catch (QueryException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                }
                dialog.dispose();

                // The interval is applied even when the fetch failed, so a previously stored
                // "Download Interval" still takes effect.
                loadDownloadInterval();
                // checkAppVersion runs only when the argument is false.
                if (!checkVersion) {
                    checkAppVersion();
                }

            }
        }
    }

    /**
     * Reads "Download Interval" in seconds and stores it as milliseconds. For example 90.7 is
     * truncated to 90 and becomes 90000 ms; a missing, zero or negative value keeps the current
     * syncInterval.
     */
    protected static void loadDownloadInterval() {
        AppParametersTable downloadIntervalParam = getParameter("Download Interval");
        if (downloadIntervalParam != null) {
            if (downloadIntervalParam.numericValue.getValue() != null && (Double) downloadIntervalParam.numericValue.getValue() > 0.0) {
                long seconds = ((Double) downloadIntervalParam.numericValue.getValue()).longValue();
                AppBootstrap.setSyncInterval(seconds * 1000L);
            }
        }
    }

    public static String getDownloadCommand() {
        return downloadCommand;
    }

    /**
     * Any non-zero value enables the sync, upload and poll methods; 0 turns them all into no-ops.
     */
    public static void setSyncMode(int syncMode) {
        AppBootstrap.syncMode = syncMode;
    }

    public static long getLastSyncTime() {
        return lastSyncTime;
    }

    public static void setLastSyncTime(long lastSyncTime) {
        AppBootstrap.lastSyncTime = lastSyncTime;
    }

    public static void setSyncInterval(long interval) {
        AppBootstrap.syncInterval = interval;
    }

    public static String getServerAppId() {
        return serverAppId;
    }

    public static void setServerAppId(String serverAppId) {
        AppBootstrap.serverAppId = serverAppId;
    }

    /**
     * Synchronized together with flushQueue on the class lock. The syncRunning flag also stops a
     * nested call from starting a second sync. Nothing happens when syncMode is 0, or when no sync
     * is pending and force is false. lastSyncTime moves forward only when downloadData reports
     * success, so a failed sync is retried on the next interval check. The method always returns
     * true.
     */
    static synchronized boolean performSync(boolean silent, boolean force, long time) {
        if (syncMode != 0) {
            if ((syncPending || force) && !syncRunning) {
                syncRunning = true;
                try {
                    // Reached only when syncMode is non-zero, which therefore requires a database
                    // to be set.
                    boolean success = AppBootstrap.database.downloadData(silent);
                    if (success) {
                        setLastSyncTime(time);
                    }
                } finally {
                    syncRunning = false;
                }
            }
        }

        return true;
    }

    /**
     * True while either an upload or a download is in progress; runBackgroundSync skips its work
     * in that case.
     */
    public static boolean isSyncBusy() {
        return AppBootstrap.syncRunning || AppBootstrap.uploadRunning;
    }

    /**
     * True when any DataDownloadStatusTable row exists; a failed query counts as none.
     * startDataDownload uses this to tell a fresh download from one to resume.
     */
    public static boolean hasPendingRequests() {
        QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
        List<DataDownloadStatusTable> statusEntries = null;
        try {
            statusEntries = AppBootstrap.getDatabase().queryList(queryBuilder, DataDownloadStatusTable.class);
        } catch (WrappedException ex) {
        }

        return statusEntries != null && !statusEntries.isEmpty();
    }

    /**
     * Only takes effect if called before onCreate reaches initializeDatabase, because that is
     * where the collected classes become tables.
     */
    public static void registerEntity(Class<? extends BaseTable> entityClass) {
        AppBootstrap.tableClasses.add(entityClass);
    }

    /**
     * Picks the download link for the platform. When Display.isSimulator() is true, Android is tried first
     * and iOS is the fallback. Otherwise getPlatformName() must be "ios", "and" or "win". Other values, or a
     * blank link, skip all version prompts.
     */
    protected static void checkAppVersion() {
        downloadLink = null;
        if (Display.getInstance().isSimulator()) {
            downloadLink = getParameter("Android Download Link");
            if (downloadLink == null) {
                downloadLink = getParameter("iOS Download Link");
            }
        } else {
            if (Display.getInstance().getPlatformName().equals("ios")) {
                downloadLink = getParameter("iOS Download Link");
            } else if (Display.getInstance().getPlatformName().equals("and")) {
                downloadLink = getParameter("Android Download Link");
            } else if (Display.getInstance().getPlatformName().equals("win")) {
                downloadLink = getParameter("Windows Desktop Download Link");
            }
        }

        // Both checks below are skipped unless a non-blank download link was found for this
        // platform.
        if (downloadLink != null && !DataUtils.isBlank((String) downloadLink.alphaValue.getValue())) {
            AppParametersTable minVersionParam = getParameter("Minimum App Version");
            AppParametersTable latestVersionParam = getParameter("Current App Version");

            // The installed AppVersion property is parsed as a double, "0.0" when absent, and
            // compared numerically: 1.5 against a minimum of 2.0 forces an update, while "2.10"
            // parses as 2.1 and counts as lower than 2.9.
            Double currentVersion = Double.valueOf(Display.getInstance().getProperty("AppVersion", "0.0"));

            // The minimum-version check comes first; when it triggers, the method returns so the
            // optional update prompt is never queued as well.
            if (minVersionParam != null) {
                if (minVersionParam.numericValue.getValue() != null && (Double) minVersionParam.numericValue.getValue() > 0.0) {
                    if (currentVersion < (Double) minVersionParam.numericValue.getValue()) {
                        // The forced-update sequence is queued onto the EDT, so it runs after the
                        // current call chain finishes.
                        Display.getInstance().callSerially(new Runnable() {
                            @Override
                            public void run() {
                                Dialogs.showMessage("Update Required", "There is a newer version of the app available. Please update before proceeding.");
                                AppBootstrap.showProgress();

                                // The progress is shown, the link is passed to H, and after a
                                // 1 s pause the progress is dismissed and L is called.
                                Display.getInstance().execute((String) downloadLink.alphaValue.getValue());
                                try {
                                    Thread.sleep(1000L);
                                } catch (InterruptedException ex) {
                                }
                                AppBootstrap.hideProgress();
                                Display.getInstance().exitApplication();
                            }
                        });

                        return;
                    }
                }
            }

            // Optional update: the user may choose "Later", which leaves the app running.
            if (latestVersionParam != null) {
                if (latestVersionParam.numericValue.getValue() != null && (Double) latestVersionParam.numericValue.getValue() > 0.0) {
                    if (currentVersion < (Double) latestVersionParam.numericValue.getValue()) {
                        Display.getInstance().callSerially(new Runnable() {
                            @Override
                            public void run() {
                                String choice = Dialogs.askChoice("Update Available", "There is a newer version of the app available.", "Update Now", "Later");
                                // Only the "Update Now" answer launches the link and exits; any
                                // other or blank choice does nothing.
                                if (!DataUtils.isBlank(choice) && "Update Now".equals(choice)) {
                                    AppBootstrap.showProgress();

                                    Display.getInstance().execute((String) downloadLink.alphaValue.getValue());
                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ex) {
                                    }
                                    AppBootstrap.hideProgress();
                                    Display.getInstance().exitApplication();
                                }
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Turns on the geofence flag checked by loadCurrentGeofence, saveCurrentGeofence,
     * logGeofenceEvent and recordGeofenceEvent, and records where recordGeofenceEvent looks up
     * fence codes.
     */
    public static void configureGeofencing(Class geofenceTableClass, String geofenceIdColumn, String geofenceLatColumn, String geofenceLonColumn) {
        geofencingEnabled = true;

        AppBootstrap.geofenceTableClass = geofenceTableClass;
        AppBootstrap.geofenceIdColumn = geofenceIdColumn;
        AppBootstrap.geofenceLatColumn = geofenceLatColumn;
        AppBootstrap.geofenceLonColumn = geofenceLonColumn;
    }

    /**
     * Sets whether an initial download is needed, the command string returned by
     * getDownloadCommand, and whether a full sync follows the download.
     */
    public static void configureDownload(boolean requiresDownload, String downloadCommand, boolean syncAfterDownload) {
        AppBootstrap.requiresDownload = requiresDownload;
        AppBootstrap.downloadCommand = downloadCommand;
        AppBootstrap.syncAfterDownload = syncAfterDownload;
    }

    public static boolean isRequiresDownload() {
        return requiresDownload;
    }

    public static boolean isDownloadComplete() {
        // Without a required download this is always true. Otherwise at least one status row must
        // exist and each must have downloaded at least its total; null counts read as 0. Example:
        // total 120 and downloaded 80 gives false, and no rows at all also gives false.
        if (requiresDownload) {
            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
            List<DataDownloadStatusTable> results = null;

            try {
                results = getDatabase().queryList(queryBuilder, DataDownloadStatusTable.class);
            } catch (WrappedException ex) {
            }

            if (results != null && !results.isEmpty()) {

                for (DataDownloadStatusTable statusTable : results) {
                    Integer totalCount = (Integer) statusTable.totalCount.getValue();
                    if (totalCount == null) {
                        totalCount = 0;
                    }
                    Integer downloadedCount = (Integer) statusTable.downloadedCount.getValue();
                    if (downloadedCount == null) {
                        downloadedCount = 0;
                    }

                    if (totalCount > downloadedCount) {
                        return false;
                    }
                }

                return true;
            }

            return false;
        }

        return true;
    }

    /**
     * Same guard pattern as performSync, using uploadRunning. When the upload actually runs, its
     * result is database.uploadData(). Every skipped case, including syncMode 0, returns true so that
     * callers carry on.
     */
    static synchronized boolean flushQueue(boolean force) {
        if (syncMode != 0) {
            if ((syncPending || force) && !uploadRunning) {
                uploadRunning = true;
                try {
                    return AppBootstrap.database.uploadData();
                } finally {
                    uploadRunning = false;
                }
            }
        }

        return true;
    }

    /**
     * The order matters. The poll stops first so no timer touches the data being cleared. The
     * server is told about the logout while the user id and device key are still set. Local files
     * and the database are reset only when clearOnLogout is set. Stored settings are nulled and
     * saved before the login form is built.
     */
    private static void logout() {
        // Stopping the poll also clears syncPending, so no background sync starts while the
        // session is torn down.
        cancelDownloadPoll();
        Map<String, Object> logoutParams = new HashMap<String, Object>();
        logoutParams.put("userId", AppSettings.getUserId());
        logoutParams.put("udid", DataUtils.getDeviceKey());
        SoapRequest.create(true).requestWithFlag("APP_LOGOUT", false, logoutParams);
        if (AppBootstrap.database != null) {
            AppBootstrap.database.onLogout();
        }

        // The files are removed before the folders and the version marker are recreated (without
        // the marker the next start would wipe everything again as a new version). The tables are
        // rebuilt last, so the login form sees an empty, usable schema; the Server Preferences go
        // into it again.
        if (AppBootstrap.clearOnLogout) {
            clearOfflineRequests();
            ensureOfflineFolders();
            saveVersionMarker();
            initializeDatabase();
            AppSettings.loadStore();
            saveConnectionDetails();
        }

        // The shared navigation service is released after local data is reset and before the
        // stored credentials are cleared.
        NavigationState.releaseService();

        AppSettings.setLoggedIn(false);
        AppSettings.setAppUserName(null);
        AppSettings.setAppPassword(null);
        AppSettings.setUserId(null);
        AppSettings.setEmployeeNumber(null);
        AppSettings.setForenames(null);
        AppSettings.setSurname(null);
        AppSettings.setSessionId(null);
        AppSettings.saveStore();

        try {
            DataUtils.hideProgress();
            // A null login class throws inside this try and is reported through the "Failed to
            // build form" message.
            AppBootstrap.getLoginClass().newInstance();
        } catch (Exception ex) {
            Dialogs.showMessage("Login", "Failed to build form: " + ex.getMessage());
        }
    }

    /**
     * Without a database, the only step is a logout. Otherwise a silent upload runs first. When
     * the database allows the logout, a second pass runs and logs out once it completes.
     */
    public static void syncAndLogOut() {
        if (database == null) {
            logout();
        } else {
            // Both passes are silent, so neither calls performSync; each only forces the upload
            // queue, and the second one adds the logout.
            runSyncPass(true, false);

            if (database.canLogOut()) {
                runSyncPass(true, true);
            }
        }
    }

    public static boolean isSyncCompleted() {
        return syncCompleted;
    }

    public static Date getLastSyncDate() {
        return lastSyncDate;
    }

    public static void setLastSyncDate(Date lastSyncDate) {
        AppBootstrap.lastSyncDate = lastSyncDate;
    }

    /**
     * Upserts the single permission row. If the lookup throws, nothing is saved; a missing row is
     * created.
     */
    public static void setRecordingRequested(boolean requested) {
        QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, PermissionRequestsTable.class);
        try {
            PermissionRequestsTable permissionRequests = AppBootstrap.getDatabase().queryFirst(queryBuilder, PermissionRequestsTable.class);
            if (permissionRequests == null) {
                permissionRequests = new PermissionRequestsTable();
            }
            permissionRequests.recordingRequested.setValue(requested);
            AppBootstrap.getDatabase().saveEntity(permissionRequests);
        } catch (WrappedException ex) {
        } catch (QueryException ex) {
        }
    }

    /**
     * Returns the stored recording flag; a missing row, a null value or a failed query gives
     * false.
     */
    public static boolean isRecordingRequested(boolean defaultValue) {
        QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, PermissionRequestsTable.class);
        PermissionRequestsTable permissionRequests = null;
        try {
            permissionRequests = AppBootstrap.getDatabase().queryFirst(queryBuilder, PermissionRequestsTable.class);
            if (permissionRequests != null && permissionRequests.recordingRequested.getValue() != null) {
                return (Boolean) permissionRequests.recordingRequested.getValue();
            }
        } catch (WrappedException ex) {
        }
        return false;
    }

    public static boolean isInternetRequired() {
        return internetRequired;
    }

    /**
     * Appends one history row with the current date and time. Type 0 is written when a fence
     * becomes current and type 1 when one stops being current, as recordGeofenceEvent uses them.
     */
    private static void logGeofenceEvent(int eventType, String linkedId, double lat, double lon) {
        if (geofencingEnabled) {
            if (getDatabase() != null) {
                GeofencingLogTable geofencingLogTable = new GeofencingLogTable();
                geofencingLogTable.logDate.value = new Date();
                geofencingLogTable.logTime.value = new Date();
                geofencingLogTable.type.value = eventType;
                geofencingLogTable.linkedId.value = linkedId;
                geofencingLogTable.lat.value = lat;
                geofencingLogTable.lon.value = lon;
                try {
                    getDatabase().saveEntity(geofencingLogTable);
                } catch (QueryException ex) {
                }
            }
        }
    }

    /**
     * Looks up the code in the geofence table class. The configured id, latitude and longitude
     * columns supply, in that order, the linked id, latitude and longitude. Nothing happens unless
     * exactly three values come back with a non-blank id.
     */
    public static void recordGeofenceEvent(String code, int geoEventType) {
        if (geofencingEnabled) {
            // The current fence is read before the lookup so the switch and exit logic below can
            // compare against it.
            GeofencePoint oldPoint = loadCurrentGeofence();

            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, AppBootstrap.getGeofenceTableClass());
            queryBuilder.addCondition(AppBootstrap.getGeofenceTableClass(), getGeofenceIdColumn(), ComparisonOperator.EQUALS, code);
            queryBuilder.addSelection(AppBootstrap.getGeofenceTableClass(), getGeofenceIdColumn());
            queryBuilder.addSelection(AppBootstrap.getGeofenceTableClass(), getGeofenceLatColumn());
            queryBuilder.addSelection(AppBootstrap.getGeofenceTableClass(), getGeofenceLonColumn());
            Object[] results = null;
            try {
                results = AppBootstrap.getDatabase().queryArray(queryBuilder, AppBootstrap.getGeofenceTableClass());
            } catch (WrappedException ex) {
            }
            if (results != null) {
                // queryArray yields one value per selected column, so three values means id,
                // latitude and longitude were all returned for the code.
                if (results.length == 3) {
                    if (!DataUtils.isBlank((String) results[0])) {
                        GeofencePoint geofencePoint = new GeofencePoint();
                        geofencePoint.setLinkedId((String) results[0]);
                        geofencePoint.setLat((Double) results[1]);
                        geofencePoint.setLon((Double) results[2]);
                        // Type 0 with no current fence sets and logs it. With a different current
                        // id, an exit is logged for the old fence before the new one is stored and
                        // logged. The same id, compared ignoring case, does nothing.
                        if (geoEventType == 0) {
                            if (oldPoint == null) {
                                saveCurrentGeofence(geofencePoint);
                                logGeofenceEvent(0, geofencePoint.getLinkedId(), geofencePoint.getLat(), geofencePoint.getLon());
                            } else if (!oldPoint.getLinkedId().equalsIgnoreCase(geofencePoint.getLinkedId())) {
                                logGeofenceEvent(1, oldPoint.getLinkedId(), oldPoint.getLat(), oldPoint.getLon());
                                saveCurrentGeofence(geofencePoint);
                                logGeofenceEvent(0, geofencePoint.getLinkedId(), geofencePoint.getLat(), geofencePoint.getLon());
                            }
                        } else if (geoEventType == 1) {
                            if (oldPoint != null) {
                                saveCurrentGeofence(null);
                                logGeofenceEvent(1, geofencePoint.getLinkedId(), geofencePoint.getLat(), geofencePoint.getLon());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the stored current fence as a GeofencePoint, or returns null when geofencing is
     * off, there is no database, no row exists or the query fails.
     */
    public static GeofencePoint loadCurrentGeofence() {
        if (AppBootstrap.isGeofencingEnabled()) {
            if (AppBootstrap.getDatabase() != null) {
                QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, CurrentGeofencingTable.class);
                CurrentGeofencingTable currentGeofencingTable = null;
                try {
                    currentGeofencingTable = AppBootstrap.getDatabase().queryFirst(queryBuilder, CurrentGeofencingTable.class);
                } catch (WrappedException ex) {
                }
                if (currentGeofencingTable != null) {
                    GeofencePoint geofencePoint = new GeofencePoint();
                    geofencePoint.setLinkedId((String) currentGeofencingTable.linkedId.value);
                    geofencePoint.setLat((Double) currentGeofencingTable.lat.value);
                    geofencePoint.setLon((Double) currentGeofencingTable.lon.value);
                    return geofencePoint;
                }
            }
        }
        return null;
    }

    /**
     * Keeps at most one row. Null deletes it, and a point updates the existing row or creates the
     * first one. This does nothing unless geofencingEnabled, which only configureGeofencing sets.
     */
    public static void saveCurrentGeofence(GeofencePoint geofencePoint) {
        if (AppBootstrap.isGeofencingEnabled()) {
            if (AppBootstrap.getDatabase() != null) {
                CurrentGeofencingTable table = null;
                QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, CurrentGeofencingTable.class);
                try {
                    table = AppBootstrap.getDatabase().queryFirst(queryBuilder, CurrentGeofencingTable.class);
                } catch (WrappedException ex) {
                }

                if (geofencePoint == null) {
                    if (table != null) {
                        try {
                            AppBootstrap.getDatabase().deleteEntity(table);
                        } catch (QueryException ex) {
                        }
                    }
                } else {
                    if (table == null) {
                        table = new CurrentGeofencingTable();
                    }
                    table.linkedId.value = geofencePoint.getLinkedId();
                    table.lat.value = geofencePoint.getLat();
                    table.lon.value = geofencePoint.getLon();
                    try {
                        AppBootstrap.getDatabase().saveEntity(table);
                    } catch (QueryException ex) {
                    }
                }
            }
        }
    }

    /**
     * Any fence with the same key is removed first, so registering again replaces it. The radius
     * comes from AppSettings.getGeofencingRadius(), and the expiry is passed as -1. A blank key or a
     * missing coordinate is ignored.
     */
    public static void registerGeofence(String key, Double lat, Double lon) {

        if (!DataUtils.isBlank(key) && lat != null && lon != null) {
            LocationManager locationManager = LocationManager.getLocationManager();

            if (locationManager != null && locationManager.isGeofenceSupported()) {
                // Removing first means a repeated registration with the same key does not leave
                // two fences.
                locationManager.removeGeoFencing(key);

                Location coord = new Location();
                coord.setLatitude(lat);
                coord.setLongitude(lon);

                Geofence gf = new Geofence(key, coord, AppSettings.getGeofencingRadius(), -1L);
                locationManager.addGeoFencing(GeofenceHandler.class, gf);
            }
        }
    }

    /**
     * On "ios" the start path always runs. Elsewhere it runs only when isRunning() is false. On
     * "ios", prepare() is called before the hasPermission() check; on "and", after it. A failed
     * hasPermission() check returns false after a permissions message.
     */
    public static boolean startLocationTracking() {
        if (locationService == null) {
            // A null lookup result is not cached, so the lookup is tried again on each call.
            locationService = NativeLookup.create(LocationTracker.class);
        }

        if (locationService != null) {
            if (!locationService.isRunning() || Display.getInstance().getPlatformName().equalsIgnoreCase("ios")) {
                if (Display.getInstance().getPlatformName().equalsIgnoreCase("ios")) {
                    locationService.prepare();
                }

                if (!locationService.hasPermission()) {
                    Dialogs.showMessage("Location Tracking", "Please check your app permissions and try again.");
                    return false;
                }
                if (Display.getInstance().getPlatformName().equalsIgnoreCase("and")) {
                    locationService.prepare();
                }

                // wait up to about three seconds for the service to start
                int count = 0;
                // Polls every 250 ms and gives up after the 13th sleep, which is about 3.25 s. It
                // then checks isReady() once more before reporting failure.
                while (!locationService.isReady()) {
                    try {
                        Thread.sleep(250L);
                    } catch (InterruptedException ex) {
                    }
                    if (++count > 12) {
                        break;
                    }
                }

                if (!locationService.isReady()) {
                    Dialogs.showMessage("Location Tracking", "Location service still starting up. Please try again.");
                    return false;
                }

                // start() is reached only after permission and readiness have both been confirmed.
                locationService.start();
            }
        } else {
            Dialogs.showMessage("Location Tracking", "Not Supported Yet");
            return false;
        }

        return true;
    }

    /**
     * On "ios" or when isRunning() is true, stop() is called. Returns false only when no location service can
     * be obtained.
     */
    public static boolean stopLocationTracking() {
        if (locationService == null) {
            locationService = NativeLookup.create(LocationTracker.class);
        }

        if (locationService != null) {
            // On "ios" stop() is sent even when isRunning() reports false.
            if (Display.getInstance().getPlatformName().equalsIgnoreCase("ios") || locationService.isRunning()) {
                locationService.stop();
            }
        } else {
            Dialogs.showMessage("Location Tracking", "Not Supported Yet");
            return false;
        }

        return true;
    }

    /**
     * On "ios" the passed timestamp is ignored and the current time is used; elsewhere it is read
     * as epoch milliseconds. The same date fills both the date and time columns. Without a
     * database the point is dropped.
     */
    public static void recordLocation(double lat, double lon, long timestamp) {
        Date recordDate = null;
        if (Display.getInstance().getPlatformName().equals("ios")) {
            recordDate = new Date();
        } else {
            recordDate = new Date(timestamp);
        }
        LocationTrackingLogTable log = new LocationTrackingLogTable();
        log.logDate.setValue(recordDate);
        log.logTime.setValue(recordDate);
        log.latitude.setValue(lat);
        log.longitude.setValue(lon);
        try {
            DataStore store = getDatabase();
            if (store != null) {
                store.saveEntity(log);
            }
        } catch (QueryException ex) {
        }
    }

    /**
     * Public forced pass: silent true uploads only, false uploads then downloads. The result is
     * true unless an exception propagates.
     */
    public static boolean sync(boolean silent) {
        return runSyncPass(silent, false);
    }

    /**
     * Restores the single saved connection row into the default-profile host and port and the
     * shared fields; with no row or a failed query the current values stay.
     */
    public static void loadConnectionDetails() {
        if (AppBootstrap.database != null) {
            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, ConnectionDetailsTable.class);

            ConnectionDetailsTable connectionDetailsTable = null;

            try {
                connectionDetailsTable = AppBootstrap.database.queryFirst(queryBuilder, ConnectionDetailsTable.class);
            } catch (WrappedException ex) {
            }

            if (connectionDetailsTable != null) {
                AppBootstrap.serverProtocol = (String) connectionDetailsTable.protocol.getValue();
                AppBootstrap.userName = (String) connectionDetailsTable.host.getValue();
                AppBootstrap.userToken = (String) connectionDetailsTable.port.getValue();
                AppBootstrap.serverUser = (String) connectionDetailsTable.name.getValue();
                AppBootstrap.serverKey = (String) connectionDetailsTable.path.getValue();
                AppBootstrap.serverAppId = (String) connectionDetailsTable.companyId.getValue();
            }
        }
    }

    /**
     * Every stored row is deleted first, so at most one connection row exists after a successful
     * save. The host and port columns hold the active server host and port. loadConnectionDetails
     * reads them back in the same column order.
     */
    public static void saveConnectionDetails() {
        QueryBuilder queryBuilder = new QueryBuilder(StatementType.DELETE, ConnectionDetailsTable.class);
        try {
            database.executeUpdate(queryBuilder);
        } catch (WrappedException ex) {
        }

        ConnectionDetailsTable connectionDetailsTable = new ConnectionDetailsTable();
        connectionDetailsTable.protocol.value = AppBootstrap.getServerProtocol();
        connectionDetailsTable.host.value = AppBootstrap.getServerHost();
        connectionDetailsTable.port.value = AppBootstrap.getServerPort();
        connectionDetailsTable.name.value = AppBootstrap.getServerUser();
        connectionDetailsTable.path.value = AppBootstrap.getServerKey();
        connectionDetailsTable.companyId.value = AppBootstrap.getServerAppId();

        try {
            // A failed save leaves no connection row at all, because the delete above has already
            // run.
            database.saveEntity(connectionDetailsTable);
        } catch (QueryException ex) {
            Dialogs.showMessage("Connection Details", "Failed to save your connection details: " + ex.getMessage());
        }
    }

    public static String getServerProtocol() {
        return serverProtocol;
    }

    public static void setServerProtocol(String serverProtocol) {
        AppBootstrap.serverProtocol = serverProtocol;
    }

    public static boolean isAuthenticating() {
        return authenticating;
    }

    public static boolean isGeofencingEnabled() {
        return geofencingEnabled;
    }

    public static void checkLicense() {
        // With an alternate profile active or no license key, no request is sent and the settings
        // already in memory are used.
        if (AppBootstrap.alternateProfileB || AppBootstrap.alternateProfileA || DataUtils.isBlank(AppBootstrap.licenseKey)) {
            AppBootstrap.syncCompleted = true;
        } else {
            AppBootstrap.authenticating = true;
            SoapRequest soapRequest = new SoapRequest(true) {
                @Override
                protected String buildUrl() {
                    // The license key itself is used as the request address.
                    return "" + AppBootstrap.licenseKey;
                }

                @Override
                public void onFinish() {
                    // Finishing, timing out and failing all end the request the same way; only
                    // readResponse updates the connection settings.
                    kill();
                }

                @Override
                public void onTimeout() {
                    kill();
                }

                @Override
                public void onError(String e) {
                    kill();
                }

                @Override
                protected void readResponse(InputStream in) throws IOException {
                    byte[] data = Util.readInputStream(in);
                    String textData = new String(data);

                    // response format: user name, user token and app id separated by ':'
                    String[] splitData = Util.split(textData, ":");
                    AppBootstrap.userName = splitData[0].trim();
                    AppBootstrap.userToken = splitData[1].trim();
                    AppBootstrap.serverAppId = splitData[2].trim();

                    // Saving here means the next onCreate restores these values through
                    // loadConnectionDetails.
                    saveConnectionDetails();

                    AppBootstrap.syncCompleted = true;
                    running = false;
                }
            };
            soapRequest.request(null, null);
            // The flag is cleared as soon as request() returns.
            AppBootstrap.authenticating = false;
        }
    }

    public static Class getSplashClass() {
        return splashClass;
    }

    public static void setSplashClass(Class splashClass) {
        AppBootstrap.splashClass = splashClass;
    }

    public static Class getFirstRunClass() {
        return firstRunClass;
    }

    public static Class getDashboardClass() {
        return dashboardClass;
    }

    /**
     * Parents are checked and created before their children, so each mkdir call has an existing
     * parent.
     */
    private static void ensureOfflineFolders() {
        FileSystemStorage fileSystemStorage = FileSystemStorage.getInstance();

        // Each path is checked before mkdir, so rerunning this on an existing tree changes
        // nothing.
        if (!fileSystemStorage.exists(fileSystemStorage.getAppHomePath())) {
            fileSystemStorage.mkdir(fileSystemStorage.getAppHomePath());
        }
        if (!fileSystemStorage.exists(DataUtils.getBaseFolder())) {
            fileSystemStorage.mkdir(DataUtils.getBaseFolder());
        }
        if (!fileSystemStorage.exists(DataUtils.getBaseFolder() + "Offline_Requests")) {
            fileSystemStorage.mkdir(DataUtils.getBaseFolder() + "Offline_Requests");
        }
        if (!fileSystemStorage.exists(DataUtils.getBaseFolder() + "Offline_Request_Uploads")) {
            fileSystemStorage.mkdir(DataUtils.getBaseFolder() + "Offline_Request_Uploads");
        }
        if (!fileSystemStorage.exists(DataUtils.getBaseFolder() + "Capture")) {
            fileSystemStorage.mkdir(DataUtils.getBaseFolder() + "Capture");
        }
    }

    /**
     * Each folder's files are deleted before the folder itself. Any IOException stops the
     * remaining folder deletions; the database file is deleted after them in any case.
     */
    private static void clearOfflineRequests() {
        try {
            FileSystemStorage storage = FileSystemStorage.getInstance();
            String[] deleteFiles;

            if (storage.exists(DataUtils.getBaseFolder() + "Offline_Requests")) {
                deleteFiles = storage.listFiles(DataUtils.getBaseFolder() + "Offline_Requests");
                if (deleteFiles != null) {
                    for (String deleteFile : deleteFiles) {
                        storage.delete(DataUtils.getBaseFolder() + "Offline_Requests" + storage.getFileSystemSeparator() + deleteFile);
                    }
                }
                storage.delete(DataUtils.getBaseFolder() + "Offline_Requests");
            }
            if (storage.exists(DataUtils.getBaseFolder() + "Offline_Request_Uploads")) {
                deleteFiles = storage.listFiles(DataUtils.getBaseFolder() + "Offline_Request_Uploads");
                if (deleteFiles != null) {
                    for (String deleteFile : deleteFiles) {
                        storage.delete(DataUtils.getBaseFolder() + "Offline_Request_Uploads" + storage.getFileSystemSeparator() + deleteFile);
                    }
                }
                storage.delete(DataUtils.getBaseFolder() + "Offline_Request_Uploads");
            }

            if (storage.exists(DataUtils.getBaseFolder() + "Capture")) {
                deleteFiles = storage.listFiles(DataUtils.getBaseFolder() + "Capture");
                if (deleteFiles != null) {
                    for (String deleteFile : deleteFiles) {
                        storage.delete(DataUtils.getBaseFolder() + "Capture" + storage.getFileSystemSeparator() + deleteFile);
                    }
                }
                storage.delete(DataUtils.getBaseFolder() + "Capture");
            }
            // After the three subfolders, whatever is left in the base folder is deleted and then
            // the folder itself.
            if (storage.exists(DataUtils.getBaseFolder())) {
                deleteFiles = storage.listFiles(DataUtils.getBaseFolder());
                if (deleteFiles != null) {
                    for (String deleteFile : deleteFiles) {
                        storage.delete(DataUtils.getBaseFolder() + storage.getFileSystemSeparator() + deleteFile);
                    }
                }
                storage.delete(DataUtils.getBaseFolder());
            }
        } catch (IOException ex) {
        }
        // The database file is located through Display.getDatabasePath and deleted only when the
        // store has a name and the path exists.
        FileSystemStorage storage = FileSystemStorage.getInstance();
        if (AppBootstrap.database != null) {
            if (!DataUtils.isBlank(AppBootstrap.database.getDbName())) {
                if (!DataUtils.isBlank(Display.getInstance().getDatabasePath(AppBootstrap.database.getDbName()))) {
                    if (storage.exists(Display.getInstance().getDatabasePath(AppBootstrap.database.getDbName()))) {
                        storage.delete(Display.getInstance().getDatabasePath(AppBootstrap.database.getDbName()));
                    }
                }
            }
        }
    }

    private static void scheduleDownloadPoll() {
        // Each call creates a new Timer. Its period is fixed when scheduled: 2.5 s while
        // downloadPending is true, otherwise downloadPollDelay, and the first tick comes after 10
        // ms.
        downloadTimer = new Timer();

        downloadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // A background sync event is sent on every tick. It is forced only while the
                // initial download is pending.
                sendSyncEvent(AppBootstrap.downloadPending);

                // Once every status row is complete, the flag is cleared and this timer cancelled
                // so the completion handling below runs only once.
                if (AppBootstrap.downloadPending) {
                    if (AppBootstrap.isDownloadComplete()) {
                        AppBootstrap.downloadPending = false;
                        downloadTimer.cancel();

                        if (syncAfterDownload) {
                            runSyncPass(false, false);
                        }

                        // When Display.isMinimized() is false, the user gets a dialog and the home form.
                        // Otherwise a local notification is posted about 1 s later, with an id
                        // built from the app id plus "_INIT_DOWNLOAD".
                        if (!Display.getInstance().isMinimized()) {
                            try {
                                Dialogs.showMessage("Download", "Your data download has completed.");
                                // Instantiation failures of the home form are ignored here, so the
                                // user still sees the completion message.
                                AppBootstrap.getHomeClass().newInstance();
                            } catch (InstantiationException ex) {
                            } catch (IllegalAccessException ex) {
                            }
                        } else {
                            LocalNotification notification = new LocalNotification();
                            notification.setAlertTitle("Download Completed");
                            notification.setAlertBody("Your data download has completed.");
                            notification.setId(AppBootstrap.getAppId() + "_INIT_DOWNLOAD");
                            Display.getInstance().scheduleLocalNotification(notification, System.currentTimeMillis() + 1000L, LocalNotification.REPEAT_NONE);
                        }

                        // Starts a new timer, unless runSyncPass above has already restarted
                        // the poll. Because downloadPending is now false, it uses the slower
                        // downloadPollDelay period.
                        if (!syncAfterDownload) {
                            scheduleDownloadPoll();
                        }
                    }
                }
            }
        }, 10L, AppBootstrap.downloadPending ? 2500L : AppBootstrap.downloadPollDelay);
    }

    private static boolean runSyncPass(final boolean silent, boolean logOutAfterSync) {
        boolean loggedOut = false;
        try {
            // Cancelling the poll first keeps timer-driven syncs from running alongside this pass
            // and clears syncPending; the flags passed below force the work anyway.
            AppBootstrap.cancelDownloadPoll();

            DataUtils.showProgress();

            // The work runs under the "Force Sync" label and yields its Boolean. An upload failure
            // or a non-silent sync failure gives false, which also stops the logout that
            // logOutAfterSync would otherwise trigger.
            Boolean completed = EasyThread.start("Force Sync").run(new RunnableWithResultSync<Boolean>() {
                @Override
                public Boolean run() {
                    // The start time is taken before the upload and is what performSync stores as
                    // lastSyncTime on success.
                    long time = currentTimeMillis();

                    // flushQueue(true) forces the upload; a false result from uploadData aborts
                    // the pass before any download.
                    if (!flushQueue(true)) {
                        DataUtils.hideProgress();
                        Dialogs.showMessage("Sync", "Failed to sync your data. Please try again later.");
                        return false;
                    }

                    if (!silent) {
                        if (!performSync(false, true, time)) {
                            DataUtils.hideProgress();
                            Dialogs.showMessage("Sync", "Failed to sync your data. Please try again later.");
                            return false;
                        }
                    }

                    return true;
                }
            });

            DataUtils.hideProgress();

            // Only a fully completed pass with logOutAfterSync logs out. After that the finally
            // block must not restart the download poll for the logged-out session.
            if (completed && logOutAfterSync) {
                logout();
                loggedOut = true;
            }
        } finally {
            // the download poll is restarted unless the user was logged out
            if (!loggedOut) {
                startDataDownload(true);
            }
            DataUtils.hideProgress();
        }

        // The result is true whether or not the work inside succeeded.
        return true;
    }

    /**
     * With syncMode 0 neither the flag nor the timer is touched.
     */
    public static void cancelDownloadPoll() {
        if (syncMode != 0) {
            AppBootstrap.syncPending = false;

            if (downloadTimer != null) {
                downloadTimer.cancel();
                downloadTimer = null;
            }
        }
    }

    /**
     * syncPending is set even when a timer already runs, but a new timer is scheduled only when
     * none exists.
     */
    public static void startDataDownload(boolean syncData) {
        if (syncMode != 0) {
            syncPending = true;

            if (AppBootstrap.downloadTimer == null) {

                if (AppBootstrap.requiresDownload) {
                    // No status rows means a fresh download is started through syncEmployeeData;
                    // rows that are not yet complete mean a resumed download. Completed rows leave
                    // downloadPending unchanged and show no message.
                    if (!AppBootstrap.hasPendingRequests()) {
                        Dialogs.showMessage("Downloading Data", "We will start the downloading of the data required by the app now.");
                        AppBootstrap.getDatabase().syncEmployeeData();
                        downloadPending = true;
                    } else {
                        if (!AppBootstrap.isDownloadComplete()) {
                            Dialogs.showMessage("Downloading Data", "We will continue the downloading of the data required by the app now.");
                            downloadPending = true;
                        }
                    }
                }

                // Scheduled after downloadPending is settled so that the faster 2.5 s period is
                // chosen during an initial download.
                scheduleDownloadPoll();
            }
        }
    }

    /**
     * Queued under the "Background Sync" label, with the force flag passed through to runBackgroundSync.
     */
    public static void sendSyncEvent(boolean force) {
        EasyThread.start("Background Sync").run(FlagRunnable.create(force));
    }

    /**
     * Skips everything while an upload or download runs. A forced event calls performSync with
     * silent set to force and force set to the minimized state, without uploading. Otherwise an
     * upload is attempted, forced when minimized, and a download follows only when it did not fail
     * and syncInterval has elapsed; for example with 300000 ms and a last sync at T, a tick at
     * T+200000 downloads nothing and one at T+300000 does.
     */
    static void runBackgroundSync(boolean force) {
        if (!isSyncBusy()) {
            boolean minimized = Display.getInstance().isMinimized();
            long time = currentTimeMillis();
            if (force) {
                performSync(force, minimized, time);
            } else if (flushQueue(minimized) && time - getLastSyncTime() >= syncInterval) {
                performSync(force, minimized, time);
            }
        }
    }

    /**
     * The clock used for lastSyncTime and for the interval comparison in runBackgroundSync.
     */
    static long currentTimeMillis() {
        return new Date().getTime();
    }

    /**
     * The marker is a folder named "Version_" plus the AppVersion property ("1.0" when absent), so
     * version 2.3 looks for "Version_2.3" in the base folder.
     */
    private boolean hasVersionMarker() {
        String version = Display.getInstance().getProperty("AppVersion", "1.0");
        return FileSystemStorage.getInstance().exists(DataUtils.getBaseFolder() + "Version_" + version);
    }

    /**
     * Creates the folder that hasVersionMarker checks, so the next start with the same version
     * skips the reset logic in onCreate.
     */
    private static void saveVersionMarker() {
        String version = Display.getInstance().getProperty("AppVersion", "1.0");
        FileSystemStorage.getInstance().mkdir(DataUtils.getBaseFolder() + "Version_" + version);
    }

    /**
     * If the current form is a Dialog, it is disposed and the form is read again. currentForm then
     * holds whatever lies beneath.
     */
    public void captureCurrentForm() {
        currentForm = CN.getCurrentForm();
        if (currentForm instanceof Dialog) {
            Dialog dialog = (Dialog) currentForm;
            dialog.dispose();
            currentForm = CN.getCurrentForm();
        }
    }

    /**
     * Sets progressShowing, which onStart checks to avoid restarting downloads. hideProgress
     * clears it even when no dialog exists.
     */
    public static void showProgress() {
        progressDialog = DataUtils.showBlockingProgress();
        progressDialog.revalidate();

        progressShowing = true;
    }

    /**
     * Calling this with no dialog shown only clears progressShowing.
     */
    public static void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dispose();

            progressDialog = null;
        }

        progressShowing = false;
    }

    public static boolean isProgressShowing() {
        return progressShowing;
    }

    protected void onCreate(Object context) {

        // initSubsystems runs first, so whatever it sets through the static setters is in place
        // for the theme, table and database steps below.
        initSubsystems();

        themeResources = UIManager.initFirstTheme("/" + themeKey);

        List entityClasses = AppBootstrap.tableClasses;
        entityClasses.add(GeneratorTable.class);
        entityClasses.add(LocalReceiptTable.class);
        entityClasses.add(PropertiesTable.class);
        entityClasses.add(StoredPasswordsTable.class);
        entityClasses.add(MessagesTable.class);
        entityClasses.add(ConnectionDetailsTable.class);
        entityClasses.add(PermissionRequestsTable.class);
        entityClasses.add(GeofencingLogTable.class);
        entityClasses.add(CurrentGeofencingTable.class);
        entityClasses.add(LocationTrackingLogTable.class);
        entityClasses.add(DataDownloadStatusTable.class);
        entityClasses.add(AppParametersTable.class);

        // A missing marker for the current version means a first install or a version change,
        // which by default wipes local files.
        boolean resetDatabase = !hasVersionMarker();

        if (resetDatabase) {
            if (AppBootstrap.database != null) {
                try {
                    // The existing database is opened only to read "Clear Data On Update"; an
                    // explicit false keeps the data, while a missing row or null value keeps the
                    // wipe.
                    AppBootstrap.database.openDatabase();
                    AppParametersTable clearParam = AppBootstrap.getParameter("Clear Data On Update");
                    if (clearParam != null) {
                        if (clearParam.booleanValue.getValue() != null) {
                            if (!(Boolean) clearParam.booleanValue.getValue()) {
                                resetDatabase = false;
                            }
                        }
                    }
                } catch (WrappedException ex) {
                }

                // Closed here because initializeDatabase opens it again below.
                AppBootstrap.database.getDatabase().close();
            }
            if (resetDatabase) {
                clearOfflineRequests();
            }
            // Folders and the marker are created whether or not data was wiped, so this block runs
            // once per version.
            ensureOfflineFolders();
            saveVersionMarker();
        }

        initializeDatabase();

        // Connection details are read after the tables exist, so the ConnectionDetailsTable query
        // has a table to run against.
        AppBootstrap.loadConnectionDetails();

        Log.bindCrashProtection(true);
    }

    protected void onStart() {
        // A non-null currentForm means the app is resuming and the captured form is shown again
        // rather than rebuilt.
        if (currentForm != null) {
            currentForm.show();

            // The download poll is not restarted while the progress is showing; DataUtils.showProgress()
            // is called instead.
            if (AppBootstrap.getLoginClass() == null || AppSettings.isLoggedIn()) {
                if (AppBootstrap.progressShowing) {
                    DataUtils.showProgress();
                } else {
                    startDataDownload(true);
                }
            }

            if (AppBootstrap.geofencingEnabled) {
                AppBootstrap.checkGpsEnabled();
            }

            if (AppBootstrap.progressShowing) {
                DataUtils.showProgress();
            }
        } else {
            // Cold start: stored settings are loaded before any of them, such as the logged-in
            // flag, is read below.
            AppSettings.loadStore();
            if (AppBootstrap.getSplashClass() != null) {
                try {
                    AppBootstrap.getSplashClass().newInstance();
                } catch (Exception ex) {
                    Dialogs.showMessage("Splash Screen", "Failed to build form: " + ex.getMessage());
                }
            } else {
                if (AppBootstrap.isAutoLoginEnabled() && AppSettings.isLoggedIn()) {
                    // Passing false here means the version check also runs after the parameters
                    // load.
                    AppBootstrap.loadAppParameters(false);

                    if (AppBootstrap.database != null) {
                        AppBootstrap.database.onLogin();
                    }

                    startDataDownload(true);

                    try {
                        // The first-run form wins while onboarding is not done. Without an active
                        // subscription the dashboard is shown and the logged-in flag is cleared
                        // and saved, so the next cold start does not auto-login. Otherwise the
                        // home form is built.
                        if (AppBootstrap.getFirstRunClass() != null && !AppBootstrap.isOnboardingDone()) {
                            AppBootstrap.getFirstRunClass().newInstance();
                        } else if (AppBootstrap.getDashboardClass() != null && !NavigationState.hasActiveSubscription()) {
                            AppSettings.setLoggedIn(false);
                            AppSettings.saveStore();
                            AppBootstrap.getDashboardClass().newInstance();
                        } else {
                            AppBootstrap.getHomeClass().newInstance();
                        }
                    } catch (Exception ex) {
                        Dialogs.showMessage("Home Screen", "Failed to build form: " + ex.getMessage());
                    }
                } else {
                    // Without auto-login, parameters and the version check load before the login
                    // form, or the home form when no login class is configured.
                    loadAppParameters(false);
                    if (AppBootstrap.getLoginClass() != null) {
                        try {
                            AppBootstrap.getLoginClass().newInstance();
                        } catch (Exception ex) {
                            Dialogs.showMessage("Login", "Failed to build form: " + ex.getMessage());
                        }
                    } else {
                        try {
                            AppBootstrap.getHomeClass().newInstance();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            Dialogs.showMessage("Home Screen", "Failed to build form: " + ex.getMessage());
                        }
                    }
                }
            }
        }
    }

    public void onPause() {
    }

    /**
     * Subclass hook called at the very start of onCreate.
     */
    public abstract void initSubsystems();

    /**
     * Builds the privacy policy form unless the stored setting asks not to show it.
     */
    public static void showAlert(String title, String message, String url) {
        if (!AppSettings.isDontShowPrivacyPolicy()) {
            new PrivacyPolicyForm(title, message, url);
        }
    }

    /**
     * Runs only while the display is initialized and the app is in the foreground. With GPS
     * detection supported and GPS off, the user is told and the app is minimized; any exception is
     * logged and also minimizes the app.
     */
    public static void checkGpsEnabled() {
        if (Display.isInitialized() && !Display.getInstance().isMinimized()) {
            try {
                LocationManager locationManager = Display.getInstance().getLocationManager();
                if (locationManager != null) {
                    if (locationManager.isGPSDetectionSupported()) {
                        if (!locationManager.isGPSEnabled()) {
                            Dialog.show("Location", "The app requires your device location. Please turn on your devices location service in order to use the app.", "OK", null);
                            Display.getInstance().minimizeApplication();
                        }
                    }
                }
            } catch (Exception ex) {
                Log.p("Exception while checking App Permissions: " + ex.getMessage());
                Display.getInstance().minimizeApplication();
            }
        }
    }

    /**
     * The database is opened and its tables are created from tableClasses. If no
     * GeneratorTable row exists, one is seeded with generatedRecordId 1. An existing row is left
     * as it is, so re-running this does not reset the counter. An open failure is shown to the
     * user, but createTables is still attempted.
     */
    private static void initializeDatabase() {
        if (AppBootstrap.database != null) {
            try {
                AppBootstrap.database.openDatabase();
            } catch (WrappedException ex) {
                Dialogs.showMessage("Create Database", ex.getMessage());
            }

            // createTables receives every class collected so far, including those added by
            // registerEntity and the built-in ones from onCreate.
            AppBootstrap.database.createTables(AppBootstrap.tableClasses);

            QueryBuilder queryBuilder = new QueryBuilder(StatementType.SELECT, GeneratorTable.class);
            GeneratorTable generatorTable = null;
            try {
                generatorTable = AppBootstrap.database.queryFirst(queryBuilder, GeneratorTable.class);
            } catch (WrappedException ex) {
            }

            if (generatorTable == null) {
                generatorTable = new GeneratorTable();
                generatorTable.generatedRecordId.value = 1;
                try {
                    AppBootstrap.database.saveEntity(generatorTable);
                } catch (QueryException ex) {
                    Dialogs.showMessage("Save", ex.getMessage());
                }
            }
        }
    }
}
