/*
 * Shows the returns rows of one trip line, grouped by item, and records scans against them.
 * loadItems reads the line's TripDetails rows of type Returns, sums their quantities per item, and
 * fills itemsPanel with red unfinished lines above green finished ones. A scan arrives either
 * through scanField's setText, gated by scanReady, or in place from ScanTask. processScan then
 * spreads the delivered and short amounts over the matching rows, saves them, reloads the list and
 * re-arms scanning. Once every returns row is scanned out, the line is flagged returnsCompleted
 * and a fresh screen without scan controls is opened.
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

public class ReturnsScreen extends BaseScreen {
    /**
     * Result of loadItems as called from prepareView. True means every returns row is scanned out,
     * which hides the scan controls and skips the automatic scan start in the constructor.
     */
    private boolean finished = false;
    private Container itemsPanel;
    private TextField scanField;
    /**
     * Gate for scanField.setText. Only a value set while this is true is processed, and any set
     * made while it is true clears it again.
     */
    private boolean scanReady = false;

    /**
     * The trip line whose tripId and lineNumber select the detail rows, and which receives
     * returnsCompleted.
     */
    private TripLines line;

    public ReturnsScreen(TripLines aLine){
        super("Returns", true, false);

        line = aLine;
        // prepareView builds the widgets and the first item list, so finished is already known
        // before the scanner check below.
        prepareView();
        revalidate();

        ScanTask.checkHardwareScanner();
        // A physical scanner starts scanning automatically only when returns are not yet finished; any
        // error during that start is ignored.
        if (!finished) {
            if (AppSettings.hasPhysicalScanner()) {
                try {
                    startScan();
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Rebuilds itemsPanel from the database and returns true only when no returns row of the line
     * has scannedOut false. An empty result therefore also returns true, after the message. The
     * selection order fixes the row indices used below: 0 itemId, 1 scannedOut, 2 required, 3
     * scanned out, 4 short.
     */
    private boolean loadItems() {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        q.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, line.tripId.get());
        q.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, line.lineNumber.get());
        q.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Returns");
        q.addSelection(TripDetails.class, "itemId");
        q.addSelection(TripDetails.class, "scannedOut");
        q.addSelection(TripDetails.class, "requiredQuantity");
        q.addSelection(TripDetails.class, "scannedOutQuantity");
        q.addSelection(TripDetails.class, "scannedShortQuantity");
        List<Object[]> scannedItems = null;
        try {
            scannedItems = AppBootstrap.getDatabase().queryRows(q);
        } catch (WrappedException e) {

        }
        // A failed query is handled the same way as an empty result.
        if (scannedItems == null) scannedItems = new ArrayList<>();

        if (scannedItems.isEmpty()) {
            Dialogs.showMessage("Returns", "Failed to find the returns delivery info.");

            new VisitActionsForm(line);
        }

        // Let's load the items that should be delivered
        Map<String, Integer[]> itemInfo = new TreeMap<String, Integer[]>();
        boolean allFinished = true;
        // Pos 0 = required, Pos 1 = scanned, Pos 2 = bulk, Pos 3 = finished, Pos 4 = short total
        for (Object[] row : scannedItems) {
            // Rows of the same item accumulate into one array. For example, rows (A, required 2,
            // out 1, short 0, not done) and (A, 3, 3, 1, done) give required 5, scanned 4, short 1
            // and finished 0, shown as "4 (1) /5".
            Integer[] values = itemInfo.get(row[0]);
            if (values == null) {
                values = new Integer[] {0, 0, 1, 1, 0};
                itemInfo.put((String)row[0], values);
            }
            // The casts expect the store to return the quantities as Double and scannedOut as
            // Boolean.
            values[0] += ((Double)row[2]).intValue();
            values[1] += ((Double)row[3]).intValue();
            values[4] += ((Double)row[4]).intValue();
            if (!((Boolean)row[1])) {
                values[3] = 0;
                allFinished = false;
            }

            // One item lookup is made per row. When the item is missing or the query fails,
            // position 2 keeps its default of 1.
            q = new QueryBuilder(StatementType.SELECT, Items.class);
            q.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, (String)row[0]);
            Items item = null;
            try {
                item = AppBootstrap.getDatabase().queryFirst(q, Items.class);
            } catch (WrappedException e) {

            }
            if (item != null) {
                // Only a known type other than Uncoded or Barcoded clears position 2, and only
                // such items open the per-item list when tapped.
                if (item.type.get() != null && !item.type.get().equals("Uncoded") && !item.type.get().equals("Barcoded")) {
                    values[2] = 0;
                }
            }

        }

        // The TreeMap orders items by id, and that order holds inside each of the two groups.
        // Unfinished lines are added first so open work sits on top.
        itemsPanel.removeAll();
        // Now create the item lines
        List<Container> finishedLines = new ArrayList<Container>();
        List<Container> unfinishedLines = new ArrayList<Container>();
        for (final Map.Entry<String, Integer[]> entry : itemInfo.entrySet()) {
            Label nameText = new Label(entry.getKey());
            Label scanText;
            if (entry.getValue()[4] != 0) {
                scanText = new Label(entry.getValue()[1] + " (" + entry.getValue()[4] + ") /" + entry.getValue()[0]);
            }
            else {
                scanText = new Label(entry.getValue()[1] + "/" + entry.getValue()[0]);
            }
            if (entry.getValue()[3] == 1) {
                nameText.setUIID("GreenLabelLeft");
                scanText.setUIID("GreenLabelRight");
            }
            else {
                nameText.setUIID("RedLabelLeft");
                scanText.setUIID("RedLabelRight");
            }
            ActionListener click = new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    if (entry.getValue()[2] != 1)
                        new ItemListView(line, "Returns", entry.getKey(), false);
                }
            };
            // Both labels share one listener, so a tap anywhere on the line acts the same.
            nameText.addPointerReleasedListener(click);
            scanText.addPointerReleasedListener(click);
            if (entry.getValue()[3] == 1) {
                finishedLines.add(TableLayout.encloseIn(2, nameText, scanText));
            }
            else {
                unfinishedLines.add(TableLayout.encloseIn(2, nameText, scanText));
            }
        }
        for (Container panel : unfinishedLines) {
            itemsPanel.add(panel);
        }
        for (Container panel : finishedLines) {
            itemsPanel.add(panel);
        }
        return allFinished;
    }

    /**
     * With a physical scanner input comes through the text field. scanReady is set only after the field is
     * cleared and refocused on a later event cycle, so that clearing does not fire a scan.
     * Otherwise the hardware scanner is read synchronously.
     */
    private void startScan() throws Exception {
        if (AppSettings.hasPhysicalScanner()) {
            scanField.stopEditing();
            scanField.clear();
            scanField.repaint();
            Display.getInstance().callSerially(new Runnable() {
                public void run() {
                    scanReady = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                }
            });
        }
        else {
            // Reads a code in place. Each processScan path ends by calling startScan again unless
            // the returns are finished, so without a physical scanner, scans chain one after
            // another until a blank code comes back.
            String code = ScanTask.scanCode();

            if (!DataUtils.isBlank(code)) {
                processScan(code);
            }
        }
    }

    /**
     * Records one scanned code against the line's returns rows. findTripDetails supplies the rows
     * the code matches; a null result is reported as an invalid barcode and scanning restarts.
     */
    private void processScan(String scanCode) throws Exception {
        List<TripDetails> matches = MechanicSync.findTripDetails(line, scanCode, "Returns", false);
        if (matches == null) {
            Dialogs.showMessage("Returns", "Invalid barcode scanned.");
            startScan();
            return;
        }

        // Let's determine the maximum quantity that is still needed to be dispatched
        Double requiredQuantity = 0.0;
        Double dispatchedQuantity = 0.0;
        Double shortQuantity = 0.0;
        Double scanQuantity = 0.0;
        String palletId = null;
        for (TripDetails detail : matches) {
            requiredQuantity += detail.requiredQuantity.<Double>get();
            dispatchedQuantity += detail.scannedOutQuantity.<Double>get() == null ? 0.0 : detail.scannedOutQuantity.<Double>get();
            shortQuantity += detail.scannedShortQuantity.<Double>get() == null ? 0.0 : detail.scannedShortQuantity.<Double>get();
            scanQuantity += 1;
            palletId = detail.palletId.get();
        }

        // A code that belongs to a pallet is accepted only when it matched every row of that
        // pallet. For example, a serial matching one row of a four-row pallet gives 1 against 4
        // and is rejected, so the pallet code itself must be scanned.
        if (!DataUtils.isBlank(palletId)) {
            QueryBuilder q = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            q.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, palletId);
            List<TripDetails> palletDetails = null;
            try {
                palletDetails = AppBootstrap.getDatabase().queryList(q, TripDetails.class);
            } catch (WrappedException e) {

            }
            if (palletDetails == null) palletDetails = new ArrayList<TripDetails>();

            if (scanQuantity != palletDetails.size()) {
                Dialogs.showMessage("Serial Number", "The serial number scanned is in a pallet. Please scan the pallet number to deliver the items in that pallet number.");
                startScan();
                return;
            }
        }

        boolean confirmed = true;
        boolean ignoreStored = false;
        // Three cases follow. If new plus stored delivered exceeds required, the scan is rejected
        // outright. If only the stored short pushes the sum over, the user is asked for a new
        // total that replaces both stored amounts. Otherwise the new count is simply added.
        // Example: required 5, delivered 3, short 2 and one new unit give 6 > 5 but 4 ≤ 5, so the
        // prompt path runs.
        if (scanQuantity + dispatchedQuantity + shortQuantity > requiredQuantity) {
            if (scanQuantity + dispatchedQuantity > requiredQuantity) {
                Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                startScan();
                return;
            }
            ignoreStored = true;
            Dialogs.showMessage("Quantity", "Adding " + scanQuantity.intValue() + " to the delivery quantity will take the total delivered to " + (scanQuantity.intValue() + dispatchedQuantity.intValue()) + ". That plus the " + shortQuantity + " items that can't be delivered will exceed the required quantity.");
            String qtyStr = Dialogs.promptText("Quantity", "Please input the total quantity that you are delivering at the customer.", 2);
            if (!DataUtils.isBlank(qtyStr)) {
                try {
                    Double qty = Double.valueOf(qtyStr);

                    if (qty > requiredQuantity) {
                        Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                        startScan();
                        return;
                    }

                    if (!Dialogs.askYesNo("Quantity", "Are you sure you are delivering " + qty.intValue() + " items at the customer")) {
                        Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                        startScan();
                        return;
                    }

                    // Continuing the example, entering 4 against required 5 leaves a shortfall of
                    // 1, so the totals become delivered 4 and short 1. Entering 5 takes the else
                    // branch, with short 0.
                    if (requiredQuantity - qty > 0) {
                        double shortfall = requiredQuantity - qty;
                        if (!Dialogs.askYesNo("Quantity", "So there is " + shortfall + " items that you can't deliver?")) {
                            Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                            startScan();
                            return;
                        }
                        shortQuantity = shortfall;
                        scanQuantity = qty;
                    }
                    else {
                        scanQuantity = qty;
                        shortQuantity = 0.0;
                    }
                } catch (NumberFormatException ex) {
                    // A non-numeric or blank answer leaves confirmed false. Nothing is saved, but
                    // the list is still reloaded and scanning restarts.
                    scanQuantity = 0.0;
                    shortQuantity = 0.0;
                    confirmed = false;
                }
            }
            else {
                scanQuantity = 0.0;
                shortQuantity = 0.0;
                confirmed = false;
            }
        }
        else {
            // From here the totals are running totals: the new units plus what was already
            // delivered, and the stored short truncated to whole units. The allocation below
            // spends them row by row.
            scanQuantity += dispatchedQuantity.intValue();
            shortQuantity = (double) shortQuantity.intValue();
        }

        if (confirmed) {
            for (TripDetails detail : matches) {
                Double requiredQty = detail.requiredQuantity.get() == null ? 0 : (Double) detail.requiredQuantity.get();
                // When ignoreStored is set, earlier values are treated as zero so every row drops
                // into the reallocation branch and is overwritten from the new totals.
                Double deliveredQty = detail.scannedOutQuantity.get() == null || ignoreStored ? 0.0 : detail.scannedOutQuantity.get();
                Double shortQty = detail.scannedShortQuantity.get() == null || ignoreStored ? 0.0 : detail.scannedShortQuantity.get();

                // A row that already holds its full required amount keeps its values, and its
                // stored amounts are taken off the running totals. Any other row is reset and
                // refilled, short first and then delivered, each capped at what the row still
                // lacks.
                if (requiredQty > deliveredQty + shortQty) {
                    // Let's determine a linear value for the scanQuantity that is the lowest of requiredQuantity or scanQuantity and subtract this from the scanQuantity
                    detail.scannedOutQuantity.set(0.0);
                    detail.scannedShortQuantity.set(0.0);
                    if (shortQuantity > 0) {
                        if (shortQuantity > requiredQty) {
                            detail.scannedShortQuantity.set(requiredQty);
                            shortQuantity -= requiredQty;
                        }
                        else {
                            detail.scannedShortQuantity.set(shortQuantity);
                            shortQuantity = 0.0;
                        }
                    }
                    else {
                        detail.scannedShortQuantity.set(0.0);
                    }
                    // Example: two matched rows of required 2, the first with 1 delivered, give
                    // running delivered 2 + 1 = 3. Row one is refilled to 2, leaving 1, and row
                    // two gets that 1, so only row one becomes scanned out.
                    if (scanQuantity > 0) {
                        if (scanQuantity > requiredQty - (detail.scannedShortQuantity.<Double>get() == null ? 0.0 : detail.scannedShortQuantity.<Double>get())) {
                            detail.scannedOutQuantity.set(requiredQty - (detail.scannedShortQuantity.<Double>get() == null ? 0.0 : detail.scannedShortQuantity.<Double>get()));
                            scanQuantity -= requiredQty - (detail.scannedShortQuantity.<Double>get() == null ? 0.0 : detail.scannedShortQuantity.<Double>get());
                        }
                        else {
                            detail.scannedOutQuantity.set(scanQuantity);
                            scanQuantity = 0.0;
                        }
                    }
                    else {
                        detail.scannedOutQuantity.set(0.0);
                    }
                }
                else {
                    scanQuantity -= deliveredQty;
                    shortQuantity -= shortQty;
                }

                // requiredQuantity is reused here for the row's own value, so after this loop it
                // no longer holds the total. A row counts as scanned out only when its delivered
                // plus short exactly equals its required amount.
                requiredQuantity = detail.requiredQuantity.get() == null ? 0 : (Double) detail.requiredQuantity.get();
                Double deliveredQuantity = detail.scannedOutQuantity.get() == null ? 0.0 : detail.scannedOutQuantity.get();
                Double rowShortQuantity = detail.scannedShortQuantity.get() == null ? 0.0 : detail.scannedShortQuantity.get();
                if (Objects.equals(requiredQuantity, deliveredQuantity + rowShortQuantity)) {
                    detail.scannedOut.set(true);
                }
                else {
                    detail.scannedOut.set(false);
                }

                // A failed save is reported for that row, and the loop carries on with the
                // remaining rows.
                try {
                    AppBootstrap.getDatabase().saveEntity(detail);
                } catch (QueryException ex) {
                    Dialogs.showMessage("Returns", "Failed to save the trip details: " + ex.getMessage());
                }
            }

            // Let's check that all the trip details for this call have been scanned out
            QueryBuilder q = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            q.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, line.tripId.get());
            q.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, line.lineNumber.get());
            List<TripDetails> lineDetails = null;
            try {
                lineDetails = AppBootstrap.getDatabase().queryList(q, TripDetails.class);
            } catch (WrappedException e) {

            }
            boolean lineFinished = true;
            // This check runs over every detail of the trip line, not just the returns rows. If
            // the query fails, lineDetails stays null and this loop throws, and that is reported by the
            // caller's exception dialog.
            for (TripDetails detail : lineDetails) {
                if (detail.scannedOut.<Boolean>get() == null || !detail.scannedOut.<Boolean>get()) {
                    lineFinished = false;
                    break;
                }
            }

            if (lineFinished) {
                // Let's set the returnsCompleted in the line
                line.returnsCompleted.set(true);
                try {
                    AppBootstrap.getDatabase().saveEntity(line);
                } catch (QueryException ex) {

                }
            }

        }

        // This local shadows the field. The reloaded list decides whether to keep scanning, or to
        // mark the returns complete and reopen the screen. The reopened screen comes up without
        // scan controls because its own loadItems returns true.
        boolean finished = loadItems();
        itemsPanel.revalidate();

        if (!finished) {
            startScan();
        }
        else {
            line.returnsCompleted.set(true);
            try {
                AppBootstrap.getDatabase().saveEntity(line);
            } catch (QueryException ex) {

            }
            new ReturnsScreen(line);
        }
    }

    @Override
    public void goHome() {
        new VisitActionsForm(line);
    }

    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());

        SpanLabel startInfoLabel = new SpanLabel("Start the scanning process and scan out all the items should be returned to the customer.");

        // Typed or scanner-fed text lands in setText. With a physical scanner, a value of two or
        // more characters set while scanReady is true is processed. Any set made while ready
        // clears the flag, and the task queued by startScan sets it again on a later event cycle.
        // Without a physical scanner, setText only stores the text.
        scanField = new TextField() {
            @Override
            public void setText(String value) {
                super.setText(value);
                if (AppSettings.hasPhysicalScanner()) {
                    if (!scanReady) return;
                    if (!DataUtils.isBlank(value) && value.length() > 1) {
                        try {
                            processScan(value);
                        } catch (Exception ex) {
                            Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                        }
                    }
                    scanReady = false;
                }
            }
        };

        Button startScanningButton = new Button("Start Scanning");
        startScanningButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    startScan();
                } catch (Exception ex) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        // Processes the field's current text directly, without checking scanReady, so a serial
        // number can also be typed by hand.
        Button checkSerialButton = new Button("Check Serial Number");
        checkSerialButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    if (DataUtils.isBlank(scanField.getText())) {
                        Dialogs.showMessage("Serial Number", "Please enter or scan the serial number.");
                    }
                    else {
                        processScan(scanField.getText());
                    }
                } catch (Exception ex) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        // itemsPanel must exist before loadItems runs, because loadItems fills it and its result
        // decides the layout below.
        itemsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        finished = loadItems();

        SpanLabel toDeliverLabel = new SpanLabel("Items To Be Returned");

        Container contentPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        contentPanel.setScrollableY(true);

        // The scan controls are added only while some returns row is still open.
        if (!finished) {
            contentPanel.add(startInfoLabel);
            contentPanel.add(ClearableTextField.wrap(scanField));
            contentPanel.add(startScanningButton);
            contentPanel.add(checkSerialButton);
            contentPanel.add(new Label(" "));
        }

        contentPanel.add(toDeliverLabel);
        contentPanel.add(itemsPanel);

        Container buttonPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        // Short Returns and Back stay available even when the returns are finished. Back leads to
        // the same visit actions form as goHome.
        Button shortButton = new Button("Short Returns");
        shortButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new ShortageScreen(line, "Short Returns");
            }
        });
        buttonPanel.add(shortButton);
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new VisitActionsForm(line);
            }
        });
        buttonPanel.add(backButton);

        // The item list scrolls in the centre while the two action buttons stay fixed at the
        // bottom.
        add("Center", contentPanel);
        add("South", buttonPanel);
    }
}
