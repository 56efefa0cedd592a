/*
 * Holds one row of the properties table in a static field and exposes typed getters and setters
 * over its columns. Class initialization runs loadStore, which reads the first stored row and then
 * calls initDefaults to create and save a row with timer, timeout and radius defaults when none
 * was found. Setters only change the in-memory row, and nothing reaches the database until
 * saveStore is called. Some accessor pairs use the same column: getUserId, getAuthInfo and their
 * setters all use userName, and getAppVersion, getSessionId and their setters all use sessionId.
 */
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
     * Shared by every accessor and assigned only in loadStore and initDefaults; once loadStore
     * completes it points at either the stored row or a new default row.
     */
    private static PropertiesTable store;

    static {
        // Loading runs before any accessor can be used, so the getters normally see a row rather
        // than their null fallbacks.
        loadStore();
        initDefaults();
    }

    public static String getAuthInfo() {
        if (store == null) return null;
        return (String) store.userName.value;
    }

    public static boolean hasPhysicalScanner() {
        if (store == null) return false;
        return (boolean) store.physicalScanner.value;
    }

    public static String getAppVersion() {
        if (store == null) return null;
        return (String) store.sessionId.value;
    }

    public static int getGeofencingRadius() {
        // The fallback of 250 matches the radius that initDefaults writes into a new row.
        if (store == null) return 250;
        return (int) store.geofencingRadius.value;
    }

    /**
     * Does nothing when a row already exists, so a loaded row keeps its stored values. A new row
     * is saved right away when a database is present, and a save failure is ignored, which leaves
     * the defaults in memory only.
     */
    private static void initDefaults() {
        if(store==null) {
            store = new PropertiesTable();
            store.refreshTimer1.value = 5000;
            store.refreshTimer2.value = 1800000;
            store.wsTimeOut.value = 30000;
            store.refreshTimer1.value = 30000;
            store.refreshTimer2.value = 60000;
            store.geofencingRadius.value = 250;
            if (AppBootstrap.getDatabase() != null) {
                try {
                    AppBootstrap.getDatabase().saveEntity(store);
                } catch (QueryException ex) {
                }
            }
        }
    }

    public static void setAppUserName(String value) {
        if (store == null) return;
        store.appUserName.value = value;
    }

    public static void setUserId(String value) {
        if (store == null) return;
        store.userName.value = value;
    }

    public static void setForenames(String value) {
        if (store == null) return;
        store.name.value = value;
    }

    public static void setAppPassword(String value) {
        if (store == null) return;
        store.appPassword.value = value;
    }

    public static void setSurname(String value) {
        if (store == null) return;
        store.surname.value = value;
    }

    public static void setAskPhysicalScanner(Boolean value) {
        if (store == null) return;
        store.askPhysicalScanner.value = value;
    }

    public static void setPhysicalScanner(Boolean value) {
        if (store == null) return;
        store.physicalScanner.value = value;
    }

    public static void setLoggedIn(boolean enabled) {
        if (store == null) return;
        store.loggedIn.value = enabled;
    }

    public static void setDontShowPrivacyPolicy(boolean enabled) {
        if (store == null) return;
        store.dontShowPrivacyPolicy.value = enabled;
    }

    public static void setAppVersion(String value) {
        if (store == null) return;
        store.sessionId.value = value;
    }

    public static void setAuthInfo(String value) {
        if (store == null) return;
        store.userName.value = value;
    }

    public static long getConnectionTimeout() {
        // Without a row the timeout falls back to 30000 ms, the same value initDefaults stores in
        // wsTimeOut; the stored int is widened to long on return.
        if(store == null) return 30000L;
        return (int) store.wsTimeOut.value;
    }

    public static boolean isDontShowPrivacyPolicy() {
        if (store == null) return false;
        return (boolean) store.dontShowPrivacyPolicy.value;
    }

    public static String getAppUserName() {
        if (store == null) return null;
        return (String) store.appUserName.value;
    }

    public static boolean isLoggedIn() {
        if (store == null) return false;
        return (boolean) store.loggedIn.value;
    }

    public static boolean isAskPhysicalScanner() {
        // With no row, the scanner question counts as not yet asked.
        if (store == null) return true;
        return (boolean) store.askPhysicalScanner.value;
    }

    /**
     * Takes the first row of the properties table, or leaves store unchanged when there is no
     * database; a query failure is swallowed. With no row, the defaults are set up.
     */
    public static void loadStore() {
        if(AppBootstrap.getDatabase()!=null) {
            try {
                // No condition is added to the query, so it selects whole PropertiesTable rows and
                // queryFirst takes whichever comes first.
                QueryBuilder builder = new QueryBuilder(StatementType.SELECT, PropertiesTable.class);
                store = AppBootstrap.getDatabase().queryFirst(builder, PropertiesTable.class);
            } catch (WrappedException ex) {
            }
        }
        initDefaults();
    }

    /**
     * Writes the current in-memory row, including every setter change since the last save; with no
     * database, or when a QueryException occurs, nothing is stored and no error reaches the
     * caller.
     */
    public static void saveStore() {
        if(AppBootstrap.getDatabase()!=null) {
            try {
                AppBootstrap.getDatabase().saveEntity(store);
            } catch (QueryException ex) {
            }
        }
    }

    public static String getUserId() {
        if (store == null) return null;
        return (String) store.userName.value;
    }

    /**
     * Gives the same value as getConnectionTimeout, in milliseconds.
     */
    public static long getTimeoutMillis() {
        return getConnectionTimeout();
    }

    public static String getEmployeeNumber() {
        if (store == null) return null;
        return (String) store.employeeNumber.value;
    }

    public static void setEmployeeNumber(String value) {
        if (store == null) return;
        store.employeeNumber.value = value;
    }

    public static String getSessionId() {
        if (store == null) return null;
        return (String) store.sessionId.value;
    }

    public static void setSessionId(String value) {
        if (store == null) return;
        store.sessionId.value = value;
    }

    public static String getPushRegKey() {
        if (store == null) return null;
        return (String) store.pushRegKey.value;
    }

    public static void setPushRegKey(String value) {
        if (store == null) return;
        store.pushRegKey.value = value;
    }

}
