/*
 * Lets a driver scan out the delivery and transfer items of one trip line and tracks how much of
 * each is delivered or shorted. prepareView builds the form and calls loadDeliveryItems, which
 * totals the trip line's detail rows per item and lists unfinished items above finished ones; its
 * result decides whether the scan controls are shown. A code reaches processScan in one of three
 * ways: from the scan field's overridden setText while a physical scanner is armed, from the
 * device scanner in startScanning, or from the Check Serial Number button. processScan spreads the
 * new delivered and short quantities over the matching trip details and saves them, marking the
 * trip line complete when all its details are scanned out. It then reloads the list and either
 * re-arms scanning or reopens the screen.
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

public class DeliveryScreen extends BaseScreen {
    
    /**
     * Set from loadDeliveryItems inside prepareView; true hides the scan field and buttons and
     * keeps the constructor from starting a scan.
     */
    private boolean allDelivered = false;
    /**
     * Gate for the scan field's setText override: text is treated as a scan only while this is
     * true. startScanning sets it in a deferred runnable and the override clears it after each
     * text it sees, so one arming handles one scan.
     */
    private boolean scanArmed = false;
    /**
     * Holds one two-column row per item; loadDeliveryItems empties and refills it on every reload,
     * so it must exist before that method first runs.
     */
    private Container contentPanel;
    private TextField scanField;
    
    /**
     * The trip line whose details are shown; it is passed to every screen opened from here and
     * saved once its delivery is complete.
     */
    private TripLines tripLine;

    /**
     * Builds and lays out the form for one trip line; because prepareView already ran
     * loadDeliveryItems, allDelivered is known by the time the auto-start check runs.
     */
    public DeliveryScreen(TripLines aTripLine) {
        super("Deliveries", true, false);
        
        tripLine = aTripLine;
        
        prepareView();
        
        revalidate();
        
        ScanTask.checkHardwareScanner();
        
        // Scanning only starts on its own with a physical scanner and only while items are outstanding. A
        // failure leaves the user to press Start Scanning.
        if (!allDelivered) {
            // Try to initiate scanning automatically.
            if (AppSettings.hasPhysicalScanner()) {
                try {
                    this.startScanning();
                } catch (Exception ex) {
                    // If this fails then we need to wait for the user to scan / key in the barcode.
                }
            }
        }
    }
    
    /**
     * Totals the Deliveries and Transfers detail rows of the trip line per item id, rebuilds
     * contentPanel from them, and returns true only when every row has scannedOut true. The
     * selection order fixes the row layout used below: 0 item id, 1 scannedOut, 2 required, 3
     * scanned out, 4 short quantity.
     */
    private boolean loadDeliveryItems() {
        
        // Get the trips details that are marked for deliveries.
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        // Both queries narrow to this trip line and differ only in detailType, so their rows share
        // the same column layout and can be merged.
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Deliveries");
        qb.addSelection(TripDetails.class, "itemId");
        qb.addSelection(TripDetails.class, "scannedOut");
        qb.addSelection(TripDetails.class, "requiredQuantity");
        qb.addSelection(TripDetails.class, "scannedOutQuantity");
        qb.addSelection(TripDetails.class, "scannedShortQuantity");
        
        List<Object[]> results = null;

        try {
            results = AppBootstrap.getDatabase().queryRows(qb);
        } catch (WrappedException ex) {
            // An empty list is used instead.
        }
        
        // Keeps results non-null so the transfer rows can be appended and the loop below can run.
        if (results == null) {
            results = new ArrayList<Object[]>();
        }
        
        // Get the trips details that are marked as transfers and add them to the deliveries.
        qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
        qb.addSelection(TripDetails.class, "itemId");
        qb.addSelection(TripDetails.class, "scannedOut");
        qb.addSelection(TripDetails.class, "requiredQuantity");
        qb.addSelection(TripDetails.class, "scannedOutQuantity");
        qb.addSelection(TripDetails.class, "scannedShortQuantity");
        
        List<Object[]> transfers = null;

        try {
            transfers = AppBootstrap.getDatabase().queryRows(qb);
        } catch (WrappedException ex) {
            // Transfers are skipped.
        }
        
        if (transfers != null && (!transfers.isEmpty())) {
            results.addAll(transfers);
        }
        
        boolean result = true;
        
        if (results.isEmpty()) {
            // Flag the error
            Dialogs.showMessage("Deliveries", "Failed to find the delivery info.");
            
            // Go back to the visit actions screen.
            new VisitActionsForm(tripLine);
        }
        
        // A TreeMap keyed by item id sums all rows of the same item into one entry, and the list
        // shows items in ascending id order.
        Map<String, Integer[]> itemTotals = new TreeMap<String, Integer[]>();
        Integer[] itemQuantities = null;
        
        for (Object[] row : results) {
            itemQuantities = itemTotals.get(row[0]);
            // If the items doesn't exist in the map, add it.
            if (itemQuantities == null) {
                // A new entry starts with flag [2] at 1 (open the quantity screen) and [3] at 1
                // (delivered) until a row or the item lookup clears them.
                itemQuantities = new Integer[5];
                // Required Qty, Scanned Out Qty, Uncoded / Barcoded flag, Is Delivered, Short Qty
                itemQuantities[0] = 0;
                itemQuantities[1] = 0;
                itemQuantities[2] = 1;
                itemQuantities[3] = 1;
                itemQuantities[4] = 0;
                itemTotals.put((String) row[0], itemQuantities);
            }
            
            // Each row's quantities are truncated to int before adding. Example: two rows for one
            // item with required 2.0 and 3.0, scanned 1.0 and 3.0, short 0.0 and 1.0 give [0]=5,
            // [1]=4, [4]=1.
            itemQuantities[0] = itemQuantities[0] + ((Double) row[2]).intValue();
            itemQuantities[1] = itemQuantities[1] + ((Double) row[3]).intValue();
            itemQuantities[4] = itemQuantities[4] + ((Double) row[4]).intValue();
            
            // One undelivered row marks the whole item and the method's result as unfinished; in
            // the example above, if the second row is not scanned out, [3] becomes 0 and the item
            // shows in red.
            if (((Boolean) row[1]) == false) {
                // Since we have an item that is not marked as delivered, show the complete as false.
                itemQuantities[3] = 0;
                result = false;
            }
            
            // The item lookup runs once per row, not once per item. A found item whose type is set
            // and is neither Uncoded nor Barcoded switches the item to the item list screen.
            QueryBuilder itemQuery = new QueryBuilder(StatementType.SELECT, Items.class);
            itemQuery.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, (String) row[0]);
            
            Items item = null;
            
            try {
                item = AppBootstrap.getDatabase().queryFirst(itemQuery, Items.class);
            } catch (WrappedException ex) {
                // The item is treated as uncoded / barcoded.
            }
            
            if (item != null && 
                (item.type.get() != null) &&
                (!item.type.get().equals("Uncoded")) &&
                (!item.type.get().equals("Barcoded"))) {
                itemQuantities[2] = 0;
            }
        }
        
        // Clearing first lets the method be called again after each scan without duplicating rows.
        contentPanel.removeAll();
        List<Container> notFinishedList = new ArrayList<Container>();
        List<Container> finishedList = new ArrayList<Container>();
        
        for (final Map.Entry entry : itemTotals.entrySet()) {
            Label aItemName = new Label((String) entry.getKey());
            
            Label aItemCompleted = null;
            
            // A non-zero short quantity is shown in brackets: with the example totals the label
            // reads "4 (1) /5", and without shorts it would read "4/5".
            if (itemTotals.get(entry.getKey())[4] != 0)
            {
                aItemCompleted = new Label(itemTotals.get(entry.getKey())[1] + " (" + itemTotals.get(entry.getKey())[4] + ") /" + itemTotals.get(entry.getKey())[0]);
            }
            else
            {
                aItemCompleted = new Label(itemTotals.get(entry.getKey())[1] + "/" + itemTotals.get(entry.getKey())[0]);
            }
            
            if (itemTotals.get(entry.getKey())[3] == 1) {
                aItemName.setUIID("GreenLabelLeft");
                aItemCompleted.setUIID("GreenLabelRight");
            } else {
                aItemName.setUIID("RedLabelLeft");
                aItemCompleted.setUIID("RedLabelRight");
            }
            
            // The listener reads the captured itemTotals map when tapped, so it uses the totals of
            // this load. It opens the quantity entry screen for flag 1 and the item list for flag
            // 0.
            ActionListener nameListener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent aActionEvent) {
                    if (itemTotals.get(entry.getKey())[2] == 1) {
                        new QuantityEntryScreen(tripLine, "Deliveries", (String) entry.getKey(), false);
                    } else {
                        // Load the item list screen.
                        new ItemListView(tripLine, "Deliveries", (String) entry.getKey(), false);
                    }
                }
            };
            
            // Makes the same choice as nameListener, so tapping either label of a row opens the
            // same screen.
            ActionListener countListener = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent aActionEvent) {
                    if (itemTotals.get(entry.getKey())[2] == 1) {
                        new QuantityEntryScreen(tripLine, "Deliveries", (String) entry.getKey(), false);
                    } else {
                        // Load the item list screen.
                        new ItemListView(tripLine, "Deliveries", (String) entry.getKey(), false);
                    }
                }
            };
            
            aItemName.addPointerReleasedListener(nameListener);
            aItemCompleted.addPointerReleasedListener(countListener);
            
            
            // Rows are split so that unfinished items are added first, each group keeping the
            // map's id order.
            if (itemTotals.get(entry.getKey())[3] == 1) {
                finishedList.add(TableLayout.encloseIn(2, aItemName, aItemCompleted));
            } else {
                notFinishedList.add(TableLayout.encloseIn(2, aItemName, aItemCompleted));
            }
        }
        
        for (Container nextItem : notFinishedList) {
            contentPanel.add(nextItem);
        }
        
        for (Container nextItem : finishedList) {
            contentPanel.add(nextItem);
        }
        
        return result;
    }
    
    /**
     * Arms one scan. With a physical scanner it resets the scan field, then arms scanArmed and
     * starts editing later on the UI thread, so the scanner's text reaches the setText override.
     * Without one it reads a code from the device scanner and processes it at once. processScan
     * calls this method again after each rejection and after a reload that leaves items open, so
     * device scanning goes on until a read comes back blank.
     */
    private void startScanning() throws Exception {
        
        // Get the serial number on the device.
        if (AppSettings.hasPhysicalScanner()) {
            // The field is emptied before re-arming so the next scanner text starts from a blank
            // field.
            scanField.stopEditing();
            scanField.clear();
            scanField.repaint();
            
            // callSerially defers the arming until after the current event finishes. When this
            // runs from inside the setText override, the override's own scanArmed = false runs
            // first and does not undo the new arming.
            Display.getInstance().callSerially(new Runnable() {

                @Override
                public void run() {
                    scanArmed = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                }
            });
        } else {
            // Without a physical scanner the device scanner reads the code. A blank read does nothing and
            // leaves scanning to be started again.
            String serialScan = ScanTask.scanCode();

            if (!DataUtils.isBlank(serialScan)) {
                this.processScan(serialScan);
            }
        }
    }
    
    /**
     * Handles one scanned or typed code: finds the trip details it matches, checks pallet and
     * quantity rules, spreads the new totals over those details, saves them and refreshes the
     * screen. Each rejection shows a message and calls startScanning before returning. Exceptions
     * from the lookups, dialogs or startScanning propagate to the caller, which shows them.
     */
    private void processScan(String aScan) throws Exception {
        
        List<TripDetails> foundList;
        
        // Check to see if the serial number is found on the trip.
        foundList = MechanicSync.findTripDetails(tripLine, aScan, "Deliveries", false);
        
        // A null list means the code matched no Deliveries detail of this trip line; the
        // Replacements lookup only chooses which message is shown.
        if (foundList == null)
        {
            // Check whether the battery is marked in the replacements.
            if (MechanicSync.findTripDetailsBasic(tripLine, aScan, "Replacements") != null)
            {
                // Show a message box informing the user to do replacements instead.
                Dialogs.showMessage("Deliveries", "Please use the replacements option to deliver this battery as it is marked as a replacement.");
            }
            else
            {
                // Show a message box stating the invalid barcode scanned.
                Dialogs.showMessage("Deliveries", "Invalid barcode scanned.");
            }
            
            // Let the user re-scan.
            this.startScanning();
            return;
        }
        
        // Sums over all matched details: lineTotal is the required quantity, delivered and
        // shortDelivered are what is already recorded (null counts as 0), and shippedQuantity is
        // the number of matched details. Each scan therefore adds one unit per matched detail.
        Double lineTotal = 0.0;
        Double delivered = 0.0;
        Double shortDelivered = 0.0;
        Double shippedQuantity = 0.0;
        
        boolean zeroRemaining = false;
        
        List<TripDetails> details = null;
        String palletNumber = null;
        
        // Get the total for the trip.
        for (TripDetails aDetail : foundList) {
            lineTotal += aDetail.requiredQuantity.<Double>get();
            delivered += (aDetail.scannedOutQuantity.<Double>get() == null) ? 0 : aDetail.scannedOutQuantity.<Double>get();
            shortDelivered += (aDetail.scannedShortQuantity.<Double>get() == null) ? 0 : aDetail.scannedShortQuantity.<Double>get();
            shippedQuantity++;
            // Only the last detail's pallet id is kept for the check below.
            palletNumber = aDetail.palletId.get();
        }
        
        // A detail on a pallet is only accepted when the matched details make up the whole pallet.
        // Example: a serial matches 1 detail whose pallet holds 4 details in total; 1 differs from
        // 4, so the user is asked to scan the pallet number instead.
        if (!DataUtils.isBlank(palletNumber)) {
            
            // Check to see whether there are more items with the same pallet number. If it is then we need to scan in the pallet number.
            QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        
            // The pallet query has no trip condition, so it counts details with this pallet id in
            // any trip.
            qb.addCondition(TripDetails.class, "palletId", ComparisonOperator.EQUALS, palletNumber);
            
            List<TripDetails> results = null;

            try {
                results = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
            } catch (WrappedException ex) {
                // An empty list is used instead.
            }

            if (results == null) {
                results = new ArrayList<TripDetails>();
            }
            
            // The Double count is unboxed and compared numerically with the int size.
            if (shippedQuantity != results.size()) {
                // Flag the error.
                Dialogs.showMessage("Serial Number", "The serial number scanned is in a pallet. Please scan the pallet number to deliver the items in that pallet number.");

                this.startScanning();
                return;
            }
        }
        
        // These running totals are what the loop below hands out to the details, short quantity
        // first.
        double deliveredQty = 0;
        double shortDeliveredQty = 0;
        boolean canProcess = false;
        
        // Three cases, with lineTotal 5, delivered 2 and short 2. Shipped 2 gives 6, which exceeds
        // 5, but 2+2=4 does not, so the user is asked for the real delivered total. Shipped 4
        // gives 4+2=6 on the inner test and the scan is rejected. With short 0 and shipped 2 the
        // total 4 fits, and the else branch adds the scan directly.
        if ((shippedQuantity + delivered + shortDelivered) > lineTotal)
        {
            if (!((shippedQuantity + delivered) <= lineTotal))
            {
                Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                this.startScanning();
                return;
            }
            else
            {
                Dialogs.showMessage("Quantity", "Adding " + shippedQuantity.intValue() + " to the delivery quantity will take the total delivered to " + (shippedQuantity.intValue() + delivered.intValue()) + ". That plus the " + shortDelivered + " items that can't be delivered will exceed the required quantity.");
                
                // Prompt the user to enter the delivery quanity.
                String aQuantity = Dialogs.promptText("Quantity", "Please input the total quantity that you are delivering at the customer.", 2);
                
                try {
                    if (!DataUtils.isBlank(aQuantity)) {
                        Double quantity = Double.valueOf(aQuantity);
                        
                        // Check if the quantity is greater than the required quantity.
                        if (!(quantity > lineTotal)) {
                            if (Dialogs.askYesNo("Quantity", "Are you sure you are delivering " + quantity.intValue() + " items at the customer")) {
                                if ((lineTotal - quantity) > 0) {
                                    if (Dialogs.askYesNo("Quantity", "So there is " + (lineTotal - quantity) + " items that you can't deliver?")) {
                                        deliveredQty = quantity;
                                        shortDeliveredQty = lineTotal - quantity;
                                        // zeroRemaining makes the loop below ignore the recorded
                                        // quantities, so the entered totals replace them instead
                                        // of adding to them.
                                        zeroRemaining = true;
                                        canProcess = true;
                                    } else {
                                        Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                        this.startScanning();
                                        return;
                                    }
                                } else {
                                    deliveredQty = quantity;
                                    shortDeliveredQty = 0;
                                    zeroRemaining = true;
                                    canProcess = true;
                                }
                            } else {
                                Dialogs.showMessage("Quantity", "Please double check the quantities you have delivered.");
                                this.startScanning();
                                return;
                            }
                        } else {
                            Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                            this.startScanning();
                            return;
                        }
                    }
                } catch (NumberFormatException ex) {
                    // A non-numeric quantity leaves the trip details unchanged.
                }
            }
        }
        else
        {
            // The recorded delivered quantity is truncated to int before the new units are added.
            // For example, delivered 2 and shipped 1 give deliveredQty 3, and the recorded short
            // quantity is carried over unchanged.
            deliveredQty = delivered.intValue() + shippedQuantity;
            shortDeliveredQty = shortDelivered.intValue();
            canProcess = true;
        }
        
        // Hands the totals out detail by detail in list order. A detail with room left is reset,
        // filled with short quantity up to its required quantity, then with delivered quantity up
        // to what the short part leaves. A detail that is already full keeps its values, and its
        // recorded amounts are taken off the totals, because the totals already include them.
        if (canProcess) {
            for (TripDetails aDetail : foundList) {
                // Get the required quantity.
                Double required = (aDetail.requiredQuantity.get() == null) ? 0 : (Double) aDetail.requiredQuantity.get();
                // When zeroRemaining is set, done and shortDone count as 0, so every detail whose
                // required quantity is above 0 goes through the reset branch.
                Double done = (aDetail.scannedOutQuantity.get() == null || zeroRemaining) ? 0 : (Double) aDetail.scannedOutQuantity.get();
                Double shortDone = (aDetail.scannedShortQuantity.get() == null || zeroRemaining) ? 0 : (Double) aDetail.scannedShortQuantity.get();
            
                // Example: details A (required 3, done 3) and B (required 2, done 0) with no
                // shorts give deliveredQty 3+2=5. A is full, so 5-3 leaves 2; B is reset and gets
                // all 2 of them, leaving 0, and both end up scanned out.
                if (required > (done + shortDone)) {
                    // Set the quantity of delivered to 0.
                    aDetail.scannedOutQuantity.set(0.0);
                    // Set the quantiy of short delivered to 0.
                    aDetail.scannedShortQuantity.set(0.0);

                    // Short quantity is placed first, so the delivered part below is capped by
                    // required minus this detail's short amount; anything beyond required carries
                    // on to the next detail.
                    if (shortDeliveredQty > 0) {
                        if (shortDeliveredQty > required) {
                            aDetail.scannedShortQuantity.set(required);
                            shortDeliveredQty = shortDeliveredQty - required;
                        } else {
                            aDetail.scannedShortQuantity.set(shortDeliveredQty);
                            shortDeliveredQty = 0;
                        }
                    } else {
                        aDetail.scannedShortQuantity.set(0.0);
                    }

                    // Set the quantity of delivered to the total outstanding or what was scanned in.
                    if (deliveredQty > 0) {
                        // The cap is required minus the short quantity just set; any excess stays
                        // in deliveredQty for the following details.
                        if (deliveredQty > required - ((aDetail.scannedShortQuantity.<Double>get() == null) ? 0 : aDetail.scannedShortQuantity.<Double>get())) {
                            aDetail.scannedOutQuantity.set(required - ((aDetail.scannedShortQuantity.<Double>get() == null) ? 0 : aDetail.scannedShortQuantity.<Double>get()));
                            deliveredQty = deliveredQty - (required - ((aDetail.scannedShortQuantity.<Double>get() == null) ? 0 : aDetail.scannedShortQuantity.<Double>get()));
                        } else {
                            aDetail.scannedOutQuantity.set(deliveredQty);
                            deliveredQty = 0;
                        }
                    } else {
                        aDetail.scannedOutQuantity.set(0.0);
                    }
                } else {
                    deliveredQty = deliveredQty - done;
                    shortDeliveredQty = shortDeliveredQty - shortDone;
                }

                // The values are read again after the update so that scannedOut reflects exactly
                // what is about to be saved.
                required = (aDetail.requiredQuantity.get() == null) ? 0 : (Double) aDetail.requiredQuantity.get();
                done = (aDetail.scannedOutQuantity.get() == null) ? 0 : (Double) aDetail.scannedOutQuantity.get();
                shortDone = (aDetail.scannedShortQuantity.get() == null) ? 0 : (Double) aDetail.scannedShortQuantity.get();

                // Objects.equals compares the two Double values, so the detail counts as scanned
                // out only when delivered plus short equals required exactly.
                if (Objects.equals(required, (done + shortDone))) {
                    aDetail.scannedOut.set(true);
                } else {
                    aDetail.scannedOut.set(false);
                }

                // Update the trip details.
                try {
                    // A failed save is reported, and the loop goes on with the next detail.
                    AppBootstrap.getDatabase().saveEntity(aDetail);
                } catch (QueryException ex) {
                    Dialogs.showMessage("Deliveries", "Failed to save the trip details: " + ex.getMessage());
                }
            }
            
            // Check whether all details on the trip line are scanned out.
            QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);

            // This check covers every detail of the trip line, of any detail type, whereas
            // loadDeliveryItems only looks at Deliveries and Transfers rows.
            qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripLine.tripId.get());
            qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, tripLine.lineNumber.get());
            
            try {
                details = AppBootstrap.getDatabase().queryList(qb, TripDetails.class);
            } catch (WrappedException ex) {
                // Left as null.
            }
            
            boolean deliveryComplete = true;
            
            for (TripDetails aDetail : details) {
                if (aDetail.scannedOut.get() == null || (!(Boolean) aDetail.scannedOut.get())) {
                    deliveryComplete = false;
                }
            }
            
            if (deliveryComplete) {
                // The completion flag is saved at once; a failed save here is ignored.
                tripLine.deliveryCompleted.set(true);
                
                try {
                    AppBootstrap.getDatabase().saveEntity(tripLine);
                } catch (QueryException ex) {
                    // Ignored.
                }
            }
        }
        
        // Reload the items list.
        final boolean isComplete = loadDeliveryItems();

        // loadDeliveryItems has just rebuilt the rows, so the panel is laid out again to show the
        // new totals and colours. Its result, based only on Deliveries and Transfers rows, decides
        // what follows.
        contentPanel.revalidate();
        
        if (!isComplete) {
            // Restart the scanning process.
            this.startScanning();
        } else {
            // When every listed row is scanned out, the trip line is marked complete and a fresh
            // DeliveryScreen is opened, which then hides the scan controls.
            tripLine.deliveryCompleted.set(true);
            
            try {
                AppBootstrap.getDatabase().saveEntity(tripLine);
            } catch (QueryException ex) {
                // Ignored.
            }
            
            new DeliveryScreen(tripLine);
        }
    }

    @Override
    public void goHome() {
        // Home leads back to the visit actions screen for the same trip line, as the Back button
        // does.
        new VisitActionsForm(tripLine);
    }

    @Override
    protected void prepareView() {
        
        setLayout(new BorderLayout());
        
        SpanLabel aDescription = new SpanLabel("Start the scanning process and scan out all the items for the delivey.");
        // Create the scanning fields.
        scanField = new TextField() {

            // The override turns the field into the scanner input: text set while a physical
            // scanner is armed is processed as a scan. Blank or one-character text is skipped, and
            // scanArmed is cleared in every case, so the next scan needs startScanning to arm it
            // again.
            @Override
            public void setText(String aText) {
                super.setText(aText);

                // Process the barcode that was entered.
                if (AppSettings.hasPhysicalScanner() && scanArmed) {
                    if (!DataUtils.isBlank(aText) && (aText.length() > 1)) {
                        try {
                            // Errors are shown here because setText cannot throw checked
                            // exceptions.
                            processScan(aText);
                        } catch (Exception ex) {
                            // Show the error.
                            Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                        }
                    }

                    scanArmed = false;
                }
            }

        };
        
        // Create a start button.
        Button startButton = new Button("Start Scanning");
        
        // Start scanning when pressed.
        startButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                try {
                    startScanning();
                } catch (Exception ex) {
                    // Show the error.
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });
        
        // Create a Check Serial button.
        Button checkButton = new Button("Check Serial Number");
        
        // Process the entered serial number when pressed.
        checkButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                try {
                    // Check if the serial number is entered.
                    if (DataUtils.isBlank(scanField.getText())) {
                        Dialogs.showMessage("Serial Number", "Please enter or scan the serial number.");
                    } else {
                        // Typed text is processed whether or not a scanner is present or armed.
                        processScan(scanField.getText());
                    }
                } catch (Exception ex) {
                    // Show the error.
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });
        
        // Create the panel containing the list of items to deliver.
        contentPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        
        // The result is stored in allDelivered, which decides below whether the scan controls are
        // added.
        allDelivered = this.loadDeliveryItems();
        
        // Create a label for the item list.
        SpanLabel itemListLabel = new SpanLabel("Items To Delivered");
        
        // Create a panel for everything but the buttons.
        Container upPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        upPanel.setScrollableY(true);
        
        // When every item is delivered, only the list and the bottom buttons are shown.
        if (!allDelivered) {
            // Add the components to it.
            upPanel.add(aDescription);
            // ClearableTextField.wrap adds a clear button beside the scan field.
            upPanel.add(ClearableTextField.wrap(scanField));
            upPanel.add(startButton);
            upPanel.add(checkButton);
            upPanel.add(new Label(" ")); // This serves as a spacer.
        }
        
        upPanel.add(itemListLabel);
        upPanel.add(contentPanel);
        
        // Create the bottom panel.
        Container bottomPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        
        // Create a short delivery button
        Button shortDelivery = new Button("Short Delivery");
        shortDelivery.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                new ShortageScreen(tripLine, "Short Deliveries");
            }
        });
        
        bottomPanel.add(shortDelivery);
        
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent aActionEvent) {
                new VisitActionsForm(tripLine);
            }
        });
        
        bottomPanel.add(backButton);
        
        // The scrollable upper panel fills the centre of the BorderLayout, while the bottom
        // buttons stay fixed at the south edge.
        add("Center", upPanel);
        add("South", bottomPanel);
    }
}
