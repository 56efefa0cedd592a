/*
 * Screen for finishing a route: it first checks whether the device is near the route's stored
 * coordinates and, if it is not, offers navigation there instead of completion. Near those
 * coordinates, loadTrips fetches the route's trip lines that are not yet completed and shows
 * either an already-completed message or a summary of outstanding visits with a Complete Route
 * button. Completion is refused while any of those lines has a scanned detail, and it then
 * requires the After checklists. Once they pass, it stops location tracking, marks the remaining
 * lines completed and cancelled, stamps the route's end date and time, saves, syncs and returns to
 * HomeScreen.
 */
package emc.userapp.delivery;

import com.codename1.components.MultiButton;
import com.codename1.components.SpanLabel;
import com.codename1.location.Location;
import com.codename1.location.LocationManager;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import app.session.AppBootstrap;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;

import emc.userapp.tables.Customers;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.checklist.ChecklistScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.checklist2.ChecklistService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static c.a.a.i.e.sql.ComparisonOperator.EQUALS;
import static c.a.a.i.e.sql.StatementType.SELECT;

public class CompleteRouteForm extends BaseScreen
{
    private TripMaster route;

    /**
     * Decided once in the constructor and read only by prepareView to choose between the
     * navigation view and the summary views.
     */
    private boolean atHome = false;

    /**
     * Filled by loadTrips and reused by the Complete Route handler, so it holds the lines as they
     * were when the view was built.
     */
    private List<TripLines> trips;

    public CompleteRouteForm(TripMaster route)
    {
        super("Complete Route", true, false);

        this.route = route;

        try
        {
            // With no location manager, no current fix or an IOException, atHome stays false and
            // the navigate-home view is shown.
            LocationManager locMgr = LocationManager.getLocationManager();
            if (locMgr != null)
            {
                Location loc = locMgr.getCurrentLocation();
                if (loc != null)
                {
                    // Missing or zero route coordinates count as home because there is nothing to
                    // compare against; otherwise the fix must be under 1000 by
                    // DataUtils.distanceMeters, e.g. a fix 400 away gives true and one 1500 away
                    // gives false.
                    if (route.gpsLat.value == null || route.gpsLon.value == null)
                    {
                        atHome = true;
                    }
                    else if ((Double) route.gpsLat.value == 0 || (Double) route.gpsLon.value == 0)
                    {
                        atHome = true;
                    }
                    else if (DataUtils.distanceMeters(loc.getLatitude(), loc.getLongitude(), (Double) route.gpsLat.value, (Double) route.gpsLon.value) < 1000)
                    {
                        atHome = true;
                    }
                    else
                    {
                        atHome = false;
                    }
                }
            }
        }
        catch (IOException ex)
        {
            // Ignore.
        }

        // prepareView reads atHome, so the flag has to be settled before this call.
        prepareView();
        revalidate();
    }

    /**
     * The query filters on route.tripId rather than the argument. It selects lines with completed
     * false, ordered by lineNumber. A failed query is treated as an empty list and leads to the
     * already-completed view.
     */
    private void loadTrips(String tripId)
    {
        QueryBuilder tripsQuery = new QueryBuilder(SELECT, TripLines.class);
        tripsQuery.addCondition(TripLines.class, "tripId", EQUALS, route.tripId.get());
        tripsQuery.addCondition(TripLines.class, "completed", EQUALS, Boolean.FALSE);
        tripsQuery.addOrderBy(TripLines.class, "lineNumber");
        try
        {
            trips = AppBootstrap.getDatabase().queryList(tripsQuery, TripLines.class);
        }
        catch (WrappedException ex)
        {
            // Ignore
        }

        if (trips == null)
        {
            trips = new ArrayList<TripLines>();
        }

        if (trips.isEmpty())
        {
            showAlreadyCompleted();
        }
        else
        {
            showRouteSummary();
        }
    }

    private void showNavigateHome()
    {
        SpanLabel lbInstruction = new SpanLabel("You may only complete a route once you are back home.");

        Button btNavigate = new Button("Navigate Back Home");
        btNavigate.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // canExecute may return null, which is treated the same as false.
                Boolean canOpen = Display.getInstance().canExecute("comgooglemaps://");
                boolean hasGoogleMaps = (canOpen != null && canOpen == true);
                if (hasGoogleMaps)
                {
                    // Opens Google Maps with the stored coordinates as the destination, falls back
                    // to the native navigation app, and does nothing if neither is available.
                    String url = "comgooglemaps://?daddr=" + route.gpsLat.value + "," + route.gpsLon.value;
                    Display.getInstance().execute(url);
                }
                else if (Display.getInstance().isOpenNativeNavigationAppSupported())
                {
                    Display.getInstance().openNativeNavigationApp((Double) route.gpsLat.value, (Double) route.gpsLon.value);
                }
            }
        });

        Container pnlForm = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        pnlForm.setScrollableY(true);
        pnlForm.add(lbInstruction);

        // This guard is needed because atHome is also false when there is no location fix, and in
        // that case the coordinates may be missing or zero.
        if (route != null && route.gpsLat.value != null && route.gpsLon.value != null && (Double) route.gpsLat.value != 0 && (Double) route.gpsLon.value != 0)
        {
            pnlForm.add(btNavigate);
        }
        
        Button btBack = new Button("Back");
        btBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", pnlForm);
        add("South", btBack);
    }

    private void showRouteSummary()
    {
        Container pnlForm = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        pnlForm.setScrollableY(true);
        SpanLabel lbInstruction = new SpanLabel("Outstanding Visits");
        pnlForm.add(lbInstruction);

        // One MultiButton per line; a line whose customer cannot be loaded is left out of the list
        // but stays in trips, so Complete Route still closes it.
        for (TripLines line : trips)
        {
            QueryBuilder custQuery = new QueryBuilder(SELECT, Customers.class);
            custQuery.addCondition(Customers.class, "customerId", EQUALS, line.customerId.get());
            Customers cust = null;
            try
            {
                cust = AppBootstrap.getDatabase().queryFirst(custQuery, Customers.class);
            }
            catch (WrappedException ex)
            {
                // Ignore.
            }

            if (cust == null)
            {
                continue;
            }

            QueryBuilder delQuery = new QueryBuilder(SELECT, TripDetails.class);
            delQuery.addCondition(TripDetails.class, "tripId", EQUALS, line.tripId.get());
            delQuery.addCondition(TripDetails.class, "lineNumber", EQUALS, line.lineNumber.get());
            delQuery.addCondition(TripDetails.class, "detailType", EQUALS, "Deliveries");
            delQuery.addSelection(TripDetails.class, "itemId");
            delQuery.addSelection(TripDetails.class, "scannedOut");
            List<Object[]> deliveries = null;
            try
            {
                deliveries = AppBootstrap.getDatabase().queryRows(delQuery);
            }
            catch (WrappedException ex)
            {
                // Ignore.
            }
            if (deliveries == null)
            {
                deliveries = new ArrayList<Object[]>();
            }
            QueryBuilder xferQuery  = new QueryBuilder(SELECT, TripDetails.class);
            xferQuery.addCondition(TripDetails.class, "tripId", EQUALS, line.tripId.get());
            xferQuery.addCondition(TripDetails.class, "lineNumber", EQUALS, line.lineNumber.get());
            xferQuery.addCondition(TripDetails.class, "detailType", EQUALS, "Transfers");
            xferQuery.addSelection(TripDetails.class, "itemId");
            xferQuery.addSelection(TripDetails.class, "scannedOut");
            List<Object[]> transfers = null;
            try
            {
                transfers = AppBootstrap.getDatabase().queryRows(xferQuery);
            }
            catch (WrappedException ex)
            {
                // Ignore.
            }
            // Transfers are folded into the Deliveries count, e.g. 3 delivery rows plus 1 transfer
            // row show "4 Deliveries"; scanned and unscanned rows are counted alike.
            if (transfers != null && !transfers.isEmpty())
            {
                deliveries.addAll(transfers);
            }

            QueryBuilder colQuery = new QueryBuilder(SELECT, TripDetails.class);
            colQuery.addCondition(TripDetails.class, "tripId", EQUALS, line.tripId.get());
            colQuery.addCondition(TripDetails.class, "lineNumber", EQUALS, line.lineNumber.get());
            colQuery.addCondition(TripDetails.class, "detailType", EQUALS, "Collections");
            colQuery.addSelection(TripDetails.class, "itemId");
            colQuery.addSelection(TripDetails.class, "scannedOut");
            List<Object[]> collections = null;
            try
            {
                collections = AppBootstrap.getDatabase().queryRows(colQuery);
            }
            catch (WrappedException ex)
            {
                // Ignore.
            }
            if (collections == null)
            {
                collections = new ArrayList<Object[]>();
            }

            MultiButton summary = new MultiButton();
            summary.setTextLine1(cust.name.get());
            summary.setTextLine2(deliveries.size() + " Deliveries");
            summary.setTextLine3(collections.size() + " Collections");
            pnlForm.add(summary);
        }

        Button btComplete = new Button("Complete Route");
        btComplete.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                String response = Dialogs.askChoice("Complete Route", "Are you sure you want to complete the route?", "Yes", "No");
                if (!"Yes".equals(response))
                {
                    return;
                }

                // Check if all the trip lines have not already been started first.
                for (TripLines line: trips)
                {
                    // No detailType filter is applied, so a scanned row of any type blocks
                    // completion.
                    QueryBuilder scannedQuery = new QueryBuilder(SELECT, TripDetails.class);
                    scannedQuery.addCondition(TripDetails.class, "tripId", EQUALS, line.tripId.get());
                    scannedQuery.addCondition(TripDetails.class, "lineNumber", EQUALS, line.lineNumber.get());
                    scannedQuery.addCondition(TripDetails.class, "scannedOut", EQUALS, Boolean.TRUE);
                    scannedQuery.addSelection(TripDetails.class, "itemId");
                    scannedQuery.addSelection(TripDetails.class, "scannedOut");
                    List<Object[]> scannedRows = null;
                    try
                    {
                        scannedRows = AppBootstrap.getDatabase().queryRows(scannedQuery);
                    }
                    catch (WrappedException ex)
                    {
                        // Ignore.
                    }
                    if (scannedRows == null)
                    {
                        scannedRows = new ArrayList<Object[]>();
                    }
                    if (!scannedRows.isEmpty())
                    {
                        QueryBuilder custQuery = new QueryBuilder(SELECT, Customers.class);
                        custQuery.addCondition(Customers.class, "customerId", EQUALS, line.customerId.get());
                        Customers cust = null;
                        try
                        {
                            cust = AppBootstrap.getDatabase().queryFirst(custQuery, Customers.class);
                        }
                        catch (WrappedException ex)
                        {
                            // Ignore.
                        }

                        // A line with scanned rows but no loadable customer does not block
                        // completion; the check moves on to the next line.
                        if (cust == null)
                        {
                            continue;
                        }

                        Dialogs.showMessage("Complete", "You have already stared the delivery/collection process for customer " + cust.name.get() + ". Please complete it before completing your route.");
                        return;
                    }
                }

                // If the After checklists fail, ChecklistScreen opens and the route and its lines
                // are left unchanged.
                boolean valid = ChecklistService.checkRequiredChecklists(route, "After");
                if (valid)
                {
                    AppBootstrap.stopLocationTracking();

                    for (TripLines line: trips)
                    {
                        // Lines already flagged completed are skipped, so their cancelled flag is
                        // not touched.
                        if (line.completed.get())
                        {
                            continue;
                        }
                        line.completed.set(Boolean.TRUE);
                        line.cancelled.set(Boolean.TRUE);
                        try
                        {
                            AppBootstrap.getDatabase().saveEntity(line);
                        }
                        catch (QueryException ex)
                        {
                            // A failed save ends the handler: lines saved earlier stay saved,
                            // while later lines and the route are not written, and no sync or
                            // navigation happens.
                            return;
                        }
                    }

                    Date now = new Date();
                    // completed and the end time are set before the save and sync so the finished
                    // route goes out in this sync.
                    route.completed.set(Boolean.TRUE);
                    route.endDate.set(now);
                    route.endTime.set(now);

                    try
                    {
                        AppBootstrap.getDatabase().saveEntity(route);
                    }
                    catch (QueryException ex)
                    {
                        // On failure the route stays uncompleted in storage, no sync runs and the
                        // screen does not change.
                        return;
                    }

                    // The sync runs only after the lines and the route have been saved locally.
                    AppBootstrap.sync(false);

                    new HomeScreen();
                }
                else
                {
                    new ChecklistScreen(true);
                }
            }
        });
        pnlForm.add(btComplete);
        
        Button btBack = new Button("Back");
        btBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", pnlForm);
        add("South", btBack);
    }

    private void showAlreadyCompleted()
    {
        Container pnlForm = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        pnlForm.setScrollableY(true);
        pnlForm.add(new SpanLabel("Trip has already been completed."));
        
        Button btBack = new Button("Back");
        btBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });

        add("Center", pnlForm);
        add("South", btBack);
    }

    @Override
    public void goHome()
    {
        new HomeScreen();
    }

    @Override
    protected void prepareView()
    {
        setLayout(new BorderLayout());

        // Chooses between the navigate-home view and loadTrips using the flag set in the
        // constructor.
        if (!atHome)
        {
            showNavigateHome();
        }
        else
        {
            loadTrips(route.tripId.get());
        }
    }
}
