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
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;
import b.a.q.f;
import b.a.q.q;
import b.a.q.t;
import com.codename1.location.Location;
import emc.userapp.checklist2.RouteValidator;
import emc.userapp.survey.SurveyPage;
import emc.userapp.tables.Customers;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.tables.survey.SurveyQuestions;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * This form shows the actions for one trip stop. It chooses between pre-visit actions and
 * per-section visit actions based on the stop's started flag and on which detail records exist.
 */
public class VisitActionsForm extends BaseScreen {

    private TripLines stop;
    private Customers customer;
    private boolean collectionsOnly;

    public VisitActionsForm(final TripLines stop) {
        super("", true, false);
        this.stop = stop;

        // The readiness state is read once, at construction. A change while the form is open takes
        // effect only when the form is rebuilt.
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

        Ga(customer != null ? customer.name.get() : stop.customerId.get());
        prepareView();
        Na();
    }

    @Override
    public void goHome() {
        // Both goHome and Back lead to RouteScreen, so there is one way out of this form.
        new RouteScreen();
    }

    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.a_2());

        q page = new q(new b.a.q.h1.b_2(2));
        page.l8(true);

        // Before the visit starts, only navigation and start are offered. The section actions
        // appear only after started is set.
        if (!stop.started.<Boolean>get()) {
            f navigateButton = new f("Navigate To Customer");
            navigateButton.e7(new b_2() {
                @Override
                public void F(a_2 evt) {
                    // Zero is treated as unset, the same as null, so a customer stored at exactly
                    // 0,0 cannot be navigated to.
                    if (customer == null || customer.gpsLat.<Double>get() == null || customer.gpsLat.<Double>get() == 0
                            || customer.gpsLon.<Double>get() == null || customer.gpsLon.<Double>get() == 0) {
                        Dialogs.showMessage("GPS Coordinates", "Customer GPS Coordinates not set up.");
                    } else {
                        // Prefer the Google Maps app when it can be opened, else fall back to native navigation
                        Boolean canOpenMaps = t.l0().r("comgooglemaps://");
                        // A null result is treated as false, so the native navigation path is used
                        // whenever the Google Maps check gives no answer.
                        if (canOpenMaps == null) {
                            canOpenMaps = false;
                        }
                        if (canOpenMaps) {
                            String destinationAddress = "comgooglemaps://?daddr=" + customer.gpsLat.get() + ","
                                    + customer.gpsLon.get();
                            t.l0().H(destinationAddress);
                        } else {
                            if (t.l0().T0()) {
                                t.l0().n1(customer.gpsLat.get(), customer.gpsLon.get());
                            }
                        }
                    }
                }
            });
            page.v6(navigateButton);

            f startButton = new f("Start Customer Visit");
            startButton.e7(new b_2() {
                @Override
                public void F(a_2 evt) {
                    // Unlike the navigate action, this check accepts zero coordinates and only
                    // rejects nulls. A customer at 0,0 therefore still gets a geofence.
                    if (customer != null && customer.gpsLat.get() != null && customer.gpsLon.get() != null) {
                        GeofencePoint point = AppBootstrap.loadCurrentGeofence();
                        // Geofence work runs only when no saved point exists or the saved point
                        // belongs to a different customer. Starting the same customer's visit
                        // again leaves the existing registration untouched.
                        if (point == null || !point.getLinkedId().equals(customer.customerId.get())) {
                            Location gps = DataUtils.getCurrentLocation();
                            if (gps != null) {
                                double distance = DataUtils.distanceMeters(gps.b(), gps.c(), customer.gpsLat.get(), customer.gpsLon.get());
                                // The location lookup is refreshed only when the current fix lies
                                // closer to the customer than the value returned by
                                // AppSettings.getGeofencingRadius(), with the distance in meters. For
                                // example, at 40 m with a setting of 100 the refresh runs, and at
                                // 150 m it does not.
                                if (distance < AppSettings.getGeofencingRadius()) {
                                    AppBootstrap.recordGeofenceEvent(customer.customerId.get(), 0);
                                }
                            }
                            // The geofence is registered even when no GPS fix is available, so
                            // this step does not depend on the distance check above.
                            AppBootstrap.registerGeofence(customer.customerId.get(),
                                    customer.gpsLat.get(), customer.gpsLon.get());
                        }
                    }

                    Date today = new Date();
                    // Date and time are both taken from the same instant, so the two fields cannot
                    // disagree across a second or midnight boundary.
                    stop.started.set(true);
                    stop.startDate.set(today);
                    stop.startTime.set(today);
                    try {
                        AppBootstrap.getDatabase().save(stop);
                    } catch (QueryException e) {
                    }

                    // A new form is built from the saved stop. Because started is now true, it
                    // shows the in-visit actions instead of the navigate and start actions.
                    new VisitActionsForm(stop);
                }
            });
            page.v6(startButton);
        } else {
            if (customer != null && !DataUtils.isBlank(customer.instructions.get())) {
                f helpButton = new f("Instructions");
                helpButton.e7(new b_2() {
                    @Override
                    public void F(a_2 evt) {
                        Dialogs.showMessage("Instructions", customer.instructions.get());
                    }
                });
                page.v6(helpButton);
            }

            List<Object[]> returns = null;
            List<Object[]> replacements = null;

            // Stays true only while every section shown is already completed
            boolean completed = true;

            // Deliveries, returns and replacements are queried only when RouteValidator reports
            // not ready. When it is ready, returns and replacements stay null, their sections are
            // hidden, and their completed flags are forced to true below.
            if (!collectionsOnly) {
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

                // An empty delivery list, which includes a failed query, marks deliveries complete
                // and saves the stop. The visit is then never blocked by a section with nothing to
                // do.
                if (!deliveries.isEmpty()) {
                    f deliveryButton = new f("Deliveries");
                    deliveryButton.e7(new b_2() {
                        @Override
                        public void F(a_2 ae) {
                            new DeliveryScreen(stop);
                        }
                    });

                    if (stop.deliveryCompleted.get()) {
                        deliveryButton.U5("ButtonGreen");
                    } else {
                        completed = false;
                    }
                    page.v6(deliveryButton);
                } else {
                    // Each auto-completion saves the whole stop on its own. Several saves can
                    // therefore happen in a single view build.
                    try {
                        stop.deliveryCompleted.set(true);
                        AppBootstrap.getDatabase().save(stop);
                    } catch (QueryException e) {
                    }
                }
            }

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

            // A null list, meaning the query failed, is treated the same as an empty list. The
            // section is hidden and marked complete.
            if (collections != null && !collections.isEmpty()) {
                f collectionsButton = new f("Collections");
                collectionsButton.e7(new b_2() {
                    @Override
                    public void F(a_2 ae) {
                        new CollectionsForm(stop);
                    }
                });

                if (stop.collectionCompleted.get()) {
                    collectionsButton.U5("ButtonGreen");
                } else {
                    completed = false;
                }
                page.v6(collectionsButton);
            } else {
                try {
                    stop.collectionCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            if (returns != null && !returns.isEmpty()) {
                f returnsButton = new f("Returns");
                returnsButton.e7(new b_2() {
                    @Override
                    public void F(a_2 ae) {
                        new ReturnsScreen(stop);
                    }
                });

                if (stop.returnsCompleted.get()) {
                    returnsButton.U5("ButtonGreen");
                } else {
                    completed = false;
                }
                page.v6(returnsButton);
            } else {
                try {
                    stop.returnsCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            if (replacements != null && !replacements.isEmpty()) {
                f replacementButton = new f("Replacements");
                replacementButton.e7(new b_2() {
                    @Override
                    public void F(a_2 ae) {
                        new ReplacementsScreen(stop);
                    }
                });

                if (stop.replacementCompleted.get()) {
                    replacementButton.U5("ButtonGreen");
                } else {
                    completed = false;
                }
                page.v6(replacementButton);
            } else {
                try {
                    stop.replacementCompleted.set(true);
                    AppBootstrap.getDatabase().save(stop);
                } catch (QueryException e) {
                }
            }

            if (!collectionsOnly) {
                f scrapButton = new f("Scrap");
                scrapButton.e7(new b_2() {
                    @Override
                    public void F(a_2 evt) {
                        new ScrapView(stop);
                    }
                });
                // A non-blank scrap file path only changes the style. It never affects the
                // completed flag.
                if (!DataUtils.isBlank(stop.scrapFilePath.get())) {
                    scrapButton.U5("ButtonGreen");
                }
                page.v6(scrapButton);
            }

            // The survey is offered only when the customer's location flag is false. With no
            // customer loaded, the survey is skipped and marked complete.
            boolean doSurvey = false;
            if (customer != null) {
                if (!customer.location.<Boolean>get()) {
                    doSurvey = true;
                }
            }
            if (doSurvey) {
                QueryBuilder surveyQuery = new QueryBuilder(StatementType.SELECT, SurveyQuestions.class);
                // The survey question table is queried without conditions, so any stored question
                // makes the survey appear for every qualifying stop.
                surveyQuery.addSelection(SurveyQuestions.class, "questionId");
                List<Object[]> surveys = null;
                try {
                    surveys = AppBootstrap.getDatabase().selectList(surveyQuery);
                } catch (WrappedException e) {
                }

                if (surveys != null && !surveys.isEmpty()) {
                    f surveyButton = new f("Survey");
                    surveyButton.e7(new b_2() {
                        @Override
                        public void F(a_2 ae) {
                            new SurveyPage(stop);
                        }
                    });
                    if (stop.surveyCompleted.get()) {
                        surveyButton.U5("ButtonGreen");
                    } else {
                        completed = false;
                    }
                    page.v6(surveyButton);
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

            // The visit can always be completed. An outstanding section only changes the style to
            // ButtonRed, and the action still opens the confirmation screen.
            f completeButton = new f("Complete Visit", completed ? "Button" : "ButtonRed");
            completeButton.e7(new b_2() {
                @Override
                public void F(a_2 ae) {
                    new ConfirmationScreen(stop);
                }
            });
            page.v6(completeButton);
        }
        f backButton = new f("Back");
        backButton.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                new RouteScreen();
            }
        });
        // The action list fills the center area, and Back is placed south so it stays outside that
        // list.
        z6("Center", page);

        z6("South", backButton);

    }

}
