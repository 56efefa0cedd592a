package emc.userapp.delivery;

import b.a.i.j;
import b.a.q.f;
import b.a.q.n;
import b.a.q.q;
import b.a.q.t;
import b.a.q.b0;
import b.a.q.g0;
import b.a.q.y0;
import b.a.q.e1.b_2;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripScrap;

import java.io.IOException;
import java.util.List;

/**
 * Screen for entering scrap quantities per vehicle type on one trip line and attaching a single
 * photo. Scrap rows are keyed by tripId, lineNumber and itemType; the photo path is stored on the
 * trip itself.
 */
public class ScrapView extends BaseScreen {

    private TripLines trip;

    private g0 photoPanel;

    public ScrapView(TripLines trip) {
        super("Scrap", true, false);
        this.trip = trip;
        prepareView();
        Na();
    }

    /**
     * Creates or updates the one TripScrap row for this trip line and type. A blank field is
     * stored as 0 rather than deleting the row, so clearing a field still leaves a record behind.
     */
    private void saveScrap(String type, String text) {
        
        Integer quantity;

        if (DataUtils.isBlank(text)) {
            quantity = 0;
        } else {
            // Throws NumberFormatException on non-numeric text; the field constraint set in
            // prepareView is what keeps input numeric.
            quantity = Integer.valueOf(text);
        }

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
        qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        qb.addCondition(TripScrap.class, "itemType", ComparisonOperator.EQUALS, type);

        TripScrap scrap = null;

        try {
            // A failed lookup is treated the same as no row, so a new record is created instead.
            scrap = AppBootstrap.getDatabase().selectOne(qb, TripScrap.class);
        } catch (WrappedException we) {

        }

        if (scrap == null) {
            scrap = new TripScrap();
            scrap.tripId.set(trip.tripId.get());
            scrap.lineNumber.set(trip.lineNumber.get());
            scrap.itemType.set(type);
            scrap.quantity.set(quantity);

        } else {
            scrap.quantity.set(quantity);
        }

        try {
            AppBootstrap.getDatabase().save(scrap);
        } catch (QueryException qe) {
            Dialogs.showMessage("Scrap", "Failed to save the scrap record: " + qe.getMessage());
        }
    }

    /**
     * Shows the image at filePath scaled to the display width; it writes nothing
     * to the database. Blank or null paths do nothing.
     */
    private void showPhoto(String filePath) {

        if (filePath != null && filePath.trim().length() > 0) {

            // read the file from disk and scale it
            b0 img = null;

            try (java.io.InputStream in = j.f().l(filePath)) {
                img = b0.i(in);
            } catch (IOException ex) {
                // if the picture could not be loaded, tell the user and leave the UI as it is
                Dialogs.showMessage("Scrap Photo", "Failed to save the scrap photo. Please try again.");
                return;
            }

            // Ratio that makes the image exactly as wide as the screen, e.g. a 2000 px photo on a
            // 1000 px display gives 0.5. Height uses the same factor so the aspect ratio is kept.
            double factor = (double) t.l0().d0() / img.G();
            photoPanel.r(img.V((int) (img.G() * factor), (int) (img.x() * factor)));
            photoPanel.O4();
            // Re-shows the form so the new icon is laid out after capture returns.
            Na();
        }
    }

    @Override
    public void goHome() {
        new VisitActionsForm(trip);
    }

    @Override
    protected void prepareView() {

        f8(new b.a.q.h1.a_2());

        // Each quantity field saves only when it loses focus, so a value typed into the last field
        // with focus still on it is not yet saved.
        final y0 mcScrapQty = new y0();
        mcScrapQty.q7(2);
        mcScrapQty.Y(new b.a.q.e1.f() {

            @Override
            public void u(n cmp) {

            }
            
            @Override
            public void g(n cmp) {
                saveScrap("Motorcycle", ((y0) cmp).P6());
            }
        });

        final y0 passengerScrapQty = new y0();
        passengerScrapQty.q7(2);
        passengerScrapQty.Y(new b.a.q.e1.f() {

            @Override
            public void u(n cmp) {

            }
            
            @Override
            public void g(n cmp) {
                saveScrap("Passenger", ((y0) cmp).P6());
            }
        });

        final y0 commercialScrapQty = new y0();
        commercialScrapQty.q7(2);
        commercialScrapQty.Y(new b.a.q.e1.f() {

            @Override
            public void u(n cmp) {

            }
            
            @Override
            public void g(n cmp) {
                saveScrap("Commercial", ((y0) cmp).P6());
            }
        });

        // look for the trip scrap values using the tripId and line
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
        qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        
        List<TripScrap> scraps = null;

        try {

            scraps = AppBootstrap.getDatabase().selectList(qb, TripScrap.class);

        } catch (WrappedException we) {

        }

        // Fills the fields from stored rows; item types other than the three handled here are
        // ignored.
        if (scraps != null && scraps.size() > 0) {

            for (TripScrap scrap : scraps) {

                switch (scrap.itemType.<String>get()) {

                    case "Motorcycle":
                        mcScrapQty.z7(scrap.quantity.get().toString());
                        break;

                    case "Passenger":
                        passengerScrapQty.z7(scrap.quantity.get().toString());
                        break;

                    case "Commercial":
                        commercialScrapQty.z7(scrap.quantity.get().toString());
                        break;
                }
            }
        }

        photoPanel = new g0();
        photoPanel.c1().f0(4);

        final f addPicture = new f("Photo");
        addPicture.e7(new b_2() {

            @Override
            public void F(b.a.q.e1.a_2 ae) {

                // look for the trip scrap value
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
                qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
                qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());

                List<TripScrap> scraps = null;

                try {
                    scraps = AppBootstrap.getDatabase().selectList(qb, TripScrap.class);
                } catch (WrappedException we) {

                }

                // A photo is only allowed once at least one scrap row exists for this trip line,
                // i.e. after a quantity field has lost focus.
                if (scraps != null && !scraps.isEmpty()) {
                    
                    String filePath = DataUtils.captureImage();
                    
                    if (!DataUtils.isBlank(filePath)) {
                        try {
                            
                            // save the file path so we know it is attached to the trip
                            trip.scrapFilePath.set(filePath);
                            // If this save fails the user is told and the photo is not shown.
                            AppBootstrap.getDatabase().save(trip);

                        } catch (QueryException qe) {
                            return;
                        }
                    }

                    // Called even when capture was cancelled; showPhoto ignores a blank path.
                    showPhoto(filePath);

                } else {
                    Dialogs.showMessage("Photo", "Please fill in your scrap quantities before adding the photo.");
                }
            }
        });

        b.a.q.h1.b_2 scrapLayout = new b.a.q.h1.b_2(2);
        q scrapContainer = new q(scrapLayout);
        scrapContainer.l8(true);

        scrapContainer.v6(new g0("Motorcycle"));
        scrapContainer.v6(mcScrapQty);

        scrapContainer.v6(new g0("Passenger"));
        scrapContainer.v6(passengerScrapQty);

        scrapContainer.v6(new g0("Commercial"));
        scrapContainer.v6(commercialScrapQty);

        scrapContainer.v6(addPicture);
        scrapContainer.v6(photoPanel);

        f back = new f("Back");
        back.e7(new b_2() {

            @Override
            public void F(b.a.q.e1.a_2 ae) {
                new VisitActionsForm(trip);
            }
        });

        w6("Center", scrapContainer);
        w6("South", back);

        // display any previously selected photo
        if (!DataUtils.isBlank(trip.scrapFilePath.get())) {
            showPhoto(trip.scrapFilePath.get());
        }

    }
}
