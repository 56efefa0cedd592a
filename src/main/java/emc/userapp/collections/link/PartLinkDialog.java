/*
 * Builds a screen that links a scanned serial number to a collection row of one trip line (a
 * TripDetails whose detailType is "Collections") and attaches three kinds of photos to that row.
 * The constructor settles which row applies, either one already linked to the serial or one passed
 * in once the serial passes isValidSerialNumber, and loads that row's attachments. prepareView
 * then builds the fields, and updateControls sets what is editable from the linked and
 * newCollection flags. Picking a part, VIN, order or line reruns loadCollectionDetails, which
 * narrows the unlinked rows, adopts a single match, or hands an empty result to
 * offerNewCollection. The Link Part button writes the serial into the row, addPhoto keeps one
 * attachment per type, and goHome saves the notes before leaving.
 */
package emc.userapp.collections.link;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Display;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.table.TableLayout;

import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.SanitizedTextArea;
import app.dialogs.SanitizedTextField;
import app.dialogs.SelectionField;
import app.session.AppBootstrap;
import app.soap.SoapRequest;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.store.ScanTask;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.delivery.CollectionsForm;
import emc.userapp.photo.action.AddPhotoListener;
import emc.userapp.photo.action.PhotoActionButton;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.AvailableSerialNumbers;
import emc.userapp.tables.Customers;
import emc.userapp.tables.Items;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Link a Serial Number, a part, and other collection details.
 *
 * <p>Users can search by VIN, Order Number, or Line Number if those details are available.
 */
public class PartLinkDialog extends BaseScreen {

    private SanitizedTextField qrCodeField;
	private SelectionField dealerField;
	SelectionField partNumberField;
	private SelectionField vinField;
	private SelectionField orderField;
	private SelectionField lineField;
	private SanitizedTextField quantityField;
	private SanitizedTextArea notesField;

    private Button linkButton;

	private PhotoActionButton partNumberImage;
    private PhotoActionButton overviewImage;
    private PhotoActionButton warrantyTagImage;

    /**
     * True when collectionDetail carries a non-blank linkedSerial. It locks the four selection
     * fields and the link button and enables the photo buttons. It is set in the constructor,
     * recomputed by loadCollectionDetails and cleared by offerNewCollection.
     */
    private boolean linked = false;
    /**
     * Set only when the user accepts offerNewCollection. The link button then creates a fresh row
     * from the typed values. Any lookup that returns one or more rows clears it.
     */
    private boolean newCollection = false;
    TripLines trip;
    private String serialNumber;
    /**
     * Attachments of the current row keyed by their type ("PN", "OV" or "WT"). A HashMap holds one
     * entry per type, so a later row of the same type replaces an earlier one.
     */
    private Map<String, Attachments> images;
    /**
     * The row being edited. It stays null until a linked row is found, a row is passed in, a
     * lookup returns exactly one row, or the link button saves a new one.
     */
    private TripDetails collectionDetail;
    /**
     * The unlinked collection rows matching the current filters, or only the linked row once
     * linked. It supplies the VIN, order and line choices and stays null if its query fails.
     */
    private List<TripDetails> collectionDetails;

    /**
     * Passing no detail makes the constructor look for a row already linked to this serial before
     * validating it.
     */
    public PartLinkDialog(TripLines trip, String serialNumber) {
        this(trip, serialNumber, null);
    }

    public PartLinkDialog(TripLines trip, String serialNumber, TripDetails collectionDetail) {
        super("Link Part", true, false);
        this.trip = trip;
        this.serialNumber = serialNumber;
        images = new HashMap<>();

        // With no row given, a row already carrying this serial wins, and such a serial skips the
        // validity check entirely.
        if (collectionDetail == null) {
            //Look for a collection already linked to this serial number
            QueryBuilder linkedQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            linkedQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
            linkedQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
            linkedQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
            linkedQuery.addCondition(TripDetails.class, "linkedSerial", ComparisonOperator.EQUALS, serialNumber);
            try {
                // A failed query leaves collectionDetail null, so the serial is then handled as
                // not yet linked.
                this.collectionDetail = AppBootstrap.getDatabase().querySingle(linkedQuery, TripDetails.class);
            } catch (WrappedException e) { }

            if (this.collectionDetail != null) {
                linked = true;
                ((Boolean) this.collectionDetail.scannedOut.get()).booleanValue();
                Dialogs.showMessage("Part Linked", "Serial Number already linked to part.");

                // Photos belong to the row through jobRecordId, which holds the row's recordId.
                QueryBuilder imageQuery = new QueryBuilder(StatementType.SELECT, Attachments.class);
                imageQuery.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, this.collectionDetail.recordId.get());
                List<Attachments> attachments = null;
                try {
                    attachments = AppBootstrap.getDatabase().queryList(imageQuery, Attachments.class);
                } catch (WrappedException e) { }
                if (attachments != null && !attachments.isEmpty()) {
                    for (Attachments attachment : attachments) {
                        images.put(attachment.type.get(), attachment);
                    }
                }
            } else if (!isValidSerialNumber(serialNumber)) {
                Dialogs.showMessage("Invalid", "Invalid Serial Number. Please try a different Number");
                goHome();
                return;
            }
        } else {
            // A serial that fails the check is refused even when a row was supplied.
            if (!isValidSerialNumber(serialNumber)) {
                Dialogs.showMessage("Invalid", "Invalid Serial Number. Please try a different Number");
                goHome();
                return;
            }
            // The field is assigned only after the check. On an invalid serial, goHome therefore
            // still finds collectionDetail null and never reads notesField, which prepareView has
            // not built.
            this.collectionDetail = collectionDetail;
            linked = false;
            ((Boolean) collectionDetail.scannedOut.get()).booleanValue();

            QueryBuilder imageQuery = new QueryBuilder(StatementType.SELECT, Attachments.class);
            imageQuery.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, this.collectionDetail.recordId.get());
            List<Attachments> attachments = null;
            try {
                attachments = AppBootstrap.getDatabase().queryList(imageQuery, Attachments.class);
            } catch (WrappedException e) { }
            if (attachments != null && !attachments.isEmpty()) {
                for (Attachments attachment : attachments) {
                    images.put(attachment.type.get(), attachment);
                }
            }
        }

        //Collections of this trip line that are not linked to a serial yet
        QueryBuilder unlinkedQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
        unlinkedQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        unlinkedQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        unlinkedQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
        unlinkedQuery.addCondition(TripDetails.class, "linkedSerial", ComparisonOperator.EQUALS, null);
        try {
            collectionDetails = AppBootstrap.getDatabase().queryList(unlinkedQuery, TripDetails.class);
        } catch (WrappedException e) { }

        // The query above has to run first, because prepareView builds the VIN, order and line
        // choices from collectionDetails.
        prepareView();
        revalidate();
        ScanTask.start();
    }

	/** @inheritDoc */
	@Override
	protected void prepareView() {
        // Picking a value in the part, VIN, order or line field reloads the details; the reload is
        // posted through Display.callSerially rather than run inside the event handler.
        ActionListener lookup = new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Display.getInstance().callSerially(new Runnable() {
                    @Override
                    public void run() {
                        loadCollectionDetails();
                    }
                });
            }
        };

        qrCodeField = new SanitizedTextField(serialNumber);
        qrCodeField.setEditable(false);

        dealerField = new SelectionField(Customers.class, "customerId", "name");
        // The dealer is fixed to the trip's customer and is shown read-only.
        dealerField.selectByLabel(trip.customerId.get());
        dealerField.setEditable(false);

        partNumberField = new SelectionField(Items.class, "itemId", "description");
        // Starts-with matching and uppercase input apply to the part number and, below, to the
        // VIN, order and line fields too.
        partNumberField.setStartsWithMode(true);
        partNumberField.addListListener(lookup);
        partNumberField.setConstraint(TextArea.UPPERCASE);
        // Only non-blank text leads to the add-part prompts. A cancelled prompt, a blank part
        // number or a blank description falls through to clearing the field's selection.
        partNumberField.setUnmatchedListener(field -> {
            //Offer to add an unknown part number as a new part
            if (!DataUtils.isBlank(field.getText())) {
                String enteredPart = field.getText().trim().toUpperCase();
                if (Dialogs.askYesNo("Part", "Part Number " + enteredPart + " does not exist. Do you want to add it as a new Part?")) {
                    String partNumber = Dialogs.askInputWithDefault("Part", "Part Number", enteredPart, 8388608);
                    if (!DataUtils.isBlank(partNumber)) {
                        // The prompted number must exceed three characters: "AB1" is refused and
                        // clears the part selection, while "AB12" moves on to the description
                        // prompt.
                        if (partNumber.length() <= 3) {
                            Dialogs.showMessage("Invalid Part", "Part Number must be longer than 3 characters.");
                            partNumberField.selectValue(null);
                            return;
                        }
                        String description = Dialogs.askInput("Part", "Part Description", 0);
                        if (!DataUtils.isBlank(description)) {
                            Items item = new Items();
                            item.itemId.set(partNumber);
                            item.description.set(description);
                            item.tripId.set(trip.tripId.get());
                            // New parts saved from this screen carry type "APP" and the trip's id.
                            item.type.set("APP");
                            try {
                                AppBootstrap.getDatabase().saveEntity(item);
                            } catch (QueryException e) { return; }
                            // The choices are reloaded so that the new part can be selected by its
                            // label. The lookup then runs immediately rather than through the
                            // posted listener.
                            partNumberField.reloadFromTable(Items.class);
                            partNumberField.selectByLabel(partNumber);
                            loadCollectionDetails();
                            return;
                        }
                    }
                }
            }
            field.selectValue(null);
        });

        // VIN, order and line offer only values found in the trip line's unlinked collection rows.
        vinField = new SelectionField(collectionDetails, "vinNumber");
        vinField.setStartsWithMode(true);
        vinField.addListListener(lookup);
        vinField.setConstraint(TextArea.UPPERCASE);
        vinField.setUnmatchedListener(new AddPhotoListener(this));

        orderField = new SelectionField(collectionDetails, "repairOrder");
        orderField.setStartsWithMode(true);
        orderField.addListListener(lookup);
        orderField.setConstraint(TextArea.UPPERCASE);
        orderField.setUnmatchedListener(new AddPhotoListener(this));

        lineField = new SelectionField(collectionDetails, "repairLine");
        lineField.setStartsWithMode(true);
        lineField.addListListener(lookup);
        lineField.setConstraint(TextArea.UPPERCASE);
        lineField.setUnmatchedListener(new AddPhotoListener(this));

        // Quantity is numeric and editable only while a new collection is being entered. Otherwise
        // it shows the adopted row's value.
        quantityField = new SanitizedTextField();
        quantityField.setConstraint(TextArea.NUMERIC);
        notesField = new SanitizedTextArea(3, 10);

        linkButton = new Button("Link Part");
        linkButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Three paths lead to the link. If a row is already known, it is linked directly.
                // In new-collection mode, every field is checked and a row is created first.
                // Otherwise the user is told to fill the fields.
                if (collectionDetail == null) {
                    if (newCollection) {
                        if (DataUtils.isBlank(partNumberField.getText())) {
                            Dialogs.showMessage("Link Part", "Please enter the Part Number.");
                            return;
                        }
                        if (DataUtils.isBlank(vinField.getText())) {
                            Dialogs.showMessage("Link Part", "Please enter the VIN Number.");
                            return;
                        }
                        if (DataUtils.isBlank(orderField.getText())) {
                            Dialogs.showMessage("Link Part", "Please enter the Order Number.");
                            return;
                        }
                        if (DataUtils.isBlank(lineField.getText())) {
                            Dialogs.showMessage("Link Part", "Please enter the Line Number.");
                            return;
                        }
                        if (DataUtils.isBlank(quantityField.getText())) {
                            Dialogs.showMessage("Link Part", "Please enter the Quantity.");
                            return;
                        }
                        // A typed "0" is refused here, while "2" passes and becomes the row's
                        // quantity.
                        if (Integer.parseInt(quantityField.getText()) <= 0) {
                            Dialogs.showMessage("Link Part", "Please enter the Quantity greater than 0.");
                            return;
                        }
                        //Create new TripDetails record
                        TripDetails td = new TripDetails();
                        td.tripId.set(trip.tripId.get());
                        td.lineNumber.set(trip.lineNumber.get());
                        td.detailType.set("Collections");
                        // Only the part comes from a selected key. VIN, order and line are taken
                        // as typed, because suggestions are suspended in new-collection mode.
                        td.itemId.set(partNumberField.getSelectedKey());
                        td.vinNumber.set(vinField.getText());
                        td.repairOrder.set(orderField.getText());
                        td.repairLine.set(lineField.getText());
                        td.quantity.set(Integer.valueOf(quantityField.getText()));

                        try {
                            AppBootstrap.getDatabase().saveEntity(td);
                            // The new row is adopted only after its save succeeds. On failure the
                            // listener returns with collectionDetail still null.
                            collectionDetail = td;
                        } catch (QueryException e) { return; }
                    }
                    else {
                        Dialogs.showMessage("Link Part", "Please fill in all the values above before linking the part.");
                        return;
                    }
                }

                // Writing the serial into the row is what links it. A failed save returns before
                // the reload, so the controls stay unchanged.
                collectionDetail.linkedSerial.set(serialNumber);
                try { AppBootstrap.getDatabase().saveEntity(collectionDetail); } catch (QueryException e) { return; }

                // The reload re-derives linked from the non-blank linkedSerial. That locks the
                // fields, disables the button and enables the photo buttons.
                loadCollectionDetails();
            }
        });

	    // "PN", "OV" and "WT" are the attachment type keys that updateControls, addPhoto and
	    // goHome rely on.
	    partNumberImage = new PhotoActionButton("Part Number Image", "PN", this);
		overviewImage = new PhotoActionButton("Overview Image", "OV", this);
		warrantyTagImage = new PhotoActionButton("Warranty Tag Image", "WT", this);

        // A row chosen or found in the constructor pre-fills every field, including its quantity
        // and notes.
        if (collectionDetail != null) {
            partNumberField.selectByLabel(collectionDetail.itemId.get());
            vinField.selectByLabel(collectionDetail.vinNumber.get());
            orderField.selectByLabel(collectionDetail.repairOrder.get());
            lineField.selectByLabel(collectionDetail.repairLine.get());
            quantityField.setText(((Integer)collectionDetail.quantity.get()).toString());
            notesField.setText(collectionDetail.notes.get());
        }

        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                goHome();
            }
        });


        // Two columns: each label takes 30 percent beside its field at 70 percent, and the notes
        // and buttons span both columns. Rows follow the order of the add calls.
        TableLayout layout = new TableLayout(1, 2);
        setLayout(layout);

        TableLayout.Constraint qrLabel = layout.createConstraint();
		qrLabel.widthPercentage(30);
        add(qrLabel, new SpanLabel("QR Code"));
        TableLayout.Constraint qrCode = layout.createConstraint();
        qrCode.widthPercentage(70);
        add(qrCode, qrCodeField);

        TableLayout.Constraint dealerLabel = layout.createConstraint();
        dealerLabel.widthPercentage(30);
        add(dealerLabel, new SpanLabel("Dealer"));
        TableLayout.Constraint dealer = layout.createConstraint();
        dealer.widthPercentage(70);
        add(dealer, this.dealerField);

        TableLayout.Constraint partNumberLabel = layout.createConstraint();
        partNumberLabel.widthPercentage(30);
        add(partNumberLabel, new SpanLabel("Part #"));
        TableLayout.Constraint part = layout.createConstraint();
        part.widthPercentage(70);
        add(part, partNumberField);

        TableLayout.Constraint vinLabel = layout.createConstraint();
        vinLabel.widthPercentage(30);
        add(vinLabel, new SpanLabel("VIN #"));
        TableLayout.Constraint vin = layout.createConstraint();
        vin.widthPercentage(70);
        add(vin,vinField);

        TableLayout.Constraint orderLabel = layout.createConstraint();
		orderLabel.widthPercentage(30);
        add(orderLabel, new SpanLabel("Order #"));
        TableLayout.Constraint order = layout.createConstraint();
		order.widthPercentage(70);
        add(order, orderField);

        TableLayout.Constraint lineLabel = layout.createConstraint();
        lineLabel.widthPercentage(30);
        add(lineLabel, new SpanLabel("Line #"));
        TableLayout.Constraint line = layout.createConstraint();
        line.widthPercentage(70);
        add(line, lineField);

        TableLayout.Constraint quantityLabel = layout.createConstraint();
        quantityLabel.widthPercentage(30);
        add(quantityLabel, new SpanLabel("Qty"));
        TableLayout.Constraint quantity = layout.createConstraint();
        quantity.widthPercentage(70);
        add(quantity, quantityField);

        TableLayout.Constraint notesLabel = layout.createConstraint();
		notesLabel.horizontalSpan(2);
        add(notesLabel, new SpanLabel("Notes"));
        TableLayout.Constraint notes = layout.createConstraint();
		notes.horizontalSpan(2);
        add(notes, this.notesField);

		TableLayout.Constraint linkPartItem = layout.createConstraint();
		linkPartItem.horizontalSpan(2);
        add(linkPartItem, linkButton);

        TableLayout.Constraint partNumberImages = layout.createConstraint();
		partNumberImages.horizontalSpan(2);
        add(partNumberImages, partNumberImage);

        TableLayout.Constraint overviewImages = layout.createConstraint();
		overviewImages.horizontalSpan(2);
        add(overviewImages, overviewImage);

        TableLayout.Constraint warrantyImages = layout.createConstraint();
		warrantyImages.horizontalSpan(2);
        add(warrantyImages, warrantyTagImage);

        TableLayout.Constraint backItem = layout.createConstraint();
		backItem.horizontalSpan(2);
        add(backItem, backButton);

        // Runs last because it touches every control created above.
        updateControls();
    }

    /**
	 * Enable or disable controls based on the current state.
	 */
	private void updateControls() {
        // Once a row is linked, its part, VIN, order and line are locked.
        partNumberField.setEditable(!linked);
        vinField.setEditable(!linked);
        orderField.setEditable(!linked);
        lineField.setEditable(!linked);

        // While entering a new collection, suggestions are suspended so that free text can be
        // typed, and quantity becomes editable. Otherwise the choices come from existing rows and
        // quantity is read-only.
        if (newCollection) {
            vinField.suspendSuggestions();
            orderField.suspendSuggestions();
            lineField.suspendSuggestions();
            quantityField.setEditable(true);
        } else {
            vinField.resumeSuggestions();
            orderField.resumeSuggestions();
            lineField.resumeSuggestions();
            quantityField.setEditable(false);
        }

		linkButton.setEnabled(!linked);

		// The green style is applied only when linked, and nothing here resets it.
		if (linked)
			linkButton.setUIID("ButtonGreen");

		// Photos can be added only after linking, because each attachment needs the row's
		// recordId.
		partNumberImage.setEnabled(linked);
        overviewImage.setEnabled(linked);
        warrantyTagImage.setEnabled(linked);

        // Each saved type marks its button, and types other than the three known keys are ignored.
        if (images != null) {
            for (String key : images.keySet()) {
                switch (key) {
                    case "PN":
                        partNumberImage.markPhotoAdded();
                        break;
                    case "OV":
                        overviewImage.markPhotoAdded();
                        break;
                    case "WT":
                        warrantyTagImage.markPhotoAdded();
                        break;
                }
            }
        }
    }

    /**
     * Checks that the serial number lies within the available serial number range
     * and, when online, lets the web service confirm it.
     */
    private boolean isValidSerialNumber(String serialNumber) {
        // Reads the serialNumber column of AvailableSerialNumbers in the order the rows are
        // returned. The check below relies on that order.
        QueryBuilder rangeQuery = new QueryBuilder(StatementType.SELECT, AvailableSerialNumbers.class);
        rangeQuery.addSelection(AvailableSerialNumbers.class, "serialNumber");
        List rangeResult = null;
        try {
            rangeResult = AppBootstrap.getDatabase().queryRows(rangeQuery);
        } catch (WrappedException e) {}

        // The serial is accepted only when the range query returns exactly two rows, read as lower
        // bound then upper bound, both inclusive; any other row count, a failed query, or a
        // non-numeric serial or bound rejects it. Example: rows "1000" and "1999" accept "1500"
        // and reject "2000" and "15A0".
        boolean inRange = false;
        try {
            inRange = rangeResult != null && rangeResult.size() == 2 && Long.parseLong(serialNumber) >= Long.parseLong((String)((Object[])rangeResult.get(0))[0]) && Long.parseLong(serialNumber) <= Long.parseLong((String)((Object[])rangeResult.get(1))[0]);
        } catch (NumberFormatException e) {}
        if (inRange) {
            // The web service is consulted only when getNetworkState returns 0. In any other
            // state, a serial in range is accepted as it is.
            if (AppBootstrap.getNetworkState() == 0) {
                SoapRequest req          = SoapRequest.create(false);
                Map<String, Object> args = new HashMap<>();
                args.put("serial", serialNumber);

                List<Map<String, Object>> result = req.requestWithTimeout("validatePartSerial", args, AppSettings.getTimeoutMillis());
                // A result code other than 1, or a missing or empty reply, accepts the serial.
                if (req.getResultCode() != 1 || result == null || result.isEmpty()) {
                    //Consider valid if fetching from web service fails
                    return true;
                }
                // Boolean.parseBoolean is true only for "true" in any letter case, so a missing or
                // other "valid" value rejects the serial.
                return Boolean.parseBoolean((String)result.get(0).get("valid"));
            }
            return true;
        }
        return false;
    }

    /**
     * Load the matching collection details and apply them to the UI.
     */
    final void loadCollectionDetails() {
        // linked is recomputed from the row, so a successful link flips it to true on the next
        // reload.
        if (collectionDetail != null) {
            linked = !DataUtils.isBlank(collectionDetail.linkedSerial.get());
            boolean outputted = (Boolean)collectionDetail.scannedOut.get();
        } else {
            linked = false;
        }

        // A linked row is the only choice offered, so the selection fields show nothing else.
        if (linked) {
            collectionDetails = new ArrayList<>();
            collectionDetails.add(collectionDetail);
        } else {
            QueryBuilder collectionQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            collectionQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
            collectionQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
            collectionQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
            collectionQuery.addCondition(TripDetails.class, "linkedSerial", ComparisonOperator.EQUALS, null);
            // Each non-blank selection narrows the query. For example, with part "AB12" chosen and
            // the other fields blank, the query returns every unlinked row of that part on this
            // trip line.
            if (!DataUtils.isBlank(partNumberField.getSelectedKey())) {
                collectionQuery.addCondition(TripDetails.class, "itemId", ComparisonOperator.EQUALS, partNumberField.getSelectedKey());
            }
            if (!DataUtils.isBlank(vinField.getSelectedKey())) {
                collectionQuery.addCondition(TripDetails.class, "vinNumber", ComparisonOperator.EQUALS, vinField.getSelectedKey());
            }
            if (!DataUtils.isBlank(orderField.getSelectedKey())) {
                collectionQuery.addCondition(TripDetails.class, "repairOrder", ComparisonOperator.EQUALS, orderField.getSelectedKey());
            }
            if (!DataUtils.isBlank(lineField.getSelectedKey())) {
                collectionQuery.addCondition(TripDetails.class, "repairLine", ComparisonOperator.EQUALS, lineField.getSelectedKey());
            }

            try {
                collectionDetails = AppBootstrap.getDatabase().queryList(collectionQuery, TripDetails.class);
            } catch (WrappedException e) { }
        }

        // The three choice lists always follow the latest result, even when the query failed.
        vinField.reloadFromList(collectionDetails);
        orderField.reloadFromList(collectionDetails);
        lineField.reloadFromList(collectionDetails);

        // With exactly one match, that row is adopted. Only blank fields take its values, so
        // choices the user already made are kept.
        if (collectionDetails != null && collectionDetails.size() == 1) {
            newCollection = false;
            collectionDetail = collectionDetails.get(0);
            if (DataUtils.isBlank(partNumberField.getSelectedKey()))
                partNumberField.selectByLabel(collectionDetail.itemId.get());
            if (DataUtils.isBlank(vinField.getSelectedKey()))
                vinField.selectByLabel(collectionDetail.vinNumber.get());
            if (DataUtils.isBlank(orderField.getSelectedKey()))
                orderField.selectByLabel(collectionDetail.repairOrder.get());
            if (DataUtils.isBlank(lineField.getSelectedKey()))
                lineField.selectByLabel(collectionDetail.repairLine.get());
            if (DataUtils.isBlank(quantityField.getText()))
                quantityField.setText(((Integer)collectionDetail.quantity.get()).toString());
        } else if (collectionDetails == null || collectionDetails.isEmpty()) {
            offerNewCollection();
        } else {
            // With several matches, no row is adopted here, and collectionDetail keeps whatever
            // value it already held.
            newCollection = false;
        }

        updateControls();
        revalidate();
    }

    public void offerNewCollection() {
        // Does nothing unless the part field has a selected key. The caller still refreshes the
        // controls afterwards.
        if (partNumberField.getSelectedKey() != null) {
            // Each non-blank key is followed by ", ". Part "AB12" with VIN "V9" thus gives "No
            // Collection Info found for Part AB12, V9, Do you want…".
            StringBuilder details = new StringBuilder("Part ");
            if (!DataUtils.isBlank(partNumberField.getSelectedKey())) {
                details.append(partNumberField.getSelectedKey());
                details.append(", ");
            }
            if (!DataUtils.isBlank(vinField.getSelectedKey())) {
                details.append(vinField.getSelectedKey());
                details.append(", ");
            }
            if (!DataUtils.isBlank(orderField.getSelectedKey())) {
                details.append(orderField.getSelectedKey());
                details.append(", ");
            }
            if (!DataUtils.isBlank(lineField.getSelectedKey())) {
                details.append(lineField.getSelectedKey());
                details.append(", ");
            }

            if (Dialogs.askYesNo("Add Collection", "No Collection Info found for " + details.toString() + "Do you want to add a new collection?")) {
                // Accepting drops any adopted row and enters new-collection mode. The link button
                // will then create the row.
                newCollection = true;
                collectionDetail = null;
                linked = false;
            } else {
                // Declining drops the row and clears all four selections, so the search starts
                // over.
                newCollection = false;
                collectionDetail = null;
                linked = false;

                partNumberField.selectValue(null);
                vinField.selectValue(null);
                orderField.selectValue(null);
                lineField.selectValue(null);
            }

            updateControls();
        }
    }

    public void addPhoto(String type, String file) {
        // Photos attach to a row through its recordId, so some row must exist first.
        if (collectionDetail == null) {
            Dialogs.showMessage("Link Part", "Please link the part to a serial number before adding photos.");
            return;
        }

        // Only one attachment per type is kept. If deleting the old one fails, the method returns
        // without saving the new one.
        Attachments previousAttachment = images.get(type);
        if (previousAttachment != null) {
            try {
                AppBootstrap.getDatabase().deleteEntity(previousAttachment);
                images.remove(type);
            } catch (QueryException e) { return; }
        }

        // The attachment records the row's recordId and tripId along with the file path.
        Attachments img = new Attachments();
        img.jobRecordId.set(collectionDetail.recordId.get());
        img.type.set(type);
        img.attachmentFilePath.set(file);
        img.tripId.set(collectionDetail.tripId.get());

        try {
            AppBootstrap.getDatabase().saveEntity(img);
            // The map is updated only after a successful save. A failed save after a successful
            // delete leaves no entry for that type.
            images.put(type, img);
        } catch (QueryException e) { return; }

        // Unknown types are saved but mark no button.
        switch (type) {
            case "PN":
                partNumberImage.markPhotoAdded();
                break;
            case "OV":
                overviewImage.markPhotoAdded();
                break;
            case "WT":
                warrantyTagImage.markPhotoAdded();
                break;
        }
    }

    public void openPhoto(String imageType) {
        // This throws NullPointerException when no photo of the given type exists. The notes go to
        // the row first, since coming back from the photo rebuilds the form from the row.
        collectionDetail.notes.set(notesField.getText());
        new MapPhotoPanel(images.get(imageType).attachmentFilePath.get());
    }

    @Override
    public void goHome() {
        // Notes are saved on every exit with a row, before any of the checks below.
        if (collectionDetail != null) {
            collectionDetail.notes.set(notesField.getText());
            try { AppBootstrap.getDatabase().saveEntity(collectionDetail); } catch (QueryException e) { return; }

            // An unlinked row makes the user choose; answering yes keeps them on this screen.
            if (DataUtils.isBlank(collectionDetail.linkedSerial.get())) {
                if (Dialogs.askYesNo("Link Part", "The Part and Serial Number has not been linked. Do you want to link them now?"))
                    return;
            } else if (images.size() != 3) {
                if (Dialogs.askYesNo("Part Images", "No all of the Part Images have been added. Do you want to add them now?"))
                    return;
            } else if (!(Boolean)collectionDetail.scannedOut.get()) {
                collectionDetail.scannedOut.set(Boolean.TRUE);
                collectionDetail.notes.set(notesField.getText());
                try { AppBootstrap.getDatabase().saveEntity(collectionDetail); } catch (QueryException e) { return; }
            }
        }

        // Reached after every check unless a yes answer or a failed save returned earlier.
        new CollectionsForm(trip);
    }

    /**
     * Reports whether the screen is in new-collection mode, which offerNewCollection sets and
     * lookups with results clear.
     */
    public boolean isNewCollection() {
        return newCollection;
    }


}
