/*
 * Shows the trip detail rows for one item and one detail type on a trip line, and lets the user
 * link parts or record shortage reasons. The constructor stores the filters and looks up the
 * line's customer. It then calls prepareView, which queries TripDetails (adding Transfers rows for
 * Deliveries) and builds the rows, and finally calls show. Each row is either a part-link panel
 * that opens PartLinkDialog or a coloured MultiButton. In short mode, fully scanned rows are
 * hidden and tapping a row saves a shortage reason. After that, a fresh ItemListView is built to
 * refresh the list. goHome picks the screen to return to from type and shortMode.
 */
package emc.userapp.delivery;

import com.codename1.compat.java.util.Objects;
import com.codename1.components.MultiButton;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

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
import emc.userapp.checklist2.RouteValidator;
import emc.userapp.tables.Customers;
import emc.userapp.tables.Items;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.collections.link.PartLinkDialog;

import java.util.ArrayList;
import java.util.List;

public class ItemListView extends BaseScreen {

   
    /**
     * Used as the itemId filter in both detail queries and as the second part of the title.
     */
    private String itemId;
    /**
     * Does three jobs: it is the title prefix, the detailType filter, and the key that goHome
     * switches on.
     */
    private String type;

    /**
     * In short mode, rows whose required and scanned-out quantities match are hidden, reason entry
     * is enabled, and goHome returns to ShortageScreen.
     */
    private boolean shortMode;

    private TripLines trip;

    /**
     * Stays null when the lookup throws or finds nothing; a null customer makes every row use the
     * part-link panel when part linking is on.
     */
    private Customers customer;

    public ItemListView(TripLines trip, String type, String itemID, boolean shortMode) {
        // For example, type "Deliveries" and item "ABC123" give the title "Deliveries - ABC123".
        super(type + " - " + itemID, true, false);
        this.trip = trip;
        this.type = type;
        this.itemId = itemID;
        this.shortMode = shortMode;

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Customers.class);
        qb.addCondition(Customers.class, "customerId", ComparisonOperator.EQUALS, trip.customerId.get());

        // A failed lookup is ignored, so the screen still opens with customer left null.
        try {
            customer = AppBootstrap.getDatabase().selectOne(qb, Customers.class);
        } catch (WrappedException we) {

        }

        // Must run after all fields are set, because prepareView reads trip, type, itemId and
        // customer.
        prepareView();
        show();
    }

    @Override
    public void goHome() {
        // Only these four types have a target; any other type string makes goHome do nothing and
        // leaves this screen showing.
        switch (type) {

            case "Collections":
                new CollectionsForm(trip);
                break;

            case "Returns":
                if (shortMode) {
                    new ShortageScreen(trip, "Short Returns");
                } else {
                    new ReturnsScreen(trip);
                }
                break;

            case "Deliveries":
                if (shortMode) {
                    new ShortageScreen(trip, "Short Deliveries");
                } else {
                    new DeliveryScreen(trip);
                }
                break;

            case "Replacements":
                if (shortMode) {
                    new ShortageScreen(trip, "Short Replacements");
                } else {
                    new ReplacementsScreen(trip);
                }
                break;

        }
    }

    @Override
    protected void prepareView() {

        // All four conditions must match, so only rows of this line, this type and this item are
        // listed.
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        qb.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, type);
        qb.addCondition(TripDetails.class, "itemId", ComparisonOperator.EQUALS, itemId);

        List<TripDetails> details = null;

        try {
            details = AppBootstrap.getDatabase().selectList(qb, TripDetails.class);
        } catch (WrappedException we) {

        }

        // A failed or null query becomes an empty list, so no rows are drawn but the Back button
        // still works.
        if (details == null) {
            details = new ArrayList<>();
        }

        // add the transfers to the deliveries
        if (type.equals("Deliveries")) {

            // Matches the main query except that detailType is "Transfers". These rows are
            // appended after the delivery rows, so they show at the end of the same list.
            QueryBuilder transferQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            transferQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
            transferQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
            transferQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
            transferQuery.addCondition(TripDetails.class, "itemId", ComparisonOperator.EQUALS, itemId);

            List<TripDetails> transfers = null;

            try {
                transfers = AppBootstrap.getDatabase().selectList(transferQuery, TripDetails.class);
            } catch (WrappedException we) {

            }

            if (transfers != null && !transfers.isEmpty()) {
                details.addAll(transfers);
            }
        }

        BoxLayout rowLayout = new BoxLayout(BoxLayout.Y_AXIS);
        Container rowContainer = new Container(rowLayout);
        rowContainer.setScrollableY(true);

        // Read once, so every row in this pass uses the same setting.
        final boolean partLinkEnabled = RouteValidator.isPartLinkEnabled();

        // Each detail takes one of two branches. The part-link panel is used when part linking is
        // enabled and the customer is missing or its location value is null or false. Otherwise
        // the serial MultiButton is used.
        for (final TripDetails detail : details) {

            // show the detailed part panel when part linking is enabled,
            // unless the customer's flag is set
            if (partLinkEnabled && (customer == null || customer.location.<Boolean>get() == null || !customer.location.<Boolean>get())) {

                TableLayout infoGrid = new TableLayout(1, 2);

                // The style marks the row green once it is scanned out and grey before that.
                Container infoPanel = new Container(infoGrid,
                        detail.scannedOut.get() ? "ContainerGreen" : "ContainerGrey");

                // The QR Code row appears only when a serial is already linked to this detail.
                if (!DataUtils.isBlank(detail.linkedSerial.get())) {

                    // Every label cell takes 30% of the width and its value cell the other 70%,
                    // which gives a two-column label/value grid.
                    TableLayout.Constraint qrCodeLabel = infoGrid.createConstraint();
                    qrCodeLabel.widthPercentage(30);
                    infoPanel.add(qrCodeLabel, new SpanLabel("QR Code"));

                    TableLayout.Constraint qrCodeValue = infoGrid.createConstraint();
                    qrCodeValue.widthPercentage(70);
                    infoPanel.add(qrCodeValue, new SpanLabel(detail.linkedSerial.get()));
                }

                TableLayout.Constraint pTitleLabel = infoGrid.createConstraint();
                pTitleLabel.widthPercentage(30);
                infoPanel.add(pTitleLabel, new SpanLabel("Part #"));

                TableLayout.Constraint partLabelComp = infoGrid.createConstraint();
                partLabelComp.widthPercentage(70);
                infoPanel.add(partLabelComp, new SpanLabel(detail.itemId.get()));

                // Fetches only the description column of the matching Items row, to show under the
                // part number.
                QueryBuilder qbItem = new QueryBuilder(StatementType.SELECT, Items.class);
                qbItem.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, detail.itemId.get());
                qbItem.addSelection(Items.class, "description");

                Object[] descResults = null;

                try {
                    descResults = AppBootstrap.getDatabase().selectValues(qbItem, Items.class);
                } catch (WrappedException we) {

                }

                // The description is added only when exactly one value comes back and it is not
                // blank. Its left cell is an empty label, so the text lines up under "Part #".
                if (descResults != null && descResults.length == 1 && !DataUtils.isBlank((String) descResults[0])) {

                    TableLayout.Constraint dTitleLabel = infoGrid.createConstraint();
                    dTitleLabel.widthPercentage(30);
                    infoPanel.add(dTitleLabel, new SpanLabel(""));

                    TableLayout.Constraint descr = infoGrid.createConstraint();
                    descr.widthPercentage(70);
                    infoPanel.add(descr, new SpanLabel("" + descResults[0]));

                }

                TableLayout.Constraint vTitleLabel = infoGrid.createConstraint();
                vTitleLabel.widthPercentage(30);
                infoPanel.add(vTitleLabel, new SpanLabel("VIN #"));

                TableLayout.Constraint vin = infoGrid.createConstraint();
                vin.widthPercentage(70);
                infoPanel.add(vin, new SpanLabel(detail.vinNumber.get()));

                TableLayout.Constraint oTitleLabel = infoGrid.createConstraint();
                oTitleLabel.widthPercentage(30);
                infoPanel.add(oTitleLabel, new SpanLabel("Order #"));

                TableLayout.Constraint orderNum = infoGrid.createConstraint();
                orderNum.widthPercentage(70);
                infoPanel.add(orderNum, new SpanLabel(detail.repairOrder.get()));

                TableLayout.Constraint lTitleLabel = infoGrid.createConstraint();
                lTitleLabel.widthPercentage(30);
                infoPanel.add(lTitleLabel, new SpanLabel("Line #"));

                TableLayout.Constraint orderLine = infoGrid.createConstraint();
                orderLine.widthPercentage(70);
                infoPanel.add(orderLine, new SpanLabel(detail.repairLine.get()));

                TableLayout.Constraint qTitleLabel = infoGrid.createConstraint();
                qTitleLabel.widthPercentage(30);
                infoPanel.add(qTitleLabel, new SpanLabel("Qty"));

                TableLayout.Constraint quantity = infoGrid.createConstraint();
                quantity.widthPercentage(70);
                infoPanel.add(quantity, new SpanLabel(detail.quantity.get().toString()));

                // The button has no text. It becomes the panel's lead component, so a tap anywhere
                // on the panel fires this listener.
                Button scanPartButton = new Button();

                scanPartButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {

                        // if there is any value in the Linked Serial then load that in with
                        // the barcode text
                        // otherwise get a code and link it to this detail
                        if (!DataUtils.isBlank(detail.linkedSerial.get())) {

                            // An already linked serial opens the dialog for that serial alone,
                            // with no scan needed.
                            new PartLinkDialog(trip, detail.linkedSerial.get());

                        } else {

                            String partScan = null;
                            
                            // A physical scanner takes the code from a text prompt, so linking can be
                            // tested without a camera.
                            if (AppSettings.hasPhysicalScanner()) {
                                partScan = Dialogs.promptText("Link Part", "Scan QR Code", 0);
                            } else {
                                // The message is shown before the camera scan starts. If the scan
                                // throws, partScan stays null and nothing is linked.
                                Dialogs.showMessage("Link Part", "Scan QR Code");
                                try {
                                    partScan = ScanTask.scanCode();
                                } catch (Exception ex) {

                                }
                            }

                            if (!DataUtils.isBlank(partScan)) {
                                
                                // The three-argument form also passes the detail, so the new code
                                // can be tied to this row.
                                new PartLinkDialog(trip, partScan, detail);
                                
                            }
                        }

                    }
                });
                infoPanel.setLeadComponent(scanPartButton);

                rowContainer.add(infoPanel);

            }
            else {

                // check for a short pick up
                boolean notShort = false;

                // Only checked in short mode; a null quantity counts as 0. For example, required 3
                // and scanned 3 give notShort = true and the row is hidden, while required 3 and
                // scanned 2 keep it visible.
                if (shortMode) {
                    notShort = Objects.equals(
                            (detail.requiredQuantity.get() == null ? 0 : detail.requiredQuantity.get()),
                            (detail.scannedOutQuantity.get() == null ? 0 : detail.scannedOutQuantity.get()));
                }

                if (!notShort) {
                    
                    MultiButton content = new MultiButton();

                    content.setTextLine1(detail.serialNumber.get());

                    content.setTextLine2(detail.lidSerialNumber.get());
                    
                    if (!DataUtils.isBlank(detail.palletId.get())) {
                        content.setTextLine3(detail.palletId.get());
                    }

                    // Green means scanned out and red means still outstanding.
                    if (detail.scannedOut.get()) {
                        content.setUIID("MultiButtonGreen");
                    } else {
                        content.setUIID("MultiButtonRed");
                    }

                    if (shortMode) {
                        // add an action listener here to allow the assigning of the reason codes

                        content.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent ae) {
                               
                                // Only rows without a reason respond, so a reason already recorded
                                // cannot be changed from here.
                                if (DataUtils.isBlank(detail.shortageReason.get())) {

                                    String reason = ReasonDialog.promptReason();

                                    // A blank or cancelled reason leaves the detail untouched and
                                    // does not refresh the screen.
                                    if (!DataUtils.isBlank(reason)) {

                                        // Records one unit as short and marks the row scanned out,
                                        // so it shows green after the refresh.
                                        detail.scannedShortQuantity.set(1.0);
                                        detail.shortageReason.set(reason);
                                        detail.scannedOut.set(true);

                                        try {

                                            // A save failure is ignored, and the completion check
                                            // below still runs.
                                            AppBootstrap.getDatabase().save(detail);

                                        } catch (QueryException qe) {

                                        }

                                        // Filters only by trip and line, so completion is judged
                                        // across every detail type and item on the line, not just
                                        // this list.
                                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                                        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
                                        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());

                                        List<TripDetails> lineDetails = null;

                                        try {
                                            lineDetails = AppBootstrap.getDatabase().selectList(qb, TripDetails.class);
                                        } catch (WrappedException we) {
                                            // On failure the user is told, the view is rebuilt,
                                            // and the completion update is skipped.
                                            Dialogs.showMessage("Deliveries", "Failed to load the trip details: " + we.getMessage());
                                            new ItemListView(trip, type, itemId, shortMode);
                                            return;
                                        }

                                        // Starts true, and any detail with a null or false
                                        // scannedOut clears it. An empty list therefore leaves it
                                        // true.
                                        boolean delCompleted = true;

                                        for (TripDetails td : lineDetails) {
                                            if (td.scannedOut.<Boolean>get() == null || !td.scannedOut.<Boolean>get()) {
                                                delCompleted = false;
                                            }
                                        }

                                        if (delCompleted) {

                                            // Only ever set to true here; an incomplete line never
                                            // resets the flag.
                                            trip.deliveryCompleted.set(true);

                                            try {
                                                AppBootstrap.getDatabase().save(trip);
                                            } catch (QueryException qe) {

                                            }
                                        }

                                        // A new instance re-runs both queries, so the row just
                                        // saved is drawn with its updated state.
                                        new ItemListView(trip, type, itemId, shortMode);
                                    }
                                }
                            }
                        });

                    }
                    
                    rowContainer.add(content);
                }
            }
        }

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                goHome();
            }
        });

        // The scrolling list fills the centre and the Back button is pinned to the bottom.
        setLayout(new BorderLayout());
        add("Center", rowContainer);
        add("South", back);

    }
}
