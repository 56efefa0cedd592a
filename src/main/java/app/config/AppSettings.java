package app.config;

import app.emc.tables.PropertiesTable;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.StatementType;

/**
 * Static accessors for the persisted application settings.
 */
public class AppSettings {

    /**
     * Holds the single settings row; stays null when no database is available, in which case every
     * getter returns a fixed fallback and every setter does nothing.
     */
    private static PropertiesTable store;

    static {
        // Loading must run before initDefaults, since defaults are only created when no row was
        // read back.
        loadStore();
        initDefaults();
    }

    /**
     * Setters change only the in-memory row; nothing is persisted until saveStore is called.
     */
    public static String getAuthInfo() {
        if (store == null) return null;
        return (String) store.userName.c;
    }

    public static boolean isDebugMode() {
        if (store == null) return false;
        return (boolean) store.physicalScanner.c;
    }

    public static String getAppVersion() {
        if (store == null) return null;
        return (String) store.sessionId.c;
    }

    public static String getServerUrl() {
        if (store == null) return null;
        return (String) store.altAddress.c;
    }

    public static int getPageSize() {
        // Fallback of 250 matches the value initDefaults writes into the same field.
        if (store == null) return 250;
        return (int) store.geofencingRadius.c;
    }

    /**
     * Runs only when no stored row was found, so a saved row is never overwritten by defaults.
     */
    private static void initDefaults() {
        if(store==null) {
            store = new PropertiesTable();
            // The two refresh timers are assigned twice; the later values of 30000 and 60000 are
            // the ones that get saved.
            store.refreshTimer1.c = 5000;
            store.refreshTimer2.c = 1800000;
            store.wsTimeOut.c = 30000;
            store.refreshTimer1.c = 30000;
            store.refreshTimer2.c = 60000;
            store.geofencingRadius.c = 250;
            // Without a database the defaults still exist in memory for this run, but nothing is
            // written.
            if (AppBootstrap.getDatabase() != null) {
                try {
                    AppBootstrap.getDatabase().saveEntity(store);
                } catch (QueryException ex) {
                }
            }
        }
    }

    public static void setToken(String value) {
        if (store == null) return;
        store.employeeNumber.c = value;
    }

    public static void setRegion(String value) {
        if (store == null) return;
        store.password.c = value;
    }

    public static void setAccountEmail(String value) {
        if (store == null) return;
        store.name.c = value;
    }

    public static void setDisplayName(String value) {
        if (store == null) return;
        store.description.c = value;
    }

    public static void setAuthCode(String value) {
        if (store == null) return;
        store.pushRegKey.c = value;
    }

    public static void setSyncPaused(Boolean value) {
        if (store == null) return;
        store.syncPaused.c = value;
    }

    public static void setDebugMode(Boolean value) {
        if (store == null) return;
        store.physicalScanner.c = value;
    }

    public static void setWifiOnly(boolean enabled) {
        if (store == null) return;
        store.alternateKeypad.c = enabled;
    }

    public static void setNotificationsEnabled(boolean enabled) {
        if (store == null) return;
        store.askPhysicalScanner.c = enabled;
    }

    public static void setServerUrl(String value) {
        if (store == null) return;
        store.altAddress.c = value;
    }

    public static void setAppVersion(String value) {
        if (store == null) return;
        store.sessionId.c = value;
    }

    public static void setAuthInfo(String value) {
        if (store == null) return;
        store.userName.c = value;
    }

    public static long getConnectionTimeout() {
        // Fallback of 30000 matches the default written for the same field.
        if(store == null) return 30000L;
        // The stored int is widened to long, for example 30000 becomes 30000L.
        return Integer.valueOf((int)store.wsTimeOut.c).longValue();
    }

    public static boolean isNotificationsEnabled() {
        if (store == null) return false;
        return (boolean) store.askPhysicalScanner.c;
    }

    public static String getAuthToken() {
        if (store == null) return null;
        return (String) store.employeeNumber.c;
    }

    public static boolean isWifiOnly() {
        if (store == null) return false;
        return (boolean) store.alternateKeypad.c;
    }

    public static boolean isSyncPaused() {
        // With no row, sync is reported as paused.
        if (store == null) return true;
        return (boolean) store.syncPaused.c;
    }

    /**
     * Takes the first row of the properties table, or leaves store unchanged when there is no
     * database; a query failure is swallowed.
     */
    public static void loadStore() {
        if(AppBootstrap.getDatabase()!=null) {
            try {
                QueryBuilder builder = new QueryBuilder(StatementType.SELECT, PropertiesTable.class);
                store = AppBootstrap.getDatabase().queryFirst(builder, PropertiesTable.class);
            } catch (WrappedException ex) {
            }
        }
    }

    /**
     * Writes the current row; a null store or a failed save is silently ignored.
     */
    public static void saveStore() {
        if(AppBootstrap.getDatabase()!=null) {
            try {
                AppBootstrap.getDatabase().saveEntity(store);
            } catch (QueryException ex) {
            }
        }
    }

    public static String getRegion() {
        if (store == null) return null;
        return (String) store.password.c;
    }

}
