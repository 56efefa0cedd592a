/*
 * Autocomplete text field whose suggestions are built from pairs of column values, read either by
 * a table query or from a list of rows. Both loaders fill the options map, and fillItems turns
 * each entry into one suggestion string such as "A1: Apple". getSelectedKey parses the typed or
 * chosen text back to a key, focusLost clears text that matches no option, and selectValue sets
 * text without opening the suggestion popup. The keyFirst flag decides which column is the map
 * key.
 */
package app.dialogs;

import app.emc.tables.BaseTable;
import app.session.AppBootstrap;
import app.store.DataStore;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.StatementType;

import com.codename1.ui.AutoCompleteTextField;
import com.codename1.ui.Component;
import com.codename1.ui.events.FocusListener;
import com.codename1.ui.list.FilterProxyListModel;
import com.codename1.ui.list.ListModel;
import com.codename1.util.StringUtil;
import com.codename1.util.SuccessCallback;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Combo box whose entries come from a table query or from a list of rows.
 */
public class SelectionField extends AutoCompleteTextField implements FocusListener {
    /**
     * Column names used by the loaders; the reload methods reuse them.
     */
    private String primaryField;
    private String secondaryField;
    /**
     * With keyFirst, each primary value maps to its secondary value or to an empty string;
     * otherwise each secondary value maps to its primary value. A later row with the same key
     * replaces an earlier one, so with keyFirst false, all rows that lack a secondary value share
     * the single empty-string key.
     */
    private Map<String, String> options;
    private int maxItems = 10;
    private boolean keyFirst = true;
    /**
     * Called from focusLost, instead of clearing the text, when the text matches no option and no
     * suggestion is left.
     */
    private SuccessCallback<SelectionField> listener;
    /**
     * -1 means no minimum length is being saved; any other value is the minimum length to restore
     * in resumeSuggestions.
     */
    private int savedMinimumLength = -1;

    public SelectionField(Class<? extends BaseTable> table, String primaryField, String secondaryField) {
        this(table, primaryField, secondaryField, true);
    }

    public SelectionField(Class<? extends BaseTable> table, String primaryField, String secondaryField, boolean keyFirst) {
        super();
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.keyFirst = keyFirst;
        options = loadOptionsFromDb(table, primaryField, secondaryField);
        addFocusListener(this);
        fillItems(getSuggestionModel());
    }

    public SelectionField(List<? extends BaseTable> rows, String primaryField) {
        this(rows, primaryField, null);
    }

    public SelectionField(List<? extends BaseTable> rows, String primaryField, String secondaryField) {
        this(rows, primaryField, secondaryField, true);
    }

    public SelectionField(List<? extends BaseTable> rows, String primaryField, String secondaryField, boolean keyFirst) {
        super();
        this.primaryField = primaryField;
        this.secondaryField = secondaryField;
        this.keyFirst = keyFirst;
        options = loadOptionsFromList(primaryField, secondaryField, rows);
        addFocusListener(this);
        fillItems(getSuggestionModel());
    }

    /**
     * Selects the primary column and, when one is named, the secondary column, so row[0] and
     * row[1] follow that order. configureQuery runs before the query so a subclass can narrow it.
     * Without a database the map stays empty; a query failure shows a message and also leaves it
     * empty.
     */
    private Map<String, String> loadOptionsFromDb(Class<? extends BaseTable> table, String primaryField, String secondaryField) {
        Map<String, String> result = new HashMap();
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, table);
        builder.addSelection(table, primaryField);
        if (!DataUtils.isBlank(secondaryField)) {
            builder.addSelection(table, secondaryField);
        }
        configureQuery(builder);
        DataStore store = AppBootstrap.getDatabase();
        if (store != null) {
            List<Object[]> records = null;
            try {
                records = store.queryRows(builder);
            } catch (WrappedException ex) {
                Dialogs.showMessage("Options", "Failed to load the options. Please try again.");
                records = null;
            }

            if (records != null && !records.isEmpty()) {
                for (Object[] row : records) {
                    String option = null;
                    String display = null;
                    try {
                        // A value that is not a String makes the cast fail, and the row is then
                        // skipped because a blank option is never stored.
                        option = (String) row[0];
                    } catch (Exception ex) {
                        option = null;
                    }
                    if (!DataUtils.isBlank(secondaryField)) {
                        try {
                            display = (String) row[1];
                        } catch (Exception ex) {
                            display = null;
                        }
                    }

                    if (!DataUtils.isBlank(option)) {
                        if (DataUtils.isBlank(display)) {
                            if (keyFirst) {
                                result.put(option, "");
                            } else {
                                result.put("", option);
                            }
                        } else {
                            if (keyFirst) {
                                result.put(option, display);
                            } else {
                                result.put(display, option);
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Follows the same pairing rules as the query loader but reads each column through getColumn.
     * A null list gives an empty map, and a missing or failing column counts as null.
     */
    private Map<String, String> loadOptionsFromList(String primaryField, String secondaryField, List<? extends BaseTable> rows) {
        Map<String, String> result = new HashMap();

        if (rows != null) {
            for (BaseTable row : rows) {
                String option = null;
                String display = null;
                try {
                    option = row.getColumn(primaryField).get();
                } catch (Exception ex) {
                    option = null;
                }
                if (!DataUtils.isBlank(secondaryField)) {
                    try {
                        display = row.getColumn(secondaryField).get();
                    } catch (Exception ex) {
                        display = null;
                    }
                }

                if (!DataUtils.isBlank(option)) {
                    if (DataUtils.isBlank(display)) {
                        if (keyFirst) {
                            result.put(option, "");
                        } else {
                            result.put("", option);
                        }
                    } else {
                        if (keyFirst) {
                            result.put(option, display);
                        } else {
                            result.put(display, option);
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * The suggestion model must be a FilterProxyListModel. Items are removed from its underlying
     * model one at a time, from index 0, until none remain.
     */
    private void clearItems(ListModel<String> items) {
        FilterProxyListModel<String> dropdown = (FilterProxyListModel<String>) items;
        while (dropdown.getUnderlying().getSize() > 0) {
            dropdown.getUnderlying().removeItem(0);
        }
    }

    /**
     * Trims both parts and joins them with a colon and a space. For example, A1 and Apple give
     * "A1: Apple", while A1 with a null, blank or equal value gives just "A1".
     */
    private String formatOption(String key, String value) {
        String left = "";
        if (key == null) {
            left = "";
        } else {
            left = key.trim();
        }
        String right = "";
        if (value == null) {
            right = "";
        } else {
            right = value.trim();
        }
        if (right.length() == 0 || left.equals(right)) {
            return left;
        }
        return left + ": " + right;
    }

    private void fillItems(ListModel<String> items) {
        clearItems(items);
        FilterProxyListModel<String> dropdown = (FilterProxyListModel<String>) items;
        for (Map.Entry<String, String> entry : options.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // With keyFirst false, the value is passed as null, so only the key, which holds the
            // secondary column, is shown.
            dropdown.getUnderlying().addItem(formatOption(key, keyFirst ? value : null));
        }
    }

    public void suspendSuggestions() {
        // Only the first call saves the current minimum length, so repeated calls never lose the
        // original value.
        if (savedMinimumLength == -1) {
            savedMinimumLength = getMinimumLength();
            setMinimumLength(1000);
        }
    }

    public void configureQuery(QueryBuilder builder) {
    }

    /**
     * Restores only a value saved by suspendSuggestions, then marks nothing as saved so the next
     * suspend records the current minimum length again.
     */
    public void resumeSuggestions() {
        if (savedMinimumLength != -1) {
            setMinimumLength(savedMinimumLength);
        }
        savedMinimumLength = -1;
    }

    public int getMaxItems() {
        return maxItems;
    }

    /**
     * Text with a colon is cut at the first colon and the trimmed left part is looked up, so "A1:
     * Apple" gives A1; if that lookup fails, the whole text is tried as a key. With keyFirst
     * false, the mapped primary value is returned instead of the key. Blank or unmatched text
     * gives null.
     */
    public String getSelectedKey() {
        String candidate = getText();
        if (!DataUtils.isBlank(candidate)) {
            if (candidate.contains(":")) {
                String key = StringUtil.tokenize(candidate, ":").get(0).trim();
                if (options.containsKey(key)) {
                    return keyFirst ? key : options.get(key);
                }
            }
            if (options.containsKey(candidate)) {
                return keyFirst ? candidate : options.get(candidate);
            }
        }
        return null;
    }

    /**
     * Text that matches no option is reset through selectValue(null). The exception is when the
     * filtered suggestion list is empty and a listener is set; then the listener receives this
     * field and the text stays as typed.
     */
    public void focusLost(Component component) {
        if (DataUtils.isBlank(getSelectedKey())) {
            if (((FilterProxyListModel<String>) getSuggestionModel()).getSize() == 0) {
                if (listener != null) {
                    listener.onSucess(this);
                    return;
                }
            }
            selectValue(null);
        }
    }

    /**
     * Replaces the options with a new query on the given table, using the stored column names, and
     * rebuilds the suggestions.
     */
    public void reloadFromDb(Class<? extends BaseTable> table) {
        options = loadOptionsFromDb(table, primaryField, secondaryField);
        clearItems(getSuggestionModel());
        fillItems(getSuggestionModel());
    }

    public void reloadFromList(List<? extends BaseTable> rows) {
        options = loadOptionsFromList(primaryField, secondaryField, rows);
        clearItems(getSuggestionModel());
        fillItems(getSuggestionModel());
        // Reapplies the filter with empty text so the shown suggestions follow the new items.
        filter("");
    }

    /**
     * With keyFirst, the label must be an exact key, and the field then shows that key's formatted
     * option. Otherwise the label is compared case-insensitively with each primary value and the
     * display key of a match is set; when several match, the last one wins.
     */
    public void selectByLabel(String label) {
        if (!DataUtils.isBlank(label)) {
            if (keyFirst) {
                if (options.containsKey(label)) {
                    selectValue(formatOption(label, options.get(label)));
                }
            } else {
                for (Map.Entry<String, String> entry : options.entrySet()) {
                    if (label.equalsIgnoreCase(entry.getValue())) {
                        selectValue(entry.getKey());
                    }
                }
            }
        }
    }

    /**
     * Uses super.setText, so the text is placed directly; focusLost passes null here for unmatched
     * text. The very high minimum length keeps the text change from reaching the length at which
     * the suggestion popup would open.
     */
    public void selectValue(String key) {
        int originalMinimumLength = getMinimumLength();
        int originalMax = getMaxItems();
        // The minimum length and item limit are raised during the selection and then put back to
        // their earlier values.
        setMinimumLength(10000);
        setMaxItems(10000);
        super.setText(key);
        setMinimumLength(originalMinimumLength);
        setMaxItems(originalMax);
    }

    public void setListener(SuccessCallback<SelectionField> callback) {
        listener = callback;
    }

    // Other names the callers use for setListener and reloadFromDb.
    public void setUnmatchedListener(SuccessCallback<SelectionField> callback) {
        setListener(callback);
    }

    public void reloadFromTable(Class<? extends BaseTable> table) {
        reloadFromDb(table);
    }

    /**
     * Only stores the limit that getMaxItems reads; selectValue saves and restores it around
     * setting the text.
     */
    public void setMaxItems(int maximum) {
        maxItems = maximum;
    }

    /**
     * Required by FocusListener; gaining focus needs no action.
     */
    public void focusGained(Component component) {
    }

    /**
     * Turning editing off raises the minimum length to 1000; turning it on restores the saved
     * minimum length.
     */
    public void setEditable(boolean editable) {
        super.setEditable(editable);
        if (editable) {
            resumeSuggestions();
        } else {
            suspendSuggestions();
        }
    }
}
