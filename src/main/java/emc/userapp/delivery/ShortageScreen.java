/*
 * Shows how many items of one trip line are short and records items that cannot be delivered,
 * returned or replaced. The type string given at construction picks the detail rows used: "Short
 * Deliveries" reads Deliveries and Transfers rows, "Short Returns" reads Returns, and any other
 * value reads Replacements. loadShortages rebuilds the item list from the database and reports
 * whether every row is scanned out. processScan matches a barcode to detail rows, works out new
 * short and scanned-out totals, spreads them over the rows with a reason, saves them, updates the
 * trip's deliveryCompleted flag and reloads the list. A scan can come from startScan, from the
 * text field's setText override when a physical scanner is used, or from the Check Serial Number
 * button.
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
import emc.userapp.checklist2.MechanicSync;
import emc.userapp.tables.Items;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;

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

public class ShortageScreen extends BaseScreen {

    /**
     * Rebuilt on each loadShortages call, which empties it first, so it must exist before the
     * first load.
     */
    private Container listPanel;
    private TextField serialField;
    private TripLines trip;
    /**
     * Result of the first load: true when every matched detail row was already scanned out.
     */
    private boolean loaded = false;
    /**
     * Set inside a deferred startScan call and cleared by the next setText on serialField, so only
     * one text change per arming is treated as a scan.
     */
    private boolean awaitingScan = false;

    /**
     * Compared without regard to case against "Short Deliveries" and "Short Returns"; any other
     * value is handled as replacements.
     */
    String shortType;

    public ShortageScreen(TripLines trip, String type) {
        super(type, true, false);

        // shortType and trip are assigned before prepareView because prepareView, and the
        // loadShortages it calls, read both.
        this.shortType = type;

        this.trip = trip;

        prepareView();

        revalidate();

        ScanTask.checkHardwareScanner();

        // With a physical scanner, when not every detail is scanned out, the text field is focused at once
        // so a typed or wedge-scanned serial can be entered without pressing Start Scanning.
        if(loaded == false && AppSettings.hasPhysicalScanner()) {
            // Exceptions from this automatic start are dropped, while the Start Scanning button
            // shows them in a dialog.
            try {
                startScan();
            }catch(Exception e) {

            }

        }
    }

    /**
     * Reads the detail rows for this trip line, sums them per item and rebuilds listPanel, then
     * returns true only if every row's scannedOut flag is true. When no rows are found it shows a
     * message and constructs a VisitActionsForm, but still goes on, empties the panel and returns
     * true.
     */
    private boolean loadShortages() {

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, this.trip.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, this.trip.lineNumber.get());
        if("Short Deliveries".equalsIgnoreCase(shortType)) {
            query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Deliveries");
        }else if("Short Returns".equalsIgnoreCase(shortType)) {
            query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Returns");
        }else {
            query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Replacements");
        }



        // The selection order sets the column indexes read below: 0 itemId, 1 scannedOut, 2
        // requiredQuantity, 3 scannedOutQuantity, 4 scannedShortQuantity.
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        query.addSelection(TripDetails.class, "requiredQuantity");
        query.addSelection(TripDetails.class, "scannedOutQuantity");
        query.addSelection(TripDetails.class, "scannedShortQuantity");

        List<Object[]> details = null;

        try {
            // A WrappedException leaves details null, and the next check turns that into an empty
            // list.
            details = AppBootstrap.getDatabase().queryRows(query);
        } catch (WrappedException e) {
        }

        if(details == null) { details = new ArrayList<Object[]>(); }

        // For short deliveries, Transfers rows of the same line are added to the list, so they
        // count toward the per-item totals and the completion result.
        if("Short Deliveries".equalsIgnoreCase(shortType)) {

            query = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, this.trip.tripId.get());
            query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, this.trip.lineNumber.get());
            query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
            query.addSelection(TripDetails.class, "itemId");
            query.addSelection(TripDetails.class, "scannedOut");
            query.addSelection(TripDetails.class, "requiredQuantity");
            query.addSelection(TripDetails.class, "scannedOutQuantity");
            query.addSelection(TripDetails.class, "scannedShortQuantity");

            List<Object[]> transfers = null;

            try {
                transfers = AppBootstrap.getDatabase().queryRows(query);
            } catch (WrappedException e) {
            }

            if(transfers != null) {
                if(!transfers.isEmpty()) {
                    details.addAll(transfers);
                }
            }

        }

        // The message title follows the type; the text is the same for all three.
        if(details.isEmpty()) {
            if("Short Deliveries".equalsIgnoreCase(shortType)) {
                Dialogs.showMessage("Deliveries", "Failed to find the delivery info.");
            }else if("Short Returns".equalsIgnoreCase(shortType)) {
                Dialogs.showMessage("Returns", "Failed to find the delivery info.");
            }else {
                Dialogs.showMessage("Replacements", "Failed to find the delivery info.");
            }


            new VisitActionsForm(this.trip);
        }

        Map<String, Integer[]> listOfItems = new TreeMap<String, Integer[]>(); //Key = itemId, Array= qty required, qty scanned out, uncoded/barcoded flag, all scanned out flag, qty short

        boolean deliveryCompleted = true;

        for(Object[] columns : details) {

            Integer[] quantities = listOfItems.get(columns[0]);

            if(quantities == null) {
                // Both flags start at 1 and are only ever cleared to 0, so one unscanned row or
                // one item of another type is enough to clear them for the item.
                quantities = new Integer[] {0,0,1,1,0};
                listOfItems.put((String)columns[0], quantities);
            }

            // The casts expect Double quantities and a Boolean flag. Two rows for one item with
            // required 3 and 2, scanned out 1 and 0, short 0 and 1 give totals of 5, 1 and 1.
            quantities[0] = quantities[0] + ((Double)columns[2]).intValue();
            quantities[1] = quantities[1] + ((Double)columns[3]).intValue();
            quantities[4] = quantities[4] + ((Double)columns[4]).intValue();

            // Any row not scanned out marks its item as awaiting and makes the whole method return
            // false.
            if(!((Boolean)columns[1])) {
                quantities[3] = 0;
                deliveryCompleted = false;
            }

            // One Items lookup per detail row. A type other than Uncoded or Barcoded clears flag
            // 2; a missing item or a null type leaves it at 1.
            query = new QueryBuilder(StatementType.SELECT, Items.class);
            query.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, (String)columns[0]);

            Items item = null;

            try {
                item = AppBootstrap.getDatabase().queryFirst(query, Items.class);
            } catch (WrappedException e) {
            }

            if(item != null) {

                if(item.type.get() != null) {
                    if(item.type.get().equals("Uncoded") || item.type.get().equals("Barcoded")) {

                    }else {
                        quantities[2] = 0;
                    }
                }

            }

        }

        listPanel.removeAll();

        List<Container> pickedCompleted = new ArrayList<Container>();
        List<Container> pickedAwaiting = new ArrayList<Container>();

        for(Map.Entry<String, Integer[]> entry : listOfItems.entrySet()) {

            Label leftCol = new Label(entry.getKey());
            // Shows short quantity over what is still outstanding. With required 5, scanned out 1
            // and short 1 the label reads "1/4".
            Label rightCol = new Label((entry.getValue()[4])+ "/"  +(entry.getValue()[0] - entry.getValue()[1]));

            if(entry.getValue()[3] == 1) {
                leftCol.setUIID("GreenLabelLeft");
                rightCol.setUIID("GreenLabelRight");
            }else {
                leftCol.setUIID("RedLabelLeft");
                rightCol.setUIID("RedLabelRight");
            }

            // Only acts when the type is Short Deliveries. Items whose flag 2 is still 1 open
            // QuantityEntryScreen; the others open ItemListView, both for "Deliveries".
            ActionListener onClick = new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent evt) {
                    if("Short Deliveries".equalsIgnoreCase(shortType)) {
                        if(entry.getValue()[2] == 1) {
                            new QuantityEntryScreen(trip, "Deliveries", entry.getKey(), true);
                        }else if("Short Returns".equalsIgnoreCase(shortType)) {
                            new ItemListView(trip, "Deliveries", entry.getKey(), true);
                        }else {
                            new ItemListView(trip, "Deliveries", entry.getKey(), true);
                        }
                    }
                }
            };
            // Both labels share the listener so a tap on either column opens the same screen.
            leftCol.addPointerReleasedListener(onClick);
            rightCol.addPointerReleasedListener(onClick);

            Container row = null;

            if(entry.getValue()[3] == 1) {
                row = TableLayout.encloseIn(2, leftCol, rightCol);
                pickedCompleted.add(row);
            }else {
                row = TableLayout.encloseIn(2, leftCol, rightCol);
                pickedAwaiting.add(row);
            }

        }


        // Awaiting rows are added before completed ones; within each group the TreeMap keeps them
        // in itemId order.
        for(Container row : pickedAwaiting) {
            this.listPanel.add(row);
        }

        for(Container row : pickedCompleted) {
            this.listPanel.add(row);
        }

        return deliveryCompleted;
    }

    /**
     * With a physical scanner this only prepares the text field. The scan arrives through the field's change
     * callback, and awaitingScan is set on the UI thread after focus is requested. Otherwise it
     * calls the hardware scanner, and a blank result is ignored.
     */
    private void startScan() throws Exception {

        if(AppSettings.hasPhysicalScanner()) {
            serialField.stopEditing();
            serialField.clear();
            serialField.repaint();

            Display.getInstance().callSerially(new Runnable() {

                @Override
                public void run() {
                    awaitingScan = true;
                    serialField.requestFocus();
                    serialField.startEditingAsync();

                }

            });

        }else {

            String barcode = ScanTask.scanCode();

            if(DataUtils.isBlank(barcode)) {
                return;
            }

            processScan(barcode);
        }

    }

    /**
     * Looks up the detail rows for the barcode, decides the new short and scanned-out totals, asks
     * for a reason, then spreads the totals over the rows and saves them. After saving it reloads
     * the list and either starts the next scan or marks the trip complete and leaves.
     */
    private void processScan(String barcode) throws Exception {

        List<TripDetails> matches = null;

        if("Short Deliveries".equalsIgnoreCase(shortType)) {

            matches = MechanicSync.findTripDetails(this.trip, barcode, "Deliveries", false);

        }else if("Short Returns".equalsIgnoreCase(shortType)) {

            matches = MechanicSync.findTripDetails(this.trip, barcode, "Returns", false);

        }else {

            matches = MechanicSync.findTripDetailsBasic(this.trip, barcode, "Replacements");

        }


        // An empty but non-null list gives zero totals, so the checks below end at the "may not
        // exceed" message.
        if(matches == null) {
            Dialogs.showMessage("Deliveries", "Invalid barcode scanned.");
            return;
        }

        Double totalQuantityRequired = 0.0;
        Double totalQuantityScannedOut = 0.0;
        Double totalQuantityScannedShort = 0.0;

        // Totals cover every matched row; null scanned-out or short values count as 0.
        for(TripDetails td : matches) {
            totalQuantityRequired+=td.requiredQuantity.<Double>get();
            totalQuantityScannedOut+=td.scannedOutQuantity.<Double>get() == null? 0 : td.scannedOutQuantity.<Double>get();
            totalQuantityScannedShort+=td.scannedShortQuantity.<Double>get() == null? 0 : td.scannedShortQuantity.<Double>get();
        }

        boolean saveShortage = false;
        // Each scan stands for one item.
        Double quantityEntered = 1.0;
        boolean hasShorted = false;


        // Case example: required 5, out 1, short 1 gives 3, not over 5, so the else branch adds
        // one short. Required 5, out 3, short 2 gives 6, but 1+2 is within 5, so the driver is
        // asked for the total short. Required 2, out 0, short 2 fails both tests and is refused.
        if((quantityEntered + totalQuantityScannedOut + totalQuantityScannedShort) > totalQuantityRequired) {

            if((quantityEntered + totalQuantityScannedShort) <= totalQuantityRequired) {
                Dialogs.showMessage("Quantity", "Adding " +quantityEntered.intValue() + " to the shortage quantity will take the total shortages to " + (quantityEntered.intValue() + totalQuantityScannedShort.intValue()) +". That plus the " + totalQuantityScannedOut.intValue() + " items already delivered will exceed the required quantity.");

                String quantity = Dialogs.promptText("Quantity",
                        "Please input the total quantity that you are unable to deliver at the customer.", 2);


                // Blank or non-numeric input leaves saveShortage false, so nothing is saved, but the list
                // is still reloaded.
                if(!DataUtils.isBlank(quantity)) {

                    try {

                        // The entered value replaces the old totals rather than adding to them,
                        // and hasShorted makes both row loops ignore the counts already stored on
                        // the rows.
                        Double localQty = Double.valueOf(quantity);

                        if(localQty > totalQuantityRequired) {
                            Dialogs.showMessage("Quantity", "The quantity may not exceed the Required Quantity.");
                            return;
                        }else {
                            if(!Dialogs.askYesNo("Quantity", "Are you sure you are unable to deliver " + localQty.intValue() + " items at the customer")) {
                                Dialogs.showMessage("Quantity", "Please double check the quantities you can't deliver.");
                                return;
                            }

                            // Example: required 5 and entered 2 asks to confirm 3 delivered,
                            // giving short 2 and out 3; entered 5 skips that question and gives
                            // short 5, out 0.
                            if(totalQuantityRequired - localQty > 0) {
                                if(!Dialogs.askYesNo("Quantity", "So there is " + (totalQuantityRequired - localQty) + " items that you have delivered already?")) {
                                    Dialogs.showMessage("Quantity", "Please double check the quantities you can't deliver.");
                                    return;
                                }else {


                                    saveShortage = true;
                                    totalQuantityScannedShort = localQty;
                                    totalQuantityScannedOut = totalQuantityRequired - localQty;
                                }

                            }else {
                                saveShortage = true;
                                totalQuantityScannedShort = localQty;
                                totalQuantityScannedOut = 0.0;
                            }

                            hasShorted = true;

                        }

                    }catch(NumberFormatException e) {

                    }
                }

            }else {
                Dialogs.showMessage("Quantity", "Quantity may not exceed the required quantity.");
                return;
            }

        }else {
            // Each scan counts one more item as short
            totalQuantityScannedOut = (double) totalQuantityScannedOut.intValue();
            totalQuantityScannedShort = quantityEntered + totalQuantityScannedShort.intValue();
            saveShortage = true;
        }

        if(saveShortage) {
            // A blank reason returns before anything is saved and without reloading the list.
            String reason = ReasonDialog.promptReason();

            if(DataUtils.isBlank(reason)) {
                return;
            }

            if(totalQuantityScannedShort > 1) {
                Dialogs.showMessage("Shortage", "Please note that the shortage reason will apply to all " + totalQuantityScannedShort + " items.");
            }

            // Rows already full keep their values, and their amounts are taken off the remaining
            // totals first, so they are not counted twice and the other rows share the rest.
            for(TripDetails td : matches) {

                Double itemQty = td.requiredQuantity.get() == null? 0 : (Double) td.requiredQuantity.get();
                Double itemScannedOut = td.scannedOutQuantity.get() == null || hasShorted? 0 : (Double) td.scannedOutQuantity.get();
                Double itemScannedShort = td.scannedShortQuantity.get() == null || hasShorted ? 0 : (Double) td.scannedShortQuantity.get();

                if(!(itemQty > itemScannedOut + itemScannedShort)) {
                    totalQuantityScannedOut = totalQuantityScannedOut - itemScannedOut;
                    totalQuantityScannedShort = totalQuantityScannedShort - itemScannedShort;
                }
            }

            //Update the record
            for(TripDetails td : matches) {

                // Rows that are not full are reset and refilled from the remaining totals, short
                // first, then scanned-out into whatever room is left. Example: rows requiring 3
                // and 2, totals short 4 and out 1: the first row gets short 3 and out 0, the
                // second gets short 1 and out 1.
                Double itemQty = td.requiredQuantity.get() == null? 0 : (Double) td.requiredQuantity.get();
                Double itemScannedOut = td.scannedOutQuantity.get() == null || hasShorted? 0 : (Double) td.scannedOutQuantity.get();
                Double itemScannedShort = td.scannedShortQuantity.get() == null || hasShorted ? 0 : (Double) td.scannedShortQuantity.get();

                if(itemQty > itemScannedOut + itemScannedShort) {

                    td.scannedOutQuantity.set(0.0);
                    td.scannedShortQuantity.set(0.0);

                    if(totalQuantityScannedShort > 0) {
                        if(totalQuantityScannedShort > itemQty) {
                            td.scannedShortQuantity.set(itemQty);
                            totalQuantityScannedShort = totalQuantityScannedShort - itemQty;
                        }else {
                            td.scannedShortQuantity.set(totalQuantityScannedShort);
                            totalQuantityScannedShort = 0.0;
                        }
                    }else {
                        td.scannedShortQuantity.set(0.0);
                    }



                    if(totalQuantityScannedOut > 0) {
                        if(totalQuantityScannedOut > itemQty - (td.scannedShortQuantity.<Double>get() == null? 0 : td.scannedShortQuantity.<Double>get())) {
                            td.scannedOutQuantity.set(itemQty - (td.scannedShortQuantity.<Double>get() == null? 0 : td.scannedShortQuantity.<Double>get()));
                            totalQuantityScannedOut = totalQuantityScannedOut - (itemQty - (td.scannedShortQuantity.<Double>get() == null? 0 : td.scannedShortQuantity.<Double>get()));
                        }else {
                            td.scannedOutQuantity.set(totalQuantityScannedOut);
                            totalQuantityScannedOut = 0.0;
                        }
                    }else {
                        td.scannedOutQuantity.set(0.0);
                    }

                }


                // The reason is written to every matched row, including full rows whose quantities
                // were kept.
                td.shortageReason.set(reason);

                itemQty = td.requiredQuantity.get() == null? 0 : (Double) td.requiredQuantity.get();
                itemScannedOut = td.scannedOutQuantity.get() == null? 0 : (Double) td.scannedOutQuantity.get();
                itemScannedShort = td.scannedShortQuantity.get() == null? 0 : (Double) td.scannedShortQuantity.get();

                // A row counts as scanned out only when required equals out plus short exactly.
                if(Objects.equals(itemQty, itemScannedOut + itemScannedShort)) {
                    td.scannedOut.set(true);
                }else {
                    td.scannedOut.set(false);
                }

                try {
                    // A failed save shows a message and the loop moves on to the next row.
                    AppBootstrap.getDatabase().saveEntity(td);
                } catch (QueryException e) {

                    if("Short Deliveries".equalsIgnoreCase(shortType)) {
                        Dialogs.showMessage("Deliveries", "Failed to save the trip details: " + e.getMessage());
                    }else if("Short Returns".equalsIgnoreCase(shortType)) {
                        Dialogs.showMessage("Returns", "Failed to save the trip details: " + e.getMessage());
                    }else {
                        Dialogs.showMessage("Replacements", "Failed to save the trip details: " + e.getMessage());
                    }
                }
            }

            // Check if we finished and mark as shipped
            QueryBuilder query = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            // No detailType condition here, so every detail row of the line, of any type, must be
            // scanned out for the trip to count as shipped.
            query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, this.trip.tripId.get());
            query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, this.trip.lineNumber.get());

            List<TripDetails> details = null;

            try {
                details = AppBootstrap.getDatabase().queryList(query, TripDetails.class);
            } catch (WrappedException e) {
            }

            boolean shipped = true;

            // A null scannedOut counts as not scanned out.
            for(TripDetails td : details) {
                if(td.scannedOut.<Boolean>get() == null || td.scannedOut.<Boolean>get() == false) {
                    shipped = false;
                    break;
                }
            }

            // Both branches save the trip, so its flag always matches the check above.
            if(shipped) {
                this.trip.deliveryCompleted.set(true);
                try {
                    AppBootstrap.getDatabase().saveEntity(this.trip);
                } catch (QueryException e) {
                }
            }else {
                this.trip.deliveryCompleted.set(false);
                try {
                    AppBootstrap.getDatabase().saveEntity(this.trip);
                } catch (QueryException e) {
                }
            }
        }

        // The reload checks only this screen's types, unlike the check above; when it reports all
        // done, deliveryCompleted is set to true and saved again.
        boolean delivered = loadShortages();
        this.listPanel.revalidate();

        if(!delivered) {
            // With a physical scanner this re-arms the field; otherwise it opens the scanner
            // again, so scanning repeats until a blank result or until all rows are done.
            startScan();

            // Only the exact "Short Replacements" type also moves on to ReplacementsScreen after
            // starting the scan.
            if("Short Replacements".equalsIgnoreCase(shortType)) {
                new ReplacementsScreen(this.trip);
            }

        }else {
            this.trip.deliveryCompleted.set(true);
            try {
                AppBootstrap.getDatabase().saveEntity(this.trip);
            } catch (QueryException e) {
            }
            // When everything is scanned out, control returns to the screen for the type.
            if("Short Deliveries".equalsIgnoreCase(shortType)) {
                new DeliveryScreen(this.trip);
            }else if("Short Returns".equalsIgnoreCase(shortType)) {
                new ReturnsScreen(this.trip);
            }else {
                new ReplacementsScreen(this.trip);
            }
        }


    }

    @Override
    public void goHome() {
        // Opens the screen that matches the type, the same choice the Back button makes.
        if("Short Deliveries".equalsIgnoreCase(shortType)) {
            new DeliveryScreen(this.trip);
        }else if("Short Returns".equalsIgnoreCase(shortType)) {
            new ReturnsScreen(this.trip);
        }else {
            new ReplacementsScreen(this.trip);
        }
    }


    @Override
    protected void prepareView() {

        setLayout(new BorderLayout());




        SpanLabel instruction = null;
        if("Short Deliveries".equalsIgnoreCase(shortType)){
            instruction = new SpanLabel("Start the scanning process and scan out all the items for the delivery.");
        }else if("Short Returns".equalsIgnoreCase(shortType)) {
            instruction = new SpanLabel("Start the scanning process and scan out all the items for the returns delivery.");
        }else {
            instruction = new SpanLabel("Start the scanning process and scan out the item for the replacements delivery.");
        }

        // With a physical scanner, a text change while awaitingScan is set is treated as a scan
        // when it holds more than one character. startScan sets the flag in a deferred call, so a
        // startScan made inside processScan runs after the reset below and leaves the field armed
        // for the next scan.
        serialField = new TextField() {

            @Override
            public void setText(String newValue) {
                super.setText(newValue);

                if(AppSettings.hasPhysicalScanner() && awaitingScan) {
                    if(!DataUtils.isBlank(newValue) && newValue.length() > 1) {
                        try {
                            processScan(newValue);
                        } catch (Exception e) {
                            Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + e.getMessage());
                        }
                    }
                    awaitingScan = false;
                }
            }
        };

        Button startScan = new Button("Start Scanning");
        startScan.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {


                try {
                    startScan();
                } catch (Exception e) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + e.getMessage());
                }

            }
        });

        // Lets a serial typed by hand be checked without arming the field; blank text only shows a
        // prompt.
        Button checkSerial = new Button("Check Serial Number");
        checkSerial.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    if(DataUtils.isBlank(serialField.getText())) {
                        Dialogs.showMessage("Serial Number", "Please enter or scan the serial number.");
                    }else {
                        processScan(serialField.getText());
                    }

                } catch (Exception e) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + e.getMessage());
                }

            }
        });

        // Created before loadShortages, which empties and fills it.
        listPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");

        // The result is kept for the constructor, which starts scanning only when rows are still
        // awaiting.
        loaded = loadShortages();

        SpanLabel shortHeading = null;

        if("Short Deliveries".equalsIgnoreCase(shortType)) {
            shortHeading = new SpanLabel("Items Short Deliver");
        }else if("Short Returns".equalsIgnoreCase(shortType)) {
            shortHeading = new SpanLabel("Items Short Return");
        }else {
            shortHeading = new SpanLabel("Items Short Replacement");
        }


        Container contentMain = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        contentMain.setScrollableY(true);
        contentMain.add(instruction);
        contentMain.add(ClearableTextField.wrap(serialField));
        contentMain.add(startScan);
        contentMain.add(checkSerial);
        contentMain.add(new Label(" "));
        contentMain.add(shortHeading);
        contentMain.add(listPanel);




        // Leaves without saving, to the screen chosen by the type.
        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if("Short Deliveries".equalsIgnoreCase(shortType)) {
                    new DeliveryScreen(trip);
                }else if("Short Returns".equalsIgnoreCase(shortType)) {
                    new ReturnsScreen(trip);
                }else {
                    new ReplacementsScreen(trip);
                }

            }
        });

        add("Center", contentMain);
        add("South", back);

    }




}
