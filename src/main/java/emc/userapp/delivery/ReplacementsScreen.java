/*
 * Drives a two-scan replacement workflow for one trip line. The user first scans an item being
 * collected, then scans the replacement meant for it, and the matching trip detail rows are
 * updated and saved. The constructor builds the view through prepareView, whose call to
 * checkReplacements fills the item list, then starts scanning when a physical scanner is present.
 * Scans arrive either through the scan field's setText override or directly from ScanTask, and
 * both paths lead to processScan. The fields collectionScanned and collectedItem carry state
 * between the two scans; once checkReplacements reports every replacement row scanned out, the
 * trip's completion flags are saved and a fresh screen is built.
 */
package emc.userapp.delivery;

import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.store.ScanTask;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Items;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.checklist2.MechanicSync;

import com.codename1.compat.java.util.Objects;
import com.codename1.components.ClearableTextField;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReplacementsScreen extends BaseScreen {

    /**
     * Trip line whose tripId and lineNumber select every detail row this screen reads and writes;
     * its completion flags are set and saved here.
     */
    private TripLines trip;
    /**
     * Set by prepareView from checkReplacements; when true it hides the scan controls and stops
     * the constructor from starting a scan.
     */
    private boolean replacementsComplete = false;
    /**
     * Holds one row per item id and is emptied and refilled by each checkReplacements call, so it
     * must exist before that method first runs.
     */
    private Container itemsPanel;
    private TextField scanField;
    /**
     * Set on a deferred UI pass by startScan and cleared by the scan field's setText, so at most
     * one field value per startScan reaches processScan.
     */
    private boolean awaitingScan = false;
    /**
     * False while waiting for the collected item, true while waiting for its replacement; reset
     * after the replacement rows are saved.
     */
    private boolean collectionScanned = false;
    /**
     * The collection row picked by the first scan; the second scan is checked against its itemId
     * and replacementSerial, and Short Replace requires it to be set.
     */
    private TripDetails collectedItem = null;

    public ReplacementsScreen(TripLines trip) {
        super("Replacements", true, false);

        this.trip = trip;

        // prepareView must run before any scan starts because it creates scanField and sets
        // replacementsComplete.
        prepareView();
        revalidate();
        // Called before hasPhysicalScanner is read below.
        ScanTask.checkHardwareScanner();
        // With a physical scanner scanning starts straight away so the scan field is ready. Any failure is
        // ignored here because the screen is already built.
        if (!replacementsComplete && AppSettings.hasPhysicalScanner()) {
            try {
                startScan();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * Returns true only when every "Collections" row for this trip line has scannedOut true. A
     * failed query is treated like an empty result.
     */
    private boolean checkCollections() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
        qb.addSelection(TripDetails.class, "itemId");
        qb.addSelection(TripDetails.class, "scannedOut");
        List<Object[]> data = null;
        try {
            data = AppBootstrap.getDatabase().queryRows(qb);
        } catch (WrappedException ex) {
        }

        if (data == null || data.isEmpty()) {
            Dialogs.showMessage("Collections", "Failed to find the collection info.");
            // With no rows, or a failed query, the collections are not taken as complete.
            new VisitActionsForm(trip);
            return false;
        }

        Map<String, Integer[]> summary = new TreeMap<>();
        boolean allQuantitiesArePresent = true;
        for (Object[] row : data) {
            Integer[] items = summary.get(row[0]);
            if (items == null) {
                items = new Integer[2];
                items[0] = 0;
                items[1] = 0;
                summary.put((String) row[0], items);
            }
            items[0] = items[0] + 1;

            // row[1] is scannedOut; a single false row makes the result false, though the loop
            // still runs over the remaining rows.
            if ((boolean) row[1]) {
                items[1] = items[1] + 1;
            } else {
                allQuantitiesArePresent = false;
            }
        }

        return allQuantitiesArePresent;

    }

    /**
     * Sums each item's replacement rows into the items panel and returns true when every row has
     * scannedOut true. With no rows a message is shown and VisitActionsForm is created, but the
     * method goes on and returns true because the loop never clears the flag.
     */
    private boolean checkReplacements() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Replacements");
        qb.addSelection(TripDetails.class, "itemId");
        qb.addSelection(TripDetails.class, "scannedOut");
        qb.addSelection(TripDetails.class, "requiredQuantity");
        qb.addSelection(TripDetails.class, "scannedOutQuantity");
        qb.addSelection(TripDetails.class, "scannedShortQuantity");
        List<Object[]> data = null;
        try {
            data = AppBootstrap.getDatabase().queryRows(qb);
        } catch (WrappedException ex) {
        }

        if (data == null) {
            data = new ArrayList<>();
        }

        if (data.isEmpty()) {
            Dialogs.showMessage("Returns", "Failed to find the replacements delivery info.");
            new VisitActionsForm(trip);
        }

        // Per item: required, delivered, item list disabled flag, complete flag, short quantity
        Map<String, Integer[]> summary = new TreeMap<>();
        boolean allQuantitiesArePresent = true;
        for (Object[] row : data) {
            Integer[] items = summary.get(row[0]);
            if (items == null) {
                items = new Integer[5];
                items[0] = 0;
                items[1] = 0;
                items[2] = 1;
                items[3] = 1;
                items[4] = 0;
                summary.put((String) row[0], items);
            }
            // Quantities come back as Double and are truncated per row. For example, required 2.0
            // and 3.0, delivered 1.0 and 3.0, and short 0.0 and 1.0 give 5, 4 and 1, shown as "4
            // (1) /5".
            items[0] = items[0] + ((Double) row[2]).intValue();
            items[1] = items[1] + ((Double) row[3]).intValue();
            items[4] = items[4] + ((Double) row[4]).intValue();

            if (!(boolean) row[1]) {
                items[3] = 0;
                allQuantitiesArePresent = false;
            }

            // Runs one Items query per row, so an item with several rows is looked up once for
            // each. Only a found item whose type is neither "Uncoded" nor "Barcoded" clears
            // items[2], which makes its labels open ItemListView when tapped.
            QueryBuilder qbItems = new QueryBuilder(StatementType.SELECT, Items.class);
            qbItems.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, (String) row[0]);
            Items item = null;
            try {
                item = AppBootstrap.getDatabase().queryFirst(qbItems, Items.class);
            } catch (WrappedException ex) {
            }

            if (item != null && item.type.get() != null) {
                if (!(item.type.get().equals("Uncoded") || item.type.get().equals("Barcoded"))) {
                    items[2] = 0;
                }
            }
        }

        // Red lines are added before green ones, so items with unscanned rows appear first; within
        // each group the TreeMap keeps item ids in sorted order.
        itemsPanel.removeAll();
        List<Container> greenLines = new ArrayList<>();
        List<Container> redLines = new ArrayList<>();

        for (Map.Entry<String, Integer[]> entry : summary.entrySet()) {
            Label lblLeft = new Label(entry.getKey());
            Label lblRight;
            // The short quantity appears in parentheses only when it is non-zero.
            if (entry.getValue()[4] != 0) {
                lblRight = new Label(entry.getValue()[1] + " (" + entry.getValue()[4] + ") /" + entry.getValue()[0]);
            } else {
                lblRight = new Label(entry.getValue()[1] + "/" + entry.getValue()[0]);
            }
            if (entry.getValue()[3] == 1) {
                lblLeft.setUIID("GreenLabelLeft");
                lblRight.setUIID("GreenLabelRight");
            } else {
                lblLeft.setUIID("RedLabelLeft");
                lblRight.setUIID("RedLabelRight");
            }

            // The listener reads items[2] through the entry at tap time, and both labels share it,
            // so tapping either one opens the list.
            ActionListener listener = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    if (entry.getValue()[2] != 1) {
                        new ItemListView(trip, "Replacements", entry.getKey(), false);
                    }
                }
            };

            lblLeft.addPointerReleasedListener(listener);
            lblRight.addPointerReleasedListener(listener);

            if (entry.getValue()[3] == 1) {
                Container line = TableLayout.encloseIn(2, lblLeft, lblRight);
                greenLines.add(line);
            } else {
                Container line = TableLayout.encloseIn(2, lblLeft, lblRight);
                redLines.add(line);
            }
        }

        for (Container line : redLines) {
            itemsPanel.add(line);
        }

        for (Container line : greenLines) {
            itemsPanel.add(line);
        }

        return allQuantitiesArePresent;
    }

    /**
     * With a physical scanner the scan goes through the text field: awaitingScan is set on a later UI pass,
     * and the field's setText override then calls processScan. In other modes the scanner is read
     * synchronously and a blank result is ignored.
     */
    private void startScan() throws Exception {
        if (AppSettings.hasPhysicalScanner()) {
            scanField.stopEditing();
            scanField.clear();
            scanField.repaint();
            // The flag is set in a later EDT pass. When startScan is called from processScan
            // inside setText, that setText clears awaitingScan after processScan returns, and the
            // deferred run then sets it again.
            Display.getInstance().callSerially(new Runnable() {

                @Override
                public void run() {
                    awaitingScan = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                }
            });
        } else {
            // Without a physical scanner, ScanTask.scanCode returns the code directly, so
            // processScan runs on this same call stack.
            String code = ScanTask.scanCode();

            if (!DataUtils.isBlank(code)) {
                processScan(code);
            }
        }
    }

    /**
     * A two-step state machine. While collectionScanned is false, code must match an unscanned
     * "Collections" row, which becomes collectedItem. Once it is true, code must be the replacement
     * serial for that item. Every rejection shows a message and restarts scanning.
     */
    private void processScan(String code) throws Exception {
        List<TripDetails> matches = null;

        if (!collectionScanned) {
            // First step: the collected item must be found as a "Collections" row with the true
            // flag; a match with the false flag only decides which message is shown.
            matches = MechanicSync.findTripDetails(trip, code, "Collections", true);
            if (matches == null) {
                List<TripDetails> tempResults = MechanicSync.findTripDetails(trip, code, "Collections", false);
                if (tempResults != null) {
                    Dialogs.showMessage("Collections", "Please use the collections option to collect this battery as no replacement exists for it.");
                } else {
                    Dialogs.showMessage("Collections", "Invalid barcode scanned.");
                }
            }
        } else {
            // Second step: the code is looked up among "Replacements" rows; a hit among
            // "Deliveries" only decides which message is shown.
            matches = MechanicSync.findTripDetailsBasic(trip, code, "Replacements");
            if (matches == null) {
                List<TripDetails> tempResults = MechanicSync.findTripDetails(trip, code, "Deliveries", false);
                if (tempResults != null) {
                    Dialogs.showMessage("Deliveries", "Please use the deliveries option to deliver this battery as no collection exists for it.");
                } else {
                    Dialogs.showMessage("Deliveries", "Invalid barcode scanned.");
                }
            }
        }

        // matches stays null after either message above, so the user sees two dialogs before
        // scanning starts again.
        if (matches == null) {
            Dialogs.showMessage("Replacements", "Invalid barcode scanned.");
            startScan();
            return;
        }

        if (!collectionScanned) {

            // Setting scannedOut here changes only the in-memory row; it is saved later with the
            // replacement or by Short Replace. With several unscanned matches, each one overwrites
            // collectedItem and restarts scanning, while the first already-scanned match shows a
            // message and stops.
            for (TripDetails detail : matches) {
                boolean scanOut = detail.scannedOut.get();
                if (!scanOut) {
                    detail.scannedOut.set(true);
                    collectionScanned = true;
                    detail.scannedOut.set(true);
                    collectedItem = detail;
                    Dialogs.showMessage("Replacement", "Please scan in replacement with barcode : " + detail.replacementLidSerial.get() + " : " + detail.replacementSerial.get());
                    startScan();
                } else {
                    Dialogs.showMessage("Collections", "Serial Number has already been scanned in.");
                    startScan();
                    return;
                }
            }
        } else {
            // Quantities are summed over all matched replacement rows; qtyDelivered counts one per
            // matched row, and palletId keeps the last row's value.
            Double qtyNeeded = 0.0;
            Double qtyPrevious = 0.0;
            Double qtyShort = 0.0;
            Double qtyDelivered = 0.0;
            String palletId = null;

            for (TripDetails detail : matches) {
                qtyNeeded += detail.requiredQuantity.<Double>get();
                qtyPrevious += (detail.scannedOutQuantity.<Double>get() != null) ? detail.scannedOutQuantity.<Double>get() : 0.0;
                qtyShort += (detail.scannedShortQuantity.<Double>get() != null) ? detail.scannedShortQuantity.<Double>get() : 0.0;
                qtyDelivered += 1.0;
                palletId = detail.palletId.get();
            }

            // A pallet scan is accepted only when it matches every row carrying that palletId. For
            // example, matching 1 row of a 4-row pallet gives 1 != 4 and is rejected. A failed
            // query counts as zero rows.
            if (!DataUtils.isBlank(palletId)) {
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                qb.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, palletId);
                List<TripDetails> data = null;
                try {
                    data = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
                } catch (WrappedException ex) {
                }

                if (data == null) {
                    data = new ArrayList<>();
                }

                if (qtyDelivered != data.size()) {
                    Dialogs.showMessage("Serial Number", "The serial number scanned is in a pallet. Pallets can only be delivered under the Deliveries.");
                    startScan();
                    return;
                }
            }

            // collectedItem is set together with collectionScanned, so it is non-null on this
            // branch; only the first match's itemId and serialNumber are compared.
            if (!collectedItem.itemId.value.equals(matches.get(0).itemId.value)) {
                Dialogs.showMessage("Serial Number", "The serial number scanned should be for a " + collectedItem.itemId.value);
                startScan();
                return;
            }

            if (!collectedItem.replacementSerial.value.equals(matches.get(0).serialNumber.value)) {
                Dialogs.showMessage("Serial Number", "The replacement barcode number scanned should be  " + collectedItem.replacementSerial.value);
                startScan();
                return;
            }

            boolean forceQty = false;
            boolean proceed = true;
            double qtyTaken = 0.0;
            double qtyShortTaken = 0.0;

            // Worked case: needed 2, previous 1, short 1 and delivered 1 give 3 > 2 with 2 <= 2,
            // so the user is asked for the total delivered. If delivered plus previous alone
            // exceed needed, the scan is rejected.
            if (qtyDelivered + qtyPrevious + qtyShort > qtyNeeded) {
                if (qtyDelivered + qtyPrevious <= qtyNeeded) {
                    Dialogs.showMessage("Quantity", "Adding " + qtyDelivered.intValue() + " to the delivery quantity will take the total delivered to " + (qtyDelivered.intValue() + qtyPrevious.intValue()) + ". That plus the " + qtyShort + " items that can't be delivered will exceed the required quantity.");
                    forceQty = true;
                    proceed = true;
                    // With needed 2, entering 2 passes the limit and, with no shortfall, sets
                    // qtyTaken 2 and qtyShortTaken 0; entering 1 asks the user to confirm a
                    // shortfall of 1.0 before taking 1 and 1.
                    String quantityText = Dialogs.promptText("Quantity", "Please input the total quantity that you are delivering at the customer.", 2);

                    // Blank or non-numeric input clears proceed, so nothing is saved and
                    // collectionScanned stays true. The next scan, if checkReplacements leads to a
                    // restart, is still taken as the replacement.
                    if (!DataUtils.isBlank(quantityText)) {
                        try {
                            Double quantity = Double.valueOf(quantityText);
                            if (quantity > qtyNeeded) {
                                Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                                startScan();
                                return;
                            }
                            if (Dialogs.askYesNo("Quantity", "Are you sure you are delivering " + quantity.intValue() + " items at the customer")) {
                                if (qtyNeeded - quantity > 0) {
                                    Double shortfall = qtyNeeded - quantity;
                                    if (Dialogs.askYesNo("Quantity", "So there is " + shortfall + " items that you can't deliver?")) {
                                        qtyTaken = quantity;
                                        qtyShortTaken = shortfall;
                                        proceed = true;
                                        forceQty = true;
                                    } else {
                                        Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                        startScan();
                                        return;
                                    }
                                } else {
                                    qtyTaken = quantity;
                                    qtyShortTaken = 0.0;
                                }
                            } else {
                                Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                startScan();
                                return;
                            }
                        } catch (NumberFormatException ex) {
                            proceed = false;
                        }
                    } else {
                        proceed = false;
                    }
                } else {
                    Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                    startScan();
                    return;
                }
            } else {
                // Normal case: the new total is previous plus delivered, with intValue truncating
                // the earlier sums. For example, needed 3, previous 1 and delivered 1 give
                // qtyTaken 2 along with the existing short quantity.
                qtyTaken = qtyPrevious.intValue() + qtyDelivered;
                qtyShortTaken = qtyShort.intValue();
            }

            if (proceed) {
                // Spreads qtyTaken and qtyShortTaken over the matched rows in order, filling each
                // row's short quantity first and then its delivered quantity up to
                // requiredQuantity minus that short. With forceQty the stored quantities count as
                // zero, so every row with a positive required quantity is rewritten from the
                // prompted totals.
                for (TripDetails detail : matches) {

                    Double qtyRequired = (detail.requiredQuantity.get() == null) ? 0.0 : detail.requiredQuantity.get();
                    Double predQty = (detail.scannedOutQuantity.get() != null && forceQty == false) ? detail.scannedOutQuantity.get() : 0.0;
                    Double shortQ = (detail.scannedShortQuantity.get() != null && forceQty == false) ? detail.scannedShortQuantity.get() : 0.0;
                    // Rows already covered by their stored quantities keep them, and those amounts
                    // come off the running totals instead. For example, with two rows requiring 1
                    // each and qtyTaken 2, the first row gets 1 leaving 1, and the second gets 1
                    // leaving 0.
                    if (qtyRequired > (predQty + shortQ)) {

                        detail.scannedOutQuantity.set(0.0);
                        detail.scannedShortQuantity.set(0.0);

                        if (qtyShortTaken > 0.0) {
                            if (qtyShortTaken > qtyRequired) {
                                detail.scannedShortQuantity.set(qtyRequired);
                                qtyShortTaken -= qtyRequired;
                            } else {
                                detail.scannedShortQuantity.set(qtyShortTaken);
                                qtyShortTaken = 0.0;
                            }
                        } else {
                            detail.scannedShortQuantity.set(0.0);
                        }

                        if (qtyTaken > 0.0) {
                            if (qtyTaken > (qtyRequired - ((detail.scannedShortQuantity.<Double>get() == null) ? 0.0 : detail.scannedShortQuantity.<Double>get()))) {
                                detail.scannedOutQuantity.set(qtyRequired - ((detail.scannedShortQuantity.<Double>get() == null) ? 0.0 : detail.scannedShortQuantity.<Double>get()));
                                qtyTaken -= qtyRequired - ((detail.scannedShortQuantity.<Double>get() == null) ? 0.0 : detail.scannedShortQuantity.<Double>get());
                            } else {
                                detail.scannedOutQuantity.set(qtyTaken);
                                qtyTaken = 0.0;
                            }
                        } else {
                            detail.scannedOutQuantity.set(0.0);
                        }

                    } else {
                        qtyTaken -= predQty;
                        qtyShortTaken -= shortQ;
                    }
                    Double reqQty = (detail.requiredQuantity.get() == null) ? 0.0 : detail.requiredQuantity.get();
                    Double scannedQty = (detail.scannedOutQuantity.get() == null) ? 0.0 : detail.scannedOutQuantity.get();
                    Double scannedShort = (detail.scannedShortQuantity.get() == null) ? 0.0 : detail.scannedShortQuantity.get();

                    // Objects.equals compares the Double values exactly, so a row is scanned out
                    // only when required equals delivered plus short, e.g. 2.0 against 1.0 + 1.0.
                    Boolean completeQty = Objects.equals(reqQty, scannedQty + scannedShort);
                    if (completeQty) {
                        detail.scannedOut.set(true);
                    } else {
                        detail.scannedOut.set(false);
                    }

                    collectionScanned = false;
                    // collectedItem is marked and saved once per matched row; a save failure shows
                    // a message and the loop goes on with the next row.
                    try {
                        AppBootstrap.getDatabase().saveEntity(detail);
                        collectedItem.scannedOut.set(true);
                        AppBootstrap.getDatabase().saveEntity(collectedItem);
                    } catch (QueryException ex) {
                        Dialogs.showMessage("Replacements", "Failed to save the trip details: " + ex.getMessage());
                    }

                }

                collectionScanned = false;

                // Loads every detail row for the trip line, of any detailType; returnsCompleted is
                // set only when all of them have scannedOut true, with null counted as false.
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
                qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
                List<TripDetails> data = null;
                try {
                    data = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
                } catch (WrappedException ex) {
                }

                boolean allScanned = true;
                for (TripDetails detail : data) {
                    if (detail.scannedOut.<Boolean>get() == null || !detail.scannedOut.<Boolean>get()) {
                        allScanned = false;
                        break;
                    }
                }

                if (allScanned) {
                    trip.returnsCompleted.set(true);
                    try {
                        AppBootstrap.getDatabase().saveEntity(trip);
                    } catch (QueryException ex) {

                    }
                }

            }

            // Rebuilds the item list from the saved rows. When all replacement rows are complete,
            // collectionCompleted is set only if checkCollections also passes,
            // replacementCompleted is set either way, and a new screen is built whose prepareView
            // then hides the scan controls.
            boolean itemsComplete = checkReplacements();

            itemsPanel.revalidate();

            if (!itemsComplete) {
                startScan();
            } else {
                if (checkCollections()) {
                    trip.collectionCompleted.set(true);
                }
                trip.replacementCompleted.set(true);
                try {
                    AppBootstrap.getDatabase().saveEntity(trip);
                } catch (QueryException ex) {

                }
                new ReplacementsScreen(trip);
            }

        }
    }

    @Override
    public void goHome() {
        new VisitActionsForm(trip);
    }

    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());

        SpanLabel physicallyScan = new SpanLabel("Start the scanning process and scan the claim to be collected first then scan out the replacement battery");

        // With a physical scanner the field's value change drives processScan, but only once per startScan
        // and only for values longer than one character. awaitingScan is cleared even when the
        // value is ignored.
        scanField = new TextField() {
            @Override
            public void setText(String value) {
                super.setText(value);
                if (AppSettings.hasPhysicalScanner()) {
                    if (awaitingScan) {
                        if (!DataUtils.isBlank(value) && value.length() > 1) {
                            try {
                                processScan(value);
                            } catch (Exception ex) {
                                Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                            }
                        }
                        awaitingScan = false;
                    }
                }
            }
        };

        Button btnScan = new Button("Start Scanning");
        btnScan.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    startScan();
                } catch (Exception ex) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        Button btnCheckSerial = new Button("Check Serial Number");
        btnCheckSerial.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                try {
                    // Sends typed text through the same processScan path as a scanner, whatever
                    // the value of awaitingScan.
                    if (DataUtils.isBlank(scanField.getText())) {
                        Dialogs.showMessage("Serial Number", "Please enter or scan the serial number.");
                    } else {
                        processScan(scanField.getText());
                    }
                } catch (Exception ex) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        // Created before checkReplacements runs, since that method empties and refills it.
        itemsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");

        // When no replacement rows exist, this call can show a message and create VisitActionsForm
        // while the screen is still being built.
        replacementsComplete = checkReplacements();

        SpanLabel lblItems = new SpanLabel("Items To Be Replaced");

        Container grdPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        grdPanel.setScrollableY(true);
        // The instructions, scan field and scan buttons appear only while replacements are
        // incomplete; the item list and bottom buttons always show.
        if (!replacementsComplete) {
            grdPanel.add(physicallyScan);
            grdPanel.add(ClearableTextField.wrap(scanField));
            grdPanel.add(btnScan);
            grdPanel.add(btnCheckSerial);
            grdPanel.add(new Label(" "));
        }

        grdPanel.add(lblItems);
        grdPanel.add(itemsPanel);

        Container buttonPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        Button btnShortReplace = new Button("Short Replace");
        btnShortReplace.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Short Replace needs a collection scanned first; it marks that row scannedOut,
                // saves it, and hands over to ShortageScreen with the "Short Replacements" label.
                if (collectedItem == null) {
                    Dialogs.showMessage("Scanning Failed", "Please scan in battery to be collected: ");
                } else {
                    try {
                        AppBootstrap.getDatabase().saveEntity(collectedItem);
                        collectedItem.scannedOut.set(true);
                        AppBootstrap.getDatabase().saveEntity(collectedItem);
                    } catch (QueryException ex) {
                        Dialogs.showMessage("Replacements", "Failed to save the trip details: " + ex.getMessage());
                    }
                    new ShortageScreen(trip, "Short Replacements");
                }
            }
        });

        buttonPanel.add(btnShortReplace);

        Button btnBack = new Button("Back");
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Back saves nothing, so a collection row marked in memory by a first scan is not
                // persisted here.
                new VisitActionsForm(trip);
            }
        });

        buttonPanel.add(btnBack);

        add("Center", grdPanel);

        add("South", buttonPanel);

    }

}
