package emc.userapp.delivery;

import b.a.f.g;
import b.a.f.i;
import b.a.q.f;
import b.a.q.q;
import b.a.q.e1.b_2;
import b.a.q.m1.a_2;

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

/**
 * Lists the trip details for one item and detail type, either as a part-link panel per detail or
 * as a scan-status button. In short mode it also lets the user record a shortage reason.
 */
public class ItemListView extends BaseScreen {

   
    private String itemId;
    private String type;

    private boolean shortMode;

    private TripLines trip;

    private Customers customer;

    public ItemListView(TripLines trip, String type, String itemID, boolean shortMode) {
        super(type + " - " + itemID, true, false);
        this.trip = trip;
        this.type = type;
        this.itemId = itemID;
        this.shortMode = shortMode;

        // Customer is looked up once here; it stays null if the query fails, which the part-link
        // check below allows for.
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Customers.class);
        qb.addCondition(Customers.class, "customerId", ComparisonOperator.EQUALS, trip.customerId.get());

        try {
            customer = AppBootstrap.getDatabase().selectOne(qb, Customers.class);
        } catch (WrappedException we) {

        }

        prepareView();
        Na();
    }

    @Override
    public void goHome() {
        // Returns to the screen matching the detail type, and to the shortage screen when opened
        // in short mode. Any other type leaves the user on this screen.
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

        if (details == null) {
            details = new ArrayList<>();
        }

        // add the transfers to the deliveries
        if (type.equals("Deliveries")) {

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

        b.a.q.h1.b_2 rowLayout = new b.a.q.h1.b_2(2);
        q rowContainer = new q(rowLayout);
        rowContainer.l8(true);

        final boolean partLinkEnabled = RouteValidator.isPartLinkEnabled();

        for (final TripDetails detail : details) {

            // show the detailed part panel when part linking is enabled,
            // unless the customer's flag is set
            if (partLinkEnabled && (customer == null || customer.location.<Boolean>get() == null || !customer.location.<Boolean>get())) {

                a_2 infoGrid = new a_2(1, 2);

                // Green marks a detail already scanned out; a null scannedOut here would throw
                // when unboxed.
                q infoPanel = new q(infoGrid,
                        detail.scannedOut.get() ? "ContainerGreen" : "ContainerGrey");

                if (!DataUtils.isBlank(detail.linkedSerial.get())) {

                    a_2.a_3 qrCodeLabel = infoGrid.p();
                    qrCodeLabel.u(30);
                    infoPanel.w6(qrCodeLabel, new i("QR Code"));

                    a_2.a_3 qrCodeValue = infoGrid.p();
                    qrCodeValue.u(70);
                    infoPanel.w6(qrCodeValue, new i(detail.linkedSerial.get()));
                }

                a_2.a_3 pTitleLabel = infoGrid.p();
                pTitleLabel.u(30);
                infoPanel.w6(pTitleLabel, new i("Part #"));

                a_2.a_3 partLabelComp = infoGrid.p();
                partLabelComp.u(70);
                infoPanel.w6(partLabelComp, new i(detail.itemId.get()));

                QueryBuilder qbItem = new QueryBuilder(StatementType.SELECT, Items.class);
                qbItem.addCondition(Items.class, "itemId", ComparisonOperator.EQUALS, detail.itemId.get());
                qbItem.addSelection(Items.class, "description");

                Object[] descResults = null;

                try {
                    descResults = AppBootstrap.getDatabase().selectValues(qbItem, Items.class);
                } catch (WrappedException we) {

                }

                // The description row is added only when exactly one non-blank value comes back,
                // so the grid keeps its label/value pairs in step.
                if (descResults != null && descResults.length == 1 && !DataUtils.isBlank((String) descResults[0])) {

                    a_2.a_3 dTitleLabel = infoGrid.p();
                    dTitleLabel.u(30);
                    infoPanel.w6(dTitleLabel, new i(""));

                    a_2.a_3 descr = infoGrid.p();
                    descr.u(70);
                    infoPanel.w6(descr, new i("" + descResults[0]));

                }

                a_2.a_3 vTitleLabel = infoGrid.p();
                vTitleLabel.u(30);
                infoPanel.w6(vTitleLabel, new i("VIN #"));

                a_2.a_3 vin = infoGrid.p();
                vin.u(70);
                infoPanel.w6(vin, new i(detail.vinNumber.get()));

                a_2.a_3 oTitleLabel = infoGrid.p();
                oTitleLabel.u(30);
                infoPanel.w6(oTitleLabel, new i("Order #"));

                a_2.a_3 orderNum = infoGrid.p();
                orderNum.u(70);
                infoPanel.w6(orderNum, new i(detail.repairOrder.get()));

                a_2.a_3 lTitleLabel = infoGrid.p();
                lTitleLabel.u(30);
                infoPanel.w6(lTitleLabel, new i("Line #"));

                a_2.a_3 orderLine = infoGrid.p();
                orderLine.u(70);
                infoPanel.w6(orderLine, new i(detail.repairLine.get()));

                a_2.a_3 qTitleLabel = infoGrid.p();
                qTitleLabel.u(30);
                infoPanel.w6(qTitleLabel, new i("Qty"));

                a_2.a_3 quantity = infoGrid.p();
                quantity.u(70);
                infoPanel.w6(quantity, new i(detail.quantity.get().toString()));

                // The invisible button is the panel's lead component, so a tap anywhere on the
                // panel triggers the scan action.
                f scanPartButton = new f();

                scanPartButton.e7(new b_2() {
                    @Override
                    public void F(b.a.q.e1.a_2 ae) {

                        // if there is any value in the Linked Serial then load that in with
                        // the barcode text
                        // otherwise get a code and link it to this detail
                        if (!DataUtils.isBlank(detail.linkedSerial.get())) {

                            new PartLinkDialog(trip, detail.linkedSerial.get());

                        } else {

                            String partScan = null;
                            
                            // A physical scanner takes the code from a text prompt, so linking can be
                            // tested without a camera.
                            if (AppSettings.hasPhysicalScanner()) {
                                partScan = Dialogs.promptText("Link Part", "Scan QR Code", 0);
                            } else {
                                Dialogs.showMessage("Link Part", "Scan QR Code");
                                try {
                                    partScan = ScanTask.scanCode();
                                } catch (Exception ex) {

                                }
                            }

                            if (!DataUtils.isBlank(partScan)) {
                                
                                new PartLinkDialog(trip, partScan, detail);
                                
                            }
                        }

                    }
                });
                infoPanel.g8(scanPartButton);

                rowContainer.v6(infoPanel);

            }
            else {

                // check for a short pick up
                boolean notShort = false;

                if (shortMode) {
                    notShort = b.a.e.a.a.a_2.b(
                            (detail.requiredQuantity.get() == null ? 0 : detail.requiredQuantity.get()),
                            (detail.scannedOutQuantity.get() == null ? 0 : detail.scannedOutQuantity.get()));
                }

                if (!notShort) {
                    
                    g content = new g();

                    content.x8(detail.serialNumber.get());

                    content.y8(detail.lidSerialNumber.get());
                    
                    if (!DataUtils.isBlank(detail.palletId.get())) {
                        content.z8(detail.palletId.get());
                    }

                    if (detail.scannedOut.get()) {
                        content.U5("MultiButtonGreen");
                    } else {
                        content.U5("MultiButtonRed");
                    }

                    if (shortMode) {
                        // add an action listener here to allow the assigning of the reason codes

                        content.r8(new b_2() {
                            @Override
                            public void F(b.a.q.e1.a_2 ae) {
                               
                                // A reason can be set only once; details that already have one do
                                // nothing when tapped.
                                if (DataUtils.isBlank(detail.shortageReason.get())) {

                                    String reason = ReasonDialog.promptReason();

                                    if (!DataUtils.isBlank(reason)) {

                                        // One tap records one unit short and marks the detail
                                        // scanned out, so it counts as handled in the completion
                                        // check.
                                        detail.scannedShortQuantity.set(1.0);
                                        detail.shortageReason.set(reason);
                                        detail.scannedOut.set(true);

                                        try {

                                            AppBootstrap.getDatabase().save(detail);

                                        } catch (QueryException qe) {

                                        }

                                        // The completion check covers every detail on the trip
                                        // line, across all detail types, not only the ones listed
                                        // here.
                                        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                                        qb.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
                                        qb.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());

                                        List<TripDetails> lineDetails = null;

                                        try {
                                            lineDetails = AppBootstrap.getDatabase().selectList(qb, TripDetails.class);
                                        } catch (WrappedException we) {
                                            Dialogs.showMessage("Deliveries", "Failed to load the trip details: " + we.getMessage());
                                            new ItemListView(trip, type, itemId, shortMode);
                                            return;
                                        }

                                        boolean delCompleted = true;

                                        for (TripDetails td : lineDetails) {
                                            if (td.scannedOut.<Boolean>get() == null || !td.scannedOut.<Boolean>get()) {
                                                delCompleted = false;
                                            }
                                        }

                                        // Only marks completion; the flag is never cleared here.
                                        if (delCompleted) {

                                            trip.deliveryCompleted.set(true);

                                            try {
                                                AppBootstrap.getDatabase().save(trip);
                                            } catch (QueryException qe) {

                                            }
                                        }

                                        // Rebuilds the screen so the handled detail drops out of
                                        // the short list.
                                        new ItemListView(trip, type, itemId, shortMode);
                                    }
                                }
                            }
                        });

                    }
                    
                    rowContainer.v6(content);
                }
            }
        }

        f back = new f("Back");
        back.e7(new b_2() {

            @Override
            public void F(b.a.q.e1.a_2 ae) {
                goHome();
            }
        });

        f8(new b.a.q.h1.a_2());
        w6("Center", rowContainer);
        w6("South", back);

    }
}
