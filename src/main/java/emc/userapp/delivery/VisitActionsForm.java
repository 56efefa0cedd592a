/*
 * Builds the action menu for one route stop, in one of two layouts chosen by the stop's started
 * flag. Before the visit starts, it offers navigation to the customer's saved GPS position and a
 * start button. The start button registers a geofence, stamps and saves the stop, then rebuilds
 * this form. After the start, it queries TripDetails rows for the stop by tripId, lineNumber and
 * detailType, adds one button per non-empty category that opens that category's screen, and marks
 * empty categories completed on the stop, saving it each time. The Complete Visit button is styled
 * by whether every section shown is already done.
 */
package emc.userapp.delivery;

import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.geofence.GeofencePoint;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.checklist2.RouteValidator;
import emc.userapp.survey.SurveyPage;
import emc.userapp.tables.Customers;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.tables.survey.SurveyQuestions;

import com.codename1.location.Location;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Every move to another screen constructs that screen, and this constructor calls show() itself,
 * so a bare new VisitActionsForm(stop) both builds and displays the form.
 */
public class VisitActionsForm extends BaseScreen {

    /**
     * The stop record is changed and saved in place here and passed as-is to every sub-screen, so
     * all of them share its completion flags.
     */
    private TripLines stop;
    /**
     * Null when the lookup failed or matched no row, so every use below checks for null first.
     */
    private Customers customer;
    /**
     * Set once in the constructor. When true, the deliveries, transfers, returns, replacements and
     * scrap sections are left out, and only collections, survey and completion remain.
     */
    private boolean collectionsOnly;

    public VisitActionsForm(final TripLines stop) {
        super("", true, false);
        this.stop = stop;

        // Computed before prepareView runs, because prepareView reads it to decide which sections
        // to build.
        collectionsOnly = RouteValidator.isSupportedAndReady();

        QueryBuilder customerQuery = new QueryBuilder(StatementType.SELECT, Customers.class);
        // The customer is looked up by the stop's customerId. If the select throws or finds no row,
        // customer stays null, the title shows the customer id, and later code checks for that in
        // several places.
        customerQuery.addCondition(Customers.class, "customerId", ComparisonOperator.EQUALS, stop.customerId.get());
        try {
            customer = AppBootstrap.getDatabase().selectOne(customerQuery, Customers.class);
        } catch (WrappedException e) {
        }

        // Falls back to the raw customer id when no customer row was loaded.
        setTitle(customer != null ? customer.name.get() : stop.customerId.get());
        prepareView();
        show();
    }

    @Override
    public void goHome() {
        // Same target as the Back button, so both leave for the route list.
        new RouteScreen();
    }

    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());

        Container page = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        page.setScrollableY(true);

        // An unstarted stop gets only the navigate and start buttons. A started one gets the full
        // list of sections.
        if (!stop.started.<Boolean>get()) {
            Button navigateButton = new Button("Navigate To Customer");
            navigateButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // A coordinate of exactly 0 counts as not set, the same as null, and either
                    // coordinate alone is enough. For example, latitude 0 with longitude 28 still
                    // shows the message.
                    if (customer == null || customer.gpsLat.<Double>get() == null || customer.gpsLat.<Double>get() == 0
                            || customer.gpsLon.<Double>get() == null || customer.gpsLon.<Double>get() == 0) {
                        Dialogs.showMessage("GPS Coordinates", "Customer GPS Coordinates not set up.");
                    } else {
                        // Prefer the Google Maps app when it can be opened, else fall back to native navigation
                        Boolean canOpenMaps = Display.getInstance().canExecute("comgooglemaps://");
                        // canExecute returns a Boolean that can be null when the platform cannot
                        // tell. Null is treated as false, so the native navigation path is tried
                        // instead.
                        if (canOpenMaps == null) {
                            canOpenMaps = false;
                        }
                        if (canOpenMaps) {
                            String destinationAddress = "comgooglemaps://?daddr=" + customer.gpsLat.get() + ","
                                    + customer.gpsLon.get();
                            Display.getInstance().execute(destinationAddress);
                        } else {
                            // When native navigation is not supported either, the tap does nothing
                            // and no message is shown.
                            if (Display.getInstance().isOpenNativeNavigationAppSupported()) {
                                Display.getInstance().openNativeNavigationApp(customer.gpsLat.get(), customer.gpsLon.get());
                            }
                        }
                    }
                }
            });
            page.add(navigateButton);

            Button startButton = new Button("Start Customer Visit");
            startButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // This checks only for null coordinates, not for zero. The geofence step is
                    // skipped without coordinates, but the visit still starts below.
                    if (customer != null && customer.gpsLat.get() != null && customer.gpsLon.get() != null) {
                        GeofencePoint point = AppBootstrap.loadCurrentGeofence();
                        // Skips all geofence work when the current geofence is already linked to
                        // this customer, so starting again does not register it a second time.
                        if (point == null || !point.getLinkedId().equals(customer.customerId.get())) {
                            Location gps = DataUtils.getCurrentLocation();
                            // With no location fix, the distance check is skipped, but the
                            // geofence is still registered below.
                            if (gps != null) {
                                double distance = DataUtils.distanceMeters(gps.getLatitude(), gps.getLongitude(), customer.gpsLat.get(), customer.gpsLon.get());
                                // The location lookup is refreshed only when the current fix lies
                                // closer to the customer than the value returned by
                                // AppSettings.getGeofencingRadius(), with the distance in meters. For
                                // example, at 40 m with a setting of 100 the refresh runs, and at
                                // 150 m it does not.
                                if (distance < AppSettings.getGeofencingRadius()) {
                                    AppBootstrap.recordGeofenceEvent(customer.customerId.get(), 0);
                                }
                            }
                            AppBootstrap.registerGeofence(customer.customerId.get(),
                                    customer.gpsLat.get(), customer.gpsLon.get());
                        }
                    }

                    // A single Date instance fills both the start date and the start time, so the
                    // two fields agree.
                    Date today = new Date();
                    stop.started.set(true);
                    stop.startDate.set(today);
                    stop.startTime.set(today);
                    try {
                        // A failed save is ignored. The form is still rebuilt from the in-memory
                        // stop, where started is already true, so the screen switches even if
                        // nothing was stored.
                        AppBootstrap.getDatabase().save(stop);
                    } catch (QueryException e) {
                    }

                    // Rebuilding with started set to true shows the started layout with the visit
                    // sections.
                    new VisitActionsForm(stop);
                }
            });
            page.add(startButton);
        } else {
            // Shown only when a customer was loaded and has non-blank instructions. The listener
            // reads the field again each time it is tapped.
            if (customer != null && !DataUtils.isBlank(customer.instructions.get())) {
                Button helpButton = new Button("Instructions");
                helpButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        Dialogs.showMessage("Instructions", customer.instructions.get());
                    }
                });
                page.add(helpButton);
            }

            // These are declared outside the block below because they are read later. When
            // collectionsOnly is true they stay null, so returns and replacements fall into the
            // branches that mark them completed.
            List<Object[]> returns = null;
            List<Object[]> replacements = null;

            // Stays true only while every section shown is already completed
            boolean completed = true;

            if (!collectionsOnly) {
                // Each category query uses the same tripId and lineNumber with a different
                // detailType. Only recordID is selected, because the rows are only checked for
                // emptiness.
                QueryBuilder deliveryQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                deliveryQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, stop.tripId.get());
                deliveryQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, stop.lineNumber.get());
                deliveryQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Deliveries");
                deliveryQuery.addSelection(TripDetails.class, "recordID");
                List<Object[]> deliveries = null;
                try {
                    deliveries = AppBootstrap.getDatabase().selectList(deliveryQuery);
                } catch (WrappedException e) {
                }
                // A failed or null query becomes an empty list, so addAll and isEmpty below are
                // safe to call. The stop is then treated as having no deliveries and is marked
                // delivery-completed.
                if (deliveries == null) {
                    deliveries = new ArrayList<Object[]>();
                }
                QueryBuilder transferQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                transferQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, stop.tripId.get());
                transferQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, stop.lineNumber.get());
                transferQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Transfers");
                transferQuery.addSelection(TripDetails.class, "recordID");
                List<Object[]> transfers = null;
                try {
                    transfers = AppBootstrap.getDatabase().selectList(transferQuery);
                } catch (WrappedException e) {
                }

                // Transfers are handled on the deliveries screen
                if (transfers != null && !transfers.isEmpty()) {
                    deliveries.addAll(transfers);
                }

                QueryBuilder returnQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                returnQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, stop.tripId.get());
                returnQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, stop.lineNumber.get());
                returnQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Returns");
                returnQuery.addSelection(TripDetails.class, "recordID");
                try {
                    returns = AppBootstrap.getDatabase().selectList(returnQuery);
                } catch (WrappedException e) {
                }

                QueryBuilder replacementQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
                replacementQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, stop.tripId.get());
                replacementQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, stop.lineNumber.get());
                replacementQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Replacements");
                replacementQuery.addSelection(TripDetails.class, "recordID");
                try {
                    replacements = AppBootstrap.getDatabase().selectList(replacementQuery);
                } catch (WrappedException e) {
                }

                // The list holds deliveries plus any transfers, so the button appears if either
                // kind exists.
                if (!deliveries.isEmpty()) {
                    Button deliveryButton = new Button("Deliveries");
                    deliveryButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            new DeliveryScreen(stop);
                        }
                    });

                    // A green style marks a finished section. An unfinished one clears the overall
                    // completed flag, which turns the Complete Visit button red.
                    if (stop.deliveryCompleted.get()) {
                        deliveryButton.setUIID("ButtonGreen");
                    } else {
                        completed = false;
                    }
                    page.add(deliveryButton);
                } else {
                    // With nothing to deliver, the flag is set and saved so the section counts as
                    // done. Together with the similar branches below, one render can save the stop
                    // up to five times.
                    try {
                        stop.deliveryCompleted.set(true);
                        AppBootstrap.getDatabase().save(stop);
                    } catch (QueryException e) {
                    }
                }
            }

            // The collections query runs in both modes, because collections are the one category
            // collectionsOnly keeps.
            QueryBuilder collectionQuery = new QueryBuilder(StatementType.SELECT, TripDetails.class);
            collectionQuery.addCondition(TripDetails.class, "tripId", ComparisonOperator.EQUALS, stop.tripId.get());
            collectionQuery.addCondition(TripDetails.class, "lineNumber", ComparisonOperator.EQUALS, stop.lineNumber.get());
            collectionQuery.addCondition(TripDetails.class, "detailType", ComparisonOperator.EQUALS, "Collections");
            collectionQuery.addSelection(TripDetails.class, "recordID");
            List<Object[]> collections = null;
            try {
                collections = AppBootstrap.getDatabase().selectList(collectionQuery);
            } catch (WrappedException e) {
            }

            if (collections != null && !collections.isEmpty()) {
                Button collectionsButton = new Button("Collections");
                collectionsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        new CollectionsForm(stop);
                    }
                });

                if (stop.collectionCompleted.get()) {
                    collectionsButton.setUIID("ButtonGreen");
                } else {
                    completed = false;
                }
                page.add(collectionsButton);
            } else {
                try {
                    stop.collectionCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            // A failed query leaves returns null, which is handled like an empty list and marks
            // returns completed.
            if (returns != null && !returns.isEmpty()) {
                Button returnsButton = new Button("Returns");
                returnsButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        new ReturnsScreen(stop);
                    }
                });

                if (stop.returnsCompleted.get()) {
                    returnsButton.setUIID("ButtonGreen");
                } else {
                    completed = false;
                }
                page.add(returnsButton);
            } else {
                try {
                    stop.returnsCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            if (replacements != null && !replacements.isEmpty()) {
                Button replacementButton = new Button("Replacements");
                replacementButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ae) {
                        new ReplacementsScreen(stop);
                    }
                });

                if (stop.replacementCompleted.get()) {
                    replacementButton.setUIID("ButtonGreen");
                } else {
                    completed = false;
                }
                page.add(replacementButton);
            } else {
                try {
                    stop.replacementCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            // Scrap never changes the completed flag. It is shown as green only when scrapFilePath
            // is non-blank, so it is a status hint rather than a requirement.
            if (!collectionsOnly) {
                Button scrapButton = new Button("Scrap");
                scrapButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        new ScrapView(stop);
                    }
                });
                if (!DataUtils.isBlank(stop.scrapFilePath.get())) {
                    scrapButton.setUIID("ButtonGreen");
                }
                page.add(scrapButton);
            }

            // The survey is offered only for a loaded customer whose location flag is false. A
            // null customer skips the survey and marks it completed.
            boolean doSurvey = false;
            if (customer != null) {
                if (!customer.location.<Boolean>get()) {
                    doSurvey = true;
                }
            }
            if (doSurvey) {
                QueryBuilder surveyQuery = new QueryBuilder(StatementType.SELECT, SurveyQuestions.class);
                surveyQuery.addSelection(SurveyQuestions.class, "questionId");
                List<Object[]> surveys = null;
                try {
                    surveys = AppBootstrap.getDatabase().selectList(surveyQuery);
                } catch (WrappedException e) {
                }

                // When no survey questions exist, or the query failed, there is nothing to answer,
                // so the survey is marked completed and saved.
                if (surveys != null && !surveys.isEmpty()) {
                    Button surveyButton = new Button("Survey");
                    surveyButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent ae) {
                            new SurveyPage(stop);
                        }
                    });
                    if (stop.surveyCompleted.get()) {
                        surveyButton.setUIID("ButtonGreen");
                    } else {
                        completed = false;
                    }
                    page.add(surveyButton);
                } else {
                    try {
                        stop.surveyCompleted.set(true);
                        AppBootstrap.getDatabase().save(stop);
                    } catch (QueryException e) {
                    }
                }

            } else {
                try {
                    stop.surveyCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            // The second argument is the UIID. A red style only warns of unfinished sections,
            // because the listener opens ConfirmationScreen in either case.
            Button completeButton = new Button("Complete Visit", completed ? "Button" : "ButtonRed");
            completeButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent ae) {
                    new ConfirmationScreen(stop);
                }
            });
            page.add(completeButton);
        }
        // The Back button is added in both layouts, after the started or unstarted content is
        // built.
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new RouteScreen();
            }
        });
        // The scrollable page fills the center, and the Back button stays in the south region
        // outside the scroll.
        addComponent("Center", page);

        addComponent("South", backButton);

    }

}
