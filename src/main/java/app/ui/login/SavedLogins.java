/*
 * Caches saved username and password pairs from the stored-passwords table for the login screens.
 * The constructor reads every row into a map once, and lookup and keys answer from that map. save
 * rewrites the table but leaves the map as it was, so a new instance is needed to see saved
 * changes.
 */
package app.ui.login;

import app.emc.tables.StoredPasswordsTable;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SavedLogins {

    /**
     * Keyed by username; if rows repeat a username, the last one read wins.
     */
    private Map<String, String> values = new HashMap<>();

    public SavedLogins() {
        // Without a database the map stays empty; a WrappedException part way through the read
        // keeps the rows already added.
        if (AppBootstrap.getDatabase() != null) {
            try {
                QueryBuilder query = new QueryBuilder(StatementType.SELECT, StoredPasswordsTable.class);
                List<StoredPasswordsTable> results = AppBootstrap.getDatabase().select(query, StoredPasswordsTable.class);
                if (results != null && !results.isEmpty()) {
                    for (StoredPasswordsTable result : results) {
                        values.put((String) result.userName.value, (String) result.password.value);
                    }
                }
            } catch (WrappedException e) {
            }
        }
    }

    /**
     * An unknown key gives an empty string rather than null, and callers treat that as blank.
     */
    public String lookup(String key) {
        if (values.containsKey(key)) {
            return values.get(key);
        }
        return "";
    }

    /**
     * Returns a fresh list on each call, in the map's unspecified key order.
     */
    public List<String> keys() {
        if (values.isEmpty()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(values.keySet());
    }

    // Replaces all stored credentials with the given pair
    public void save(String username, String password) {
        // Without a database nothing is stored; if an exception stops the work part way, rows
        // already deleted stay deleted.
        if (AppBootstrap.getDatabase() != null) {
            try {
                QueryBuilder query = new QueryBuilder(StatementType.SELECT, StoredPasswordsTable.class);
                List<StoredPasswordsTable> results = AppBootstrap.getDatabase().select(query, StoredPasswordsTable.class);
                if (results != null && !results.isEmpty()) {
                    for (StoredPasswordsTable result : results) {
                        AppBootstrap.getDatabase().delete(result);
                    }
                }
                StoredPasswordsTable row = new StoredPasswordsTable();
                row.userName.value = username;
                row.password.value = password;
                AppBootstrap.getDatabase().insert(row);
            } catch (WrappedException | QueryException e) {
            }
        }
    }
}
