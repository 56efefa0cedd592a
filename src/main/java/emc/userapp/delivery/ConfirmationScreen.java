/*
 * Builds the confirmation screen for one trip visit. It looks up the customer, then tallies the
 * visit's delivery and transfer, collection, return, replacement, scrap and survey records into
 * one panel per section, and adds the visit times and a signature area. Each loader sets its own
 * completeness flag and ANDs it into visitComplete. The Complete Visit button reads those flags to
 * block or ask for confirmation. It then requires a signature and a signer name, moves the
 * temporary signature image to a file for this record, marks the visit completed, saves it and
 * opens the route screen.
 */
package emc.userapp.delivery;

import com.codename1.components.SpanLabel;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

import emc.userapp.tables.Customers;
import emc.userapp.data.tables.survey.SurveyQuestions;
import emc.userapp.data.tables.survey.SurveyResponse;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripScrap;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.base.core.dialogs.widgets.SignaturePad;

import java.util.Map;

/**
 * The screen is tied to a single TripLines row. The tripId and lineNumber of that row select the
 * detail and scrap records, and the tripId and customerId select the survey responses.
 */
public class ConfirmationScreen extends app.dialogs.BaseScreen {
    private emc.userapp.data.model.TripLines visit;
    private emc.userapp.tables.Customers customer;
    /**
     * Every flag starts true. The detail and scrap loaders only assign their flag when they find
     * rows, so a section with no records counts as complete. collectionOnly is read once in the
     * constructor and decides which sections prepareView lays out.
     */
    private boolean deliveriesComplete = true, collectionsComplete = true, scrapComplete = true, surveyComplete = true, visitComplete = true,
            returnsComplete = true, replacementsComplete = true, collectionOnly;
    /**
     * This stays null until the Signature button has opened a SignatureScreen. refresh and the
     * Complete handler both need it to be non-null and non-empty.
     */
    private SignaturePad signature;
    /**
     * The panels are created in prepareView, each one just before the loader that fills it.
     */
    private Container replacementsPanel, deliveriesPanel, collectionsPanel, scrapPanel, surveyPanel, visitTimesPanel, returnsPanel, signaturePanel;
    private Label signatureImage;
    private TextField signatureNameField;

    /**
     * The customer lookup runs before prepareView, because loadSurvey reads customer.location. Any
     * WrappedException is swallowed, so customer can remain null.
     */
    public ConfirmationScreen(emc.userapp.data.model.TripLines visit) {
        super("Confirmation", true, false);
        this.visit = visit;
        // The layout choice is fixed here. The Complete handler calls
        // RouteValidator.isCollectionOnly again when it decides how to word the collections
        // prompt.
        this.collectionOnly = emc.userapp.checklist2.RouteValidator.isCollectionOnly();
        app.store.QueryBuilder query = new app.store.QueryBuilder(c.a.a.i.e.sql.StatementType.SELECT, emc.userapp.tables.Customers.class);
        query.addCondition(Customers.class, "customerId", c.a.a.i.e.sql.ComparisonOperator.EQUALS, visit.customerId.get());
        try {
            // Whether the lookup throws or finds no row, customer stays null. The title then falls
            // back to the id, and loadSurvey skips its question check.
            customer = app.session.AppBootstrap.getDatabase().selectOne(query, emc.userapp.tables.Customers.class);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        // The title comes from the customer looked up by the visit's customer id, or is that id
        // when the lookup throws or finds no customer.
        setTitle(customer != null ? customer.name.get() : visit.customerId.get());
        // prepareView runs each loader in turn. revalidate then lays out the components it added.
        prepareView();
        revalidate();
    }

    /**
     * Both times are read-only. The end time shown is the clock when the screen was built. The
     * Complete handler stores its own current time when the button is pressed.
     */
    private void addVisitTimes() {
        TextField startTime = new TextField(app.store.DataUtils.formatTime(visit.startTime.get()));
        startTime.setEditable(false);
        TextField endTime = new TextField(app.store.DataUtils.formatTime(new java.util.Date()));
        endTime.setEditable(false);
        // Clearing first means a second call replaces the four components instead of adding them
        // again.
        visitTimesPanel.removeAll();
        visitTimesPanel.add(new Label("Start"));
        visitTimesPanel.add(startTime);
        visitTimesPanel.add(new Label("End"));
        visitTimesPanel.add(endTime);
    }

    /**
     * Collections are tallied by counting rows, not by quantity. Each item id maps to {row count,
     * rows with scannedOut true}. For example, an item with three rows, two of them scanned, shows
     * "2/3" in the RedLabelRight style. When no rows come back, the panel stays empty and both
     * flags keep their current value.
     */
    private void loadCollections() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        java.util.List<Object[]> data = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectRows(query);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        // A failed query leaves data null, and it is then treated like an empty result.
        if (data != null && !data.isEmpty()) {
            // The TreeMap keeps the item ids sorted, which sets the order of the rows shown in the
            // panel.
            java.util.Map<String, Integer[]> details = new java.util.TreeMap<>();
            boolean complete = true;
            for (Object[] row : data) {
                // A row with no item id or no scannedOut value counts toward neither the totals
                // nor the completeness flag.
                if (row[0] == null || row[1] == null) {
                    continue;
                }
                Integer[] totals = details.get(row[0]);
                if (totals == null) {
                    totals = new Integer[]{0, 0};
                    details.put((String) row[0], totals);
                }
                totals[0]++;
                // scannedOut comes back as an Object and is unboxed to boolean here. Any unscanned
                // row makes the whole section incomplete.
                if ((boolean) row[1]) {
                    totals[1]++;
                } else {
                    complete = false;
                }
            }
            collectionsPanel.removeAll();
            for (Map.Entry<String, Integer[]> entry : details.entrySet()) {
                Label itemName = new Label(entry.getKey(), "LabelLeft");
                // The style is red whenever the scanned count differs from the row count. The two
                // Integers are compared with intValue so that values, not references, are
                // compared.
                Label values = new Label(entry.getValue()[1] + "/" + entry.getValue()[0], entry.getValue()[1].intValue() == entry.getValue()[0].intValue() ? "LabelRight" : "RedLabelRight");
                collectionsPanel.add(TableLayout.encloseIn(2, itemName, values));
            }
            // visitComplete is only ever ANDed. One incomplete section keeps it false for the rest
            // of prepareView.
            collectionsComplete = complete;
            visitComplete = visitComplete && complete;
        }
    }

    /**
     * Deliveries and Transfers rows for the visit are merged and tallied together by item id. For
     * each item it sums the scanned-out, short and required quantities. Completeness depends only
     * on each row's scannedOut flag, while the red or normal style depends on the quantities.
     */
    private void loadDeliveries() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Deliveries");
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        query.addSelection(TripDetails.class, "scannedOutQuantity");
        query.addSelection(TripDetails.class, "scannedShortQuantity");
        query.addSelection(TripDetails.class, "requiredQuantity");
        java.util.List<Object[]> data = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectRows(query);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        // The null result is replaced with an empty list so that the transfer rows can be appended
        // below.
        if (data == null) {
            data = new java.util.ArrayList<>();
        }
        // This is a second query with the same trip and line filters and the same five columns, so
        // its rows line up with the delivery rows by index.
        query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        query.addSelection(TripDetails.class, "scannedOutQuantity");
        query.addSelection(TripDetails.class, "scannedShortQuantity");
        query.addSelection(TripDetails.class, "requiredQuantity");
        java.util.List<Object[]> transfers = null;
        try {
            transfers = app.session.AppBootstrap.getDatabase().selectRows(query);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        if (transfers != null && !transfers.isEmpty()) {
            data.addAll(transfers);
        }
        // With neither deliveries nor transfers, the method returns before touching the panel or
        // the flags.
        if (data.isEmpty()) {
            return;
        }
        java.util.Map<String, Integer[]> details = new java.util.TreeMap<>();
        boolean complete = true;
        for (Object[] row : data) {
            Integer[] totals = details.get(row[0]);
            if (totals == null) {
                // Index 0 holds the scanned-out total, index 1 the short total and index 2 the
                // required total.
                totals = new Integer[]{0, 0, 0};
                details.put((String) row[0], totals);
            }
            // Quantities come back as Double and each row is truncated with intValue before it is
            // added. For example, 2.5 and 2.5 sum to 4, not 5. A null quantity adds nothing.
            totals[0] += row[2] == null ? 0 : ((Double) row[2]).intValue();
            totals[1] += row[3] == null ? 0 : ((Double) row[3]).intValue();
            totals[2] += row[4] == null ? 0 : ((Double) row[4]).intValue();
            if (!(boolean) row[1]) {
                complete = false;
            }
        }
        deliveriesPanel.removeAll();
        for (Map.Entry<String, Integer[]> entry : details.entrySet()) {
            Label itemName = new Label(entry.getKey(), "LabelLeft");
            // The label reads "out (short) /required", and the short part is left out when it is
            // zero. The style is normal only when out plus short equals required. For example, out
            // 8, short 2, required 10 gives "8 (2) /10" in LabelRight.
            Label values = new Label(entry.getValue()[0] + (entry.getValue()[1] == 0 ? "" : (" (" + entry.getValue()[1] + ") ")) + "/" + entry.getValue()[2], entry.getValue()[0] + entry.getValue()[1] == entry.getValue()[2] ? "LabelRight" : "RedLabelRight");
            deliveriesPanel.add(TableLayout.encloseIn(2, itemName, values));
        }
        // A section can show every quantity matched and still be incomplete, if any row's
        // scannedOut is false.
        deliveriesComplete = complete;
        visitComplete = visitComplete && complete;
    }

    /**
     * Replacements are tallied the same way as deliveries, using only the Replacements detail
     * type. The result goes into replacementsComplete and visitComplete.
     */
    private void loadReplacements() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Replacements");
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        query.addSelection(TripDetails.class, "scannedOutQuantity");
        query.addSelection(TripDetails.class, "scannedShortQuantity");
        query.addSelection(TripDetails.class, "requiredQuantity");
        java.util.List<Object[]> data = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectRows(query);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        // Here a null result just becomes an empty list, which the next check turns into an early
        // return.
        if (data == null) {
            data = new java.util.ArrayList<>();
        }
        if (data.isEmpty()) {
            return;
        }
        java.util.Map<String, Integer[]> details = new java.util.TreeMap<>();
        boolean complete = true;
        for (Object[] row : data) {
            Integer[] totals = details.get(row[0]);
            if (totals == null) {
                totals = new Integer[]{0, 0, 0};
                details.put((String) row[0], totals);
            }
            totals[0] += row[2] == null ? 0 : ((Double) row[2]).intValue();
            totals[1] += row[3] == null ? 0 : ((Double) row[3]).intValue();
            totals[2] += row[4] == null ? 0 : ((Double) row[4]).intValue();
            if (!(boolean) row[1]) {
                complete = false;
            }
        }
        replacementsPanel.removeAll();
        for (Map.Entry<String, Integer[]> entry : details.entrySet()) {
            Label itemName = new Label(entry.getKey(), "LabelLeft");
            // The display format and colour rule are the same as for deliveries: out, then the
            // short count when it is non-zero, then the required count.
            Label values = new Label(entry.getValue()[0] + (entry.getValue()[1] == 0 ? "" : (" (" + entry.getValue()[1] + ") ")) + "/" + entry.getValue()[2], entry.getValue()[0] + entry.getValue()[1] == entry.getValue()[2] ? "LabelRight" : "RedLabelRight");
            replacementsPanel.add(TableLayout.encloseIn(2, itemName, values));
        }
        // An incomplete replacements section only triggers a yes/no prompt at completion, not a
        // hard stop.
        replacementsComplete = complete;
        visitComplete = visitComplete && complete;
    }

    /**
     * Returns are tallied like deliveries, using the Returns detail type. At completion, an
     * incomplete returns section blocks the visit outright.
     */
    private void loadReturns() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Returns");
        query.addSelection(TripDetails.class, "itemId");
        query.addSelection(TripDetails.class, "scannedOut");
        query.addSelection(TripDetails.class, "scannedOutQuantity");
        query.addSelection(TripDetails.class, "scannedShortQuantity");
        query.addSelection(TripDetails.class, "requiredQuantity");
        java.util.List<Object[]> data = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectRows(query);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        if (data == null) {
            data = new java.util.ArrayList<>();
        }
        if (data.isEmpty()) {
            return;
        }
        // Per item the array is {scanned-out sum, short sum, required sum}, filled from columns 2
        // to 4 of each row.
        java.util.Map<String, Integer[]> details = new java.util.TreeMap<>();
        boolean complete = true;
        for (Object[] row : data) {
            Integer[] totals = details.get(row[0]);
            if (totals == null) {
                totals = new Integer[]{0, 0, 0};
                details.put((String) row[0], totals);
            }
            totals[0] += row[2] == null ? 0 : ((Double) row[2]).intValue();
            totals[1] += row[3] == null ? 0 : ((Double) row[3]).intValue();
            totals[2] += row[4] == null ? 0 : ((Double) row[4]).intValue();
            if (!(boolean) row[1]) {
                complete = false;
            }
        }
        returnsPanel.removeAll();
        for (Map.Entry<String, Integer[]> entry : details.entrySet()) {
            Label itemName = new Label(entry.getKey(), "LabelLeft");
            Label values = new Label(entry.getValue()[0] + (entry.getValue()[1] == 0 ? "" : (" (" + entry.getValue()[1] + ") ")) + "/" + entry.getValue()[2], entry.getValue()[0] + entry.getValue()[1] == entry.getValue()[2] ? "LabelRight" : "RedLabelRight");
            returnsPanel.add(TableLayout.encloseIn(2, itemName, values));
        }
        // The flag comes from the scannedOut values of the returned rows, not from the quantity
        // comparison used for the label colour.
        returnsComplete = complete;
        visitComplete = visitComplete && complete;
    }

    /**
     * Each scrap record for the visit is listed on its own row, with no grouping by item type.
     * Whether the section is complete depends on the visit having a scrap photo path, not on the
     * records themselves.
     */
    private void loadScrap() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripScrap.class);
        query.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
        java.util.List<emc.userapp.data.model.TripScrap> data = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectAll(query, emc.userapp.data.model.TripScrap.class);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        // Without scrap records, the panel stays empty and scrapComplete stays true.
        if (data != null && !data.isEmpty()) {
            scrapPanel.removeAll();
            for (emc.userapp.data.model.TripScrap item : data) {
                Label itemName = new Label(item.itemType.get().toString(), "LabelLeft");
                Label values = new Label(item.quantity.get().toString(), "LabelRight");
                scrapPanel.add(TableLayout.encloseIn(2, itemName, values));
            }
            // scrap recorded on the visit requires a photo of it
            boolean complete = true;
            if (!data.isEmpty()) {
                // Any non-blank scrapFilePath on the visit satisfies the check. The file itself is
                // not looked at.
                complete = !app.store.DataUtils.isBlank(visit.scrapFilePath.get());
            }
            scrapComplete = complete;
            visitComplete = visitComplete && complete;
        }
    }

    /**
     * Survey responses are matched on masterId equal to the trip id and on the customer id. Unlike
     * the other loaders, this one always assigns its flag, so surveyComplete can be reset to true
     * here.
     */
    private void loadSurvey() {
        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.tables.survey.SurveyResponse.class);
        query.addCondition(SurveyResponse.class, "masterId", ComparisonOperator.EQUALS, visit.tripId.get());
        query.addCondition(SurveyResponse.class, "customerId", ComparisonOperator.EQUALS, visit.customerId.get());
        java.util.List<emc.userapp.data.tables.survey.SurveyResponse> data = null;
        java.util.List<Object[]> questions = null;
        try {
            data = app.session.AppBootstrap.getDatabase().selectAll(query, emc.userapp.data.tables.survey.SurveyResponse.class);
        } catch (c.a.a.i.e.error.WrappedException ex) {

        }
        boolean complete = true;
        // A failed query and an empty result are handled the same way.
        if (data == null || data.isEmpty()) {
            // without responses the survey is only outstanding if there are questions to answer
            if (customer != null && !customer.location.<Boolean>get()) {
                query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.tables.survey.SurveyQuestions.class);
                query.addSelection(SurveyQuestions.class, "questionId");
                try {
                    // The query has no conditions, so any question row in the table makes the
                    // survey outstanding.
                    questions = app.session.AppBootstrap.getDatabase().selectRows(query);
                } catch (c.a.a.i.e.error.WrappedException ex) {

                }
                if (questions != null && !questions.isEmpty()) {
                    // An empty label is added without clearing the panel first, and the section is
                    // marked incomplete.
                    Label itemName = new Label("");
                    surveyPanel.add(itemName);
                    complete = false;
                }
            }
        } else {
            surveyPanel.removeAll();
            for (emc.userapp.data.tables.survey.SurveyResponse item : data) {
                // Each stored response appears as Answered or Declined To Answer. Having any
                // response at all leaves the survey complete.
                Label itemName = new Label(item.answered.get() ? "Answered" : "Declined To Answer", "LabelLeft");
                surveyPanel.add(itemName);

            }
        }
        surveyComplete = complete;
        visitComplete = visitComplete && complete;
    }

    /**
     * After the signature screen returns, the captured image is read back from TempSig.png in the
     * base folder and shown in the signature panel. Nothing happens until a non-empty pad exists.
     */
    @Override
    public void refresh() {
        super.refresh();
        if (signatureImage != null && signature != null && !signature.isEmpty()) {
            FileSystemStorage fs = FileSystemStorage.getInstance();
            java.io.InputStream is = null;
            try {
                is = fs.openInputStream(app.store.DataUtils.getBaseFolder() + "TempSig.png");
            } catch (java.io.IOException ex) {

            }
            Image loadedImage;
            // try-with-resources closes the stream whether or not the image decodes.
            try (java.io.InputStream in = is) {
                loadedImage = Image.createImage(in);
            } catch (java.io.IOException io) {
                app.dialogs.Dialogs.showMessage("Signature", "Failed to save the Signature. Please try again.");
                return;
            }
            // scale the signature to the shorter side of the display
            double scale = (double) (Display.getInstance().getDisplayWidth() > Display.getInstance().getDisplayHeight() ? Display.getInstance().getDisplayHeight() : Display.getInstance().getDisplayWidth()) / loadedImage.getWidth();
            loadedImage = loadedImage.scaled((int) (loadedImage.getWidth() * scale), (int) (loadedImage.getHeight() * scale));
            signatureImage.setIcon(loadedImage);
            signatureImage.repaint();
            revalidate();
        }
    }

    /**
     * Returns to the visit actions form for the same visit, just like the Back button.
     */
    @Override
    public void goHome() {
        new emc.userapp.delivery.VisitActionsForm(visit);
    }

    /**
     * Each panel is constructed right before its loader, because the loaders clear and fill these
     * fields. All loaders run whichever layout is chosen, so sections hidden in collection-only
     * mode can still make the visit incomplete.
     */
    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());
        deliveriesPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadDeliveries();
        collectionsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadCollections();
        returnsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadReturns();
        replacementsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadReplacements();
        scrapPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadScrap();
        surveyPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        loadSurvey();
        visitTimesPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        addVisitTimes();
        signatureImage = new Label();
        signaturePanel = new Container(new BoxLayout(BoxLayout.Y_AXIS), "ContainerGrey");
        signaturePanel.add(signatureImage);
        signatureNameField = new TextField();
        Button signatureButton = new Button("Signature");
        // Opening the signature screen hands it this screen. The pad is kept so that refresh and
        // the Complete handler can check whether anything was drawn.
        signatureButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                emc.userapp.delivery.SignatureScreen signatureCapture = new emc.userapp.delivery.SignatureScreen(ConfirmationScreen.this);
                signature = signatureCapture.getSignaturePad();
            }

        });
        Container centerContent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        centerContent.setScrollableY(true);
        // In collection-only mode just the collections, visit times and signature controls are
        // shown. The other panels are still built and their flags still apply.
        if (collectionOnly) {
            centerContent.add(new SpanLabel("Collections"));
            centerContent.add(collectionsPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Visit Times"));
            centerContent.add(visitTimesPanel);
            centerContent.add(new Label(" "));
            centerContent.add(signatureButton);
            centerContent.add(signaturePanel);
            centerContent.add(new Label("Signature Name"));
            centerContent.add(signatureNameField);
        } else {
            centerContent.add(new SpanLabel("Deliveries"));
            centerContent.add(deliveriesPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Collections"));
            centerContent.add(collectionsPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Returns"));
            centerContent.add(returnsPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Replacements"));
            centerContent.add(replacementsPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Scrap"));
            centerContent.add(scrapPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Survey"));
            centerContent.add(surveyPanel);
            centerContent.add(new Label(" "));
            centerContent.add(new SpanLabel("Visit Times"));
            centerContent.add(visitTimesPanel);
            centerContent.add(new Label(" "));
            centerContent.add(signatureButton);
            centerContent.add(signaturePanel);
            centerContent.add(new Label("Signature Name"));
            centerContent.add(signatureNameField);
        }
        add("Center", centerContent);

        // The style is chosen once, after every loader has run. The button shows ButtonRed if any
        // section was found incomplete.
        Button btnComplete = new Button("Complete Visit", visitComplete ? "Button" : "ButtonRed");
        btnComplete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // When the visit is complete, every section check is skipped. Otherwise the checks
                // run in a fixed order. Deliveries, returns, scrap and survey block completion.
                // Collections and replacements only ask for confirmation.
                if (visitComplete == false) {
                    if (!deliveriesComplete) {
                        app.dialogs.Dialogs.showMessage("Deliveries", "There are outstanding deliveries for this visit.");
                        return;
                    }
                    if (!collectionsComplete) {
                        // Collections are queried again to get the per-item counts used in the
                        // prompts. The flags only record that something is outstanding.
                        app.store.QueryBuilder query = new app.store.QueryBuilder(StatementType.SELECT, emc.userapp.data.model.TripDetails.class);
                        query.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, visit.tripId.get());
                        query.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, visit.lineNumber.get());
                        query.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
                        query.addSelection(TripDetails.class, "itemId");
                        query.addSelection(TripDetails.class, "scannedOut");
                        java.util.List<Object[]> data = null;
                        try {
                            data = app.session.AppBootstrap.getDatabase().selectRows(query);
                        } catch (c.a.a.i.e.error.WrappedException ex) {

                        }
                        // If this query fails or returns nothing, the handler returns without any
                        // message.
                        if (data == null || data.isEmpty()) {
                            return;
                        }
                        java.util.Map<String, Integer[]> details = new java.util.TreeMap<>();
                        for (Object[] row : data) {
                            // Unlike loadCollections, only rows with no item id are skipped here.
                            if (row[0] == null) {
                                continue;
                            }
                            Integer[] totals = details.get(row[0]);
                            if (totals == null) {
                                totals = new Integer[]{0, 0};
                                details.put((String) row[0], totals);
                            }
                            totals[0]++;
                            if ((boolean) row[1]) {
                                totals[1]++;
                            }
                        }
                        // The route state is read again at press time rather than taken from the
                        // collectionOnly field.
                        if (!emc.userapp.checklist2.RouteValidator.isCollectionOnly()) {
                            // each item not collected in full has to be confirmed on its own
                            for (Map.Entry<String, Integer[]> entry : details.entrySet()) {
                                // equals compares the two Integer counts by value. For example,
                                // with 3 rows and 1 scanned, the prompt reports 2 outstanding.
                                // Answering no to any item stops completion.
                                if (!entry.getValue()[0].equals(entry.getValue()[1])) {
                                    if (app.dialogs.Dialogs.askYesNo("Collections", "Item " + entry.getKey() + " has not been collected in full. There is still " + (entry.getValue()[0] - entry.getValue()[1]) + " outstanding. Are you sure you want to continue without completing the collection?") == false) {
                                        return;
                                    }
                                }
                            }
                        } else if (app.dialogs.Dialogs.askYesNo("Deliveries", "There are outstanding Collections for this visit. Are you sure you want to continue without completing the collections?") == false) {
                            return;
                        }
                    }
                    if (!returnsComplete) {
                        app.dialogs.Dialogs.showMessage("Returns", "There are outstanding returns for this visit.");
                        return;
                    }
                    if (!replacementsComplete) {
                        if (app.dialogs.Dialogs.askYesNo("Replacements", "There are outstanding replacements for this visit are you sure you want to complete the visit?") == false) {
                            return;
                        }
                    }
                    if (!scrapComplete) {
                        app.dialogs.Dialogs.showMessage("Scrap", "Please ensure you take a photo of the scrap collected.");
                        return;
                    }
                    if (!surveyComplete) {
                        app.dialogs.Dialogs.showMessage("Survey", "Please complete the customer survey.");
                        return;
                    }
                }
                // A signature and a signer name are required even when every section is complete.
                if (signature != null && !signature.isEmpty()) {
                    if (app.store.DataUtils.isBlank(signatureNameField.getText())) {
                        app.dialogs.Dialogs.showMessage("Signature", "Please enter the name of the person who signed the confirmation.");
                        return;
                    }
                    FileSystemStorage fs = FileSystemStorage.getInstance();
                    // The image is stored as Sig_ followed by the visit's recordId and .png, in
                    // the Capture folder under the base folder.
                    String filePath = app.store.DataUtils.getBaseFolder() + "Capture" + fs.getFileSystemSeparator() + "Sig_" + visit.recordId.get() + ".png";
                    try {
                        // The temporary file is deleted only after the copy succeeds. Any
                        // exception here stops completion before the visit is changed.
                        Util.copy(fs.openInputStream(app.store.DataUtils.getBaseFolder() + "TempSig.png"), fs.openOutputStream(filePath));
                        fs.delete(app.store.DataUtils.getBaseFolder() + "TempSig.png");
                    } catch (Exception ex) {
                        app.dialogs.Dialogs.showMessage("Confirmation", "Failed to save the customer signature.");
                        return;
                    }
                    // One Date value is used for both the end date and the end time, so the two
                    // always agree.
                    java.util.Date now = new java.util.Date();
                    visit.signatureFilePath.set(filePath);
                    visit.signatureName.set(signatureNameField.getText());
                    visit.completed.set(true);
                    visit.endDate.set(now);
                    visit.endTime.set(now);
                    try {
                        // The route screen opens only after the save succeeds. On a QueryException
                        // the changed fields stay set on the in-memory visit and the screen
                        // remains open.
                        app.session.AppBootstrap.getDatabase().save(visit);
                        new emc.userapp.delivery.RouteScreen();
                    } catch (c.a.a.i.e.error.QueryException ex) {
                        app.dialogs.Dialogs.showMessage("Confirmation", "Failed to complete the visit.");
                    }
                } else {
                    app.dialogs.Dialogs.showMessage("Signature", "Please have the customer sign the confirmation.");
                }
            }

        }
        );
        // Goes back to the visit actions form without saving anything or touching the temporary
        // signature file.
        Button btnBack = new Button("Back");
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new emc.userapp.delivery.VisitActionsForm(visit);
            }

        }
        );
        // Both buttons sit in the south region, below the scrollable summary.
        Container container = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        container.add(btnComplete);
        container.add(btnBack);
        add("South", container);
    }
}
