/*
 * Drives the delivery route on the device, picking one of four views from the locally stored trip
 * whose completed flag is false. With no such trip, the user scans or types a route id, and
 * downloadTrip fetches the trip over SOAP, replaces the local tables and opens a fresh
 * RouteScreen. An unstarted trip gets a start view, a started trip lists its remaining stops, and
 * a trip with no remaining lines gets a navigate and complete view. Each state change is made by
 * building a new screen rather than updating this one, so the constructor's query and prepareView
 * decide what comes next.
 */
package emc.userapp.delivery;

import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.soap.SoapRequest;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.store.ScanTask;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.SortOrder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.checklist.NewCheckListForm;
import emc.userapp.checklist2.ChecklistService;
import emc.userapp.checklist2.RouteValidator;
import emc.userapp.data.model.TripCheckList;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.menu.HomeScreen;
import emc.userapp.main.screens.readings.NewReadingScreen;
import emc.userapp.tables.AvailableSerialNumbers;
import emc.userapp.tables.Customers;
import emc.userapp.tables.Items;
import emc.userapp.tables.MachineHours;
import emc.userapp.data.tables.survey.SurveyAnswers;
import emc.userapp.data.tables.survey.SurveyQuestions;

import com.codename1.components.ClearableTextField;
import com.codename1.components.MultiButton;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.EasyThread;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The master, lines and scanField fields are filled while the view is built and are then read by
 * the button listeners.
 */
public class RouteScreen extends BaseScreen {
    // set while input from the scan field is awaited
    private boolean scanning;
    /**
     * Created in buildScanScreen, so it is null unless the scan view was built.
     */
    private TextField scanField;
    /**
     * The first stored trip not yet completed, or null when none is found or the query fails.
     */
    private TripMaster master;
    /**
     * Remaining uncompleted lines of the started trip, set only in prepareView.
     */
    private List<TripLines> lines;

    /**
     * The trip is loaded before prepareView runs, because prepareView picks its view from master.
     */
    public RouteScreen() {
        super("Route", true, false);

        QueryBuilder q = new QueryBuilder(StatementType.SELECT, TripMaster.class);
        q.addCondition(TripMaster.class, "completed", ComparisonOperator.EQUALS, false);

        try {
            // A query failure is swallowed and leaves master null, which leads to the scan view.
            master = AppBootstrap.getDatabase().selectOne(q, TripMaster.class);
        } catch (WrappedException ex) {}

        prepareView();
        revalidate();

        ScanTask.checkHardwareScanner();

        // With a physical scanner the scan field takes typed or wedge-scanner input instead of the camera.
        // The focus call is posted to run later, so it happens after the screen is laid out.
        if (master == null && AppSettings.hasPhysicalScanner()) {
            // Ends any editing and empties the field before it is focused, so the first scanned
            // value arrives into an empty field.
            scanField.stopEditing();
            scanField.clear();

            scanField.repaint();

            Display.getInstance().callSerially(new Runnable() {
                @Override
                public void run() {
                    // Arming the flag inside the posted runnable, right before focus, means the
                    // setText override only downloads text that arrives after this point.
                    scanning = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                }
            });
        }
    }

    @Override
    public void goHome() {
        // The home action builds a new HomeScreen.
        new HomeScreen();
    }

    /**
     * Fetches the trip for tripId, then replaces the local tables for that trip on a worker
     * thread. The next screen opens only once saving has finished.
     */
    private void downloadTrip(final String tripId) {
        SoapRequest sr = SoapRequest.create(false);
        Map<String, Object> params = new HashMap<String, Object>();
        // Surrounding whitespace is removed before sending; the delete conditions below also
        // upper-case the id.
        params.put("tripId", tripId.trim());

        // Waits three times the configured timeout, as a long. For example, a 10000 ms setting
        // gives 30000 ms.
        final List<Map<String, Object>> response = sr.requestWithTimeout("fetchTripInfo", params, AppSettings.getTimeoutMillis() * 3L);

        // A result code of 1 is success; any other code shows the failure message in the else
        // branch.
        if (sr.getResultCode() == 1) {
            // An empty reply is reported the same way as a failed request.
            if (response == null || response.isEmpty()) {
                Dialogs.showMessage("Route Info", "Failed to fetch route info. Please try again.");
                return;
            }

            // A data_error key in the first map holds a message from the server, which is shown as
            // is and stops the download.
            if (response.get(0).containsKey("data_error")) {
                Dialogs.showMessage("Download Failed", (String)response.get(0).get("data_error"));
                return;
            }

            Dialogs.showMessage("Route Info", "We will be downloading and saving the route info to your device.");
            // Every save below is done between showProgress and hideProgress. The finally block
            // makes sure the pending state is committed even when the response is missing a list
            // and the loop throws.
            DataUtils.showProgress();

            // replaces the locally stored trip data with the downloaded copy
            EasyThread.start("Saving TripInfo").runAndWait(new Runnable() {
                // runAndWait blocks the caller until this runnable finishes, so the RouteScreen
                // built afterwards sees the saved rows.
                @Override
                public void run() {
                    // Only the first map of the response is read; it carries every list saved
                    // below.
                    Map<String, Object> r = response.get(0);

                    try {
                        QueryBuilder q = new QueryBuilder(StatementType.DELETE, Customers.class);
                        // Stored trip ids are upper-cased on insert (see the customer tripId
                        // below), so the delete matches on the same form, e.g. " ab12 " becomes
                        // "AB12".
                        q.addCondition(Customers.class, "tripId", ComparisonOperator.EQUALS, tripId.trim().toUpperCase());
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}

                        List<Map<String, Object>> customers = (List<Map<String, Object>>)r.get("customers");
                        for (Map<String, Object> c : customers) {
                            Customers cust = new Customers();
                            cust.customerId.set((String) c.get("id"));
                            cust.name.set((String) c.get("name"));
                            cust.physicalAddress.set((String) c.get("address"));
                            // Numbers from the response are read as Double, the same type used for
                            // the other numeric fields further down.
                            cust.gpsLat.set((Double) c.get("gpsLat"));
                            cust.gpsLon.set((Double) c.get("gpsLon"));
                            cust.tripId.set(((String) c.get("tripId")).toUpperCase());
                            cust.instructions.set((String) c.get("inst"));

                            // The location flag is optional and arrives as a string;
                            // Boolean.valueOf gives true only for "true" in any case, and false
                            // for anything else.
                            if (c.containsKey("location")) {
                                cust.location.set(Boolean.valueOf((String) c.get("location")));
                            }

                            try {
                                // If a customer fails to save, the loop keeps going, and the
                                // geofence below is still registered for that customer.
                                AppBootstrap.getDatabase().save(cust);
                            } catch (QueryException ex) {}

                            // Registers a geofence at each customer's coordinates, keyed by
                            // customer id.
                            AppBootstrap.registerGeofence(cust.customerId.get(), cust.gpsLat.get(), cust.gpsLon.get());
                        }

                        q = new QueryBuilder(StatementType.DELETE, Items.class);
                        q.addCondition(Items.class, "tripId", ComparisonOperator.EQUALS, tripId.trim().toUpperCase());
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        List<Map<String, Object>> items = (List<Map<String, Object>>)r.get("items");
                        for (Map<String, Object> i : items) {
                            Items item = new Items();
                            item.itemId.set((String) i.get("id"));
                            item.description.set((String) i.get("desc"));
                            item.tripId.set(((String) i.get("tripId")).toUpperCase());
                            item.type.set((String) i.get("type"));
                            
                            try {
                                AppBootstrap.getDatabase().save(item);
                            } catch (QueryException ex) {}
                        }

                        // Survey questions and answers are removed with no trip condition, so the
                        // whole table is replaced by this download.
                        q = new QueryBuilder(StatementType.DELETE, SurveyQuestions.class);
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        q = new QueryBuilder(StatementType.DELETE, SurveyAnswers.class);
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        List<Map<String, Object>> surveyQuestions = (List<Map<String, Object>>)r.get("surveyList");
                        
                        for (Map<String, Object> s : surveyQuestions) {
                            // An error or no_survey marker ends the survey list; questions saved
                            // before the marker stay.
                            if (s.containsKey("error")) {
                                break;
                            }

                            if (s.containsKey("no_survey")) {
                                break;
                            }
                            
                            SurveyQuestions sQ = new SurveyQuestions();
                            // The id arrives as a Double and is narrowed with longValue, e.g. 42.0
                            // becomes 42.
                            sQ.questionId.set(((Double)s.get("questionId")).longValue());
                            sQ.question.set((String)s.get("question"));
                            sQ.responseType.set((String)s.get("responseType"));
                            
                            try {
                                AppBootstrap.getDatabase().save(sQ);
                            } catch (QueryException ex) {
                                // When a question fails to save, its answers are skipped too.
                                continue;
                            }
                            
                            List<Map<String, Object>> surveyAnswers = (List<Map<String, Object>>)s.get("answerList");
                            if(surveyAnswers != null && !surveyAnswers.isEmpty()){
                                for (Map<String, Object> a : surveyAnswers) {
                                    SurveyAnswers sA = new SurveyAnswers();
                                    // Each answer is linked to its question through the questionId
                                    // just saved.
                                    sA.questionId.set(sQ.questionId.get());
                                    sA.answer.set((String)a.get("answer"));
                                    // allowComment arrives as a string and is converted the same
                                    // way as the location flag.
                                    sA.allowComment.set(Boolean.valueOf((String)a.get("allowComment")));
                                    sA.lineNo.set((Double)s.get("lineNo"));

                                    try {
                                        AppBootstrap.getDatabase().save(sA);
                                    } catch (QueryException ex) {}
                                }
                            }
                        }

                        List<String> numbers = (List<String>)r.get("numbers");
                        // Serial numbers are replaced only when the list is present; a reply
                        // without it leaves the stored serials as they were.
                        if (numbers != null) {
                            q = new QueryBuilder(StatementType.DELETE, AvailableSerialNumbers.class);
                            try {
                                AppBootstrap.getDatabase().execute(q);
                            } catch (WrappedException ex) {}
                            
                            for (String n : numbers) {
                                AvailableSerialNumbers serial = new AvailableSerialNumbers();
                                serial.serialNumber.set(n);

                                try {
                                    AppBootstrap.getDatabase().save(serial);
                                } catch (QueryException ex) {}
                            }
                        }

                        q = new QueryBuilder(StatementType.DELETE, TripDetails.class);
                        q.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, tripId.trim().toUpperCase());
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        List<Map<String, Object>> details = (List<Map<String, Object>>)r.get("detail");
                        for (Map<String, Object> d : details) {
                            TripDetails det = new TripDetails();
                            det.tripId.set(((String) d.get("tripId")).toUpperCase());
                            // Line numbers and record ids come as Double and are narrowed to int
                            // and long.
                            det.lineNumber.set(((Double)d.get("lineNo")).intValue());
                            det.detailType.set((String)d.get("type"));
                            det.referenceNumber.set((String) d.get("reference"));
                            det.itemId.set((String) d.get("itemId"));
                            det.serialNumber.set((String) d.get("serialNumber"));
                            det.lidSerialNumber.set((String) d.get("serialNumber1"));
                            det.palletId.set((String) d.get("palletId"));
                            det.emcRouteLineRecordId.set(((Double)d.get("emcRouteLineRecId")).longValue());
                            det.requiredQuantity.set((Double) d.get("quantity"));
                            det.invoiceNo.set((String)d.get("invoiceNo"));
                            det.replacementSerial.set((String) d.get("replacementSerial"));
                            det.replacementLidSerial.set((String) d.get("replacementSerial1"));
                            det.vinNumber.set((String) d.get("vin"));
                            det.repairOrder.set((String) d.get("rOrd"));
                            det.repairLine.set((String)d.get("rLn"));

                            // qty is optional. A missing value counts as 0, and intValue drops the
                            // fraction, e.g. 2.7 becomes 2.
                            Double qty = (Double) d.get("qty");
                            if (qty == null) qty = 0d;

                            det.quantity.set(qty.intValue());

                            try {
                                AppBootstrap.getDatabase().save(det);
                            } catch (QueryException ex) {}
                        }
                        
                        // Old trip line rows are deleted before the downloaded lines are inserted.
                        q = new QueryBuilder(StatementType.DELETE, TripLines.class);
                        q.addCondition(Customers.class, "tripId", ComparisonOperator.EQUALS, tripId.trim().toUpperCase());
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        List<Map<String, Object>> lines = (List<Map<String, Object>>)r.get("lines");
                        // Each line links the trip to one customer by id; buildLinesScreen looks
                        // that customer up later.
                        for (Map<String, Object> l : lines) {
                            TripLines tripLine = new TripLines();
                            tripLine.tripId.set(((String) l.get("tripId")).toUpperCase());
                            tripLine.lineNumber.set(((Double)l.get("lineNo")).intValue());
                            tripLine.customerId.set((String) l.get("customer"));
                            
                            try {
                                AppBootstrap.getDatabase().save(tripLine);
                            } catch (QueryException ex) {}
                        }

                        q = new QueryBuilder(StatementType.DELETE, TripMaster.class);
                        q.addCondition(Customers.class, "tripId", ComparisonOperator.EQUALS, tripId.trim().toUpperCase());
                        try {
                            AppBootstrap.getDatabase().execute(q);
                        } catch (WrappedException ex) {}
                        
                        // The master map describes the truck for the trip: its asset number and
                        // home coordinates.
                        Map<String, Object> masterData = (Map<String, Object>)r.get("master");

                        TripMaster tripMaster = new TripMaster();
                        tripMaster.tripId.set(((String) masterData.get("id")).toUpperCase());
                        tripMaster.assetNo.set((String) masterData.get("assetNo"));
                        tripMaster.gpsLat.set((Double) masterData.get("gpsLat"));
                        tripMaster.gpsLon.set((Double) masterData.get("gpsLon"));
                        
                        try {
                            AppBootstrap.getDatabase().save(tripMaster);
                        } catch (QueryException ex) {}

                        // The required checklists sit under the master map, and each is saved
                        // against the upper-cased trip id.
                        List<Map<String, Object>> checklists = (List<Map<String, Object>>)masterData.get("requiredCheckLists");
                        if (checklists != null) {
                            for (Map<String, Object> c : checklists) {
                                TripCheckList tcl = new TripCheckList();
                                tcl.tripId.set(tripMaster.tripId.get());
                                tcl.checkListId.set(c.get("id"));
                                try {
                                    AppBootstrap.getDatabase().save(tcl);
                                } catch (QueryException ex) {}
                            }
                        }
                    } finally {
                        // Runs even when a cast or loop above throws, so the progress indicator
                        // opened before the thread is always closed.
                        DataUtils.hideProgress();
                    }
                }
            });

            // The new screen reruns the constructor query, so the view now comes from the freshly
            // saved rows.
            new RouteScreen();
        } else {
            Dialogs.showMessage("Route Info", "Failed to fetch route info. Please try again.");
        }
    }

    /**
     * Builds one button per remaining line, in the descending line order given by prepareView's
     * query. Each line looks up its customer by id. When the customer is missing, a message is
     * shown and that line gets no button, so the list can be shorter than lines.
     */
    private void buildLinesScreen() {
        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        center.setScrollableY(true);

        for (final TripLines l : lines) {
            QueryBuilder q = new QueryBuilder(StatementType.SELECT, Customers.class);
            q.addCondition(Customers.class, "customerId", ComparisonOperator.EQUALS, l.customerId.get());

            Customers cust = null;
            
            try {
                cust = AppBootstrap.getDatabase().selectOne(q, Customers.class);
            } catch (WrappedException ex) {}

            if (cust == null) {
                Dialogs.showMessage("Customer", "Failed to find customer " + l.customerId.get());
                continue;
            }

            MultiButton stopButton = new MultiButton();
            stopButton.setTextLine1(cust.name.get());
            stopButton.setTextLine2(cust.physicalAddress.get());

            stopButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // A stop opens only after the Before checklists pass; otherwise the checklist
                    // form opens for the trip's asset.
                    if (ChecklistService.checkRequiredChecklists(master, "Before")) {
                        new VisitActionsForm(l);
                    } else {
                        new NewCheckListForm(master.assetNo.<String>get());
                    }
                }
            });
            
            center.add(stopButton);
        }

        Button send = new Button("Complete Route");
        send.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // This opens CompleteRouteForm even while stops remain; the handling is left to
                // that form.
                new CompleteRouteForm(master);
            }
        });
        center.add(send);

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", center);
        add("South", back);
    }

    /**
     * Shown once the trip has started and no uncompleted lines remain. It offers navigation to the
     * trip's coordinates and the final completion step.
     */
    private void buildNavigationScreen() {
        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        center.setScrollableY(true);

        Button navigate = new Button("Navigate Back Home");
        navigate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // canExecute returns a Boolean that may be null, which is treated as false. When
                // the Google Maps URL scheme is not available, the platform navigation app is used
                // if supported; otherwise nothing happens.
                Boolean b = Display.getInstance().canExecute("comgooglemaps://");
                if (!(b == null ? false : b)) {
                    if (Display.getInstance().isOpenNativeNavigationAppSupported()) {
                        Display.getInstance().openNativeNavigationApp((Double) master.gpsLat.value, (Double) master.gpsLon.value);
                    }
                } else {
                    String uri = "comgooglemaps://?daddr=" + master.gpsLat.value + "," + master.gpsLon.value;
                    Display.getInstance().execute(uri);
                }
            }
        });

        Button send = new Button("Complete Route");
        send.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Completion needs the After checklists. It stops location tracking, stamps the
                // end date and time from one Date, saves and syncs. A completed master no longer
                // matches the constructor query, so the next RouteScreen shows the scan view.
                if (ChecklistService.checkRequiredChecklists(master, "After")) {
                    AppBootstrap.stopLocationTracking();

                    Date dt = new Date();
                    master.completed.set(true);
                    master.endDate.set(dt);
                    master.endTime.set(dt);

                    try {
                        AppBootstrap.getDatabase().save(master);
                    } catch (QueryException ex) {}

                    AppBootstrap.sync(false);
                    new HomeScreen();
                } else {
                    new NewCheckListForm(master.assetNo.<String>get());
                }
            }
        });

        // Navigation is offered only when both coordinates are present and non-zero, e.g. (0.0,
        // 28.04) hides the button.
        if (master != null && master.gpsLat.value != null && master.gpsLon.value != null) {
            if ((Double) master.gpsLat.value != 0d && (Double) master.gpsLon.value != 0d) {
                center.add(navigate);
            }
        }

        center.add(send);

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", center);
        add("South", back);
    }

    /**
     * Builds the view for entering a route id, which can be typed, read by a physical scanner into
     * the text field, or read by the camera.
     */
    private void buildScanScreen() {
        SpanLabel instr = new SpanLabel("Please scan the Route Id found on the Trip Sheet Report");
        
        scanField = new TextField() {
            @Override
            public void setText(String text) {
                // The override reacts only while a physical scanner is configured and scanning is
                // armed. Text longer than one character starts the download. The flag is cleared
                // after any value, so one arming accepts one value; a single "A" is ignored but
                // still disarms it.
                super.setText(text);

                if (AppSettings.hasPhysicalScanner() && scanning) {
                    if (!DataUtils.isBlank(text) && text.length() > 1) {
                        downloadTrip(text);
                    }

                    scanning = false;
                }
            }
        };

        Button scan = new Button("Scan QR Code");
        scan.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Emptied first, so the next value arrives into an empty field.
                scanField.clear();

                // With a physical scanner this button focuses the text field for wedge input and does not
                // open the camera scanner.
                if (AppSettings.hasPhysicalScanner()) {
                    scanning = true;
                    scanField.requestFocus();
                    scanField.startEditingAsync();
                    return;
                }

                try {
                    // Camera path: a blank result is ignored, and any exception from scanning is
                    // shown with its message.
                    String code = ScanTask.scanCode();
                    if (!DataUtils.isBlank(code)) {
                        downloadTrip(code);
                    }
                } catch (Exception ex) {
                    Dialogs.showMessage("Scanning Failed", "Scanning failed with the following error: " + ex.getMessage());
                }
            }
        });

        Button download = new Button("Start Route");
        download.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (DataUtils.isBlank(scanField.getText())) {
                    Dialogs.showMessage("Route", "Please enter or scan the Route Id.");
                } else {
                    // The typed id is passed as is; downloadTrip trims it.
                    downloadTrip(scanField.getText());
                }
            }
        });

        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        center.setScrollableY(true);

        center.add(instr);
        // ClearableTextField.wrap puts the field in a container with a clear button, so that
        // wrapper is added in place of the bare field.
        center.add(ClearableTextField.wrap(scanField));
        center.add(scan);
        center.add(download);

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });
        
        add("Center", center);
        add("South", back);
    }

    /**
     * Shown when the trip has been downloaded but not started. Starting needs the Before
     * checklists and, unless exempt, a machine hours reading for the asset.
     */
    private void buildStartScreen() {
        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        center.setScrollableY(true);

        SpanLabel start = new SpanLabel("Your Trip information has been downloaded. You may start the trip now.");

        Button begin = new Button("Start Route");
        begin.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (ChecklistService.checkRequiredChecklists(master, "Before")) {

                    if (!RouteValidator.isMachineHoursExempt()) {
                        QueryBuilder query = new QueryBuilder(StatementType.SELECT, MachineHours.class);
                        // A reading must exist for the trip's asset whose startDate equals today's
                        // date as formatted by DataUtils. A failed query counts as no reading.
                        query.addCondition(MachineHours.class, "assetNo", ComparisonOperator.EQUALS, master.assetNo.get());
                        query.addCondition(MachineHours.class, "startDate", ComparisonOperator.EQUALS, DataUtils.formatDate(new Date()));

                        List<MachineHours> mhr = null;
                        try {
                            mhr = AppBootstrap.getDatabase().selectList(query, MachineHours.class);
                        } catch (WrappedException ex) {}

                        if (mhr == null || mhr.isEmpty()) {
                            Dialogs.showMessage("Machine Hours", "Please enter the machine hours for asset " + master.assetNo.get() + " before starting your route.");
                            // Opens the reading screen for the asset and does not start the route;
                            // the user has to press Start Route again afterwards.
                            new NewReadingScreen(master.assetNo.get());
                            return;
                        }
                    }

                    // Tracking starts before the started flag is saved. The new RouteScreen then
                    // takes the started branch of prepareView and lists the stops.
                    AppBootstrap.startLocationTracking();
                    Date dt = new Date();
                    master.started.set(true);
                    master.startDate.set(dt);
                    master.startTime.set(dt);

                    try {
                        AppBootstrap.getDatabase().save(master);
                    } catch (QueryException ex) {}

                    new RouteScreen();
                } else {
                    new NewCheckListForm(master.assetNo.<String>get());
                }
            }
        });

        center.add(start);
        center.add(begin);

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", center);
        add("South", back);
    }

    @Override
    protected void prepareView() {
        // Picks the view from the master state: null gives the scan view, not started gives the
        // start view, and otherwise the uncompleted lines decide between the stop list and the
        // navigation view.
        setLayout(new BorderLayout());

        if (master == null) {
            buildScanScreen();
        } else {
            // started is read as a Boolean and unboxed for the test.
            if (!master.started.<Boolean>get()) {
                buildStartScreen();
            } else {
                QueryBuilder q = new QueryBuilder(StatementType.SELECT, TripLines.class);
                q.addCondition(TripLines.class, "tripId", ComparisonOperator.EQUALS, master.tripId.get());
                q.addCondition(TripLines.class, "completed", ComparisonOperator.EQUALS, false);
                // Descending order puts the highest line number at the top of the stop list.
                q.addOrderByDirection(TripLines.class, "lineNumber", SortOrder.DESC);

                try {
                    lines = AppBootstrap.getDatabase().selectList(q, TripLines.class);
                } catch (WrappedException ex) {}

                // A failed query leaves lines null; it becomes an empty list, so the trip falls
                // through to the navigation view.
                if (lines == null) lines = new ArrayList<TripLines>();

                if (lines.isEmpty()) {
                    buildNavigationScreen();
                } else {
                    buildLinesScreen();
                }
            }
        }
    }
}
