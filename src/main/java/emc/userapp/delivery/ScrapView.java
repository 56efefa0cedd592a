/*
 * Records scrap quantities for one trip line by item type ("Motorcycle", "Passenger",
 * "Commercial") and attaches one photo to the trip. prepareView builds three numeric fields
 * prefilled from the line's TripScrap rows. Each field calls saveScrap when it loses focus, which
 * updates or inserts the row for its type. The Photo button works only once at least one TripScrap
 * row exists. It captures an image, stores its path on the trip and shows it through showPhoto.
 * photoPanel is created in prepareView, so showPhoto must only run after that.
 */
package emc.userapp.delivery;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.events.FocusListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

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

public class ScrapView extends BaseScreen {

    private TripLines trip;

    /**
     * Shows the scaled photo as its icon; it is assigned in prepareView before showPhoto can run.
     */
    private Label photoPanel;

    /**
     * prepareView runs before show, so the form is complete, including any stored photo, when it
     * first appears.
     */
    public ScrapView(TripLines trip) {
        super("Scrap", true, false);
        this.trip = trip;
        prepareView();
        show();
    }

    /**
     * A blank field saves quantity 0 rather than skipping the save; text "12" saves 12.
     */
    private void saveScrap(String type, String text) {
        
        Integer quantity;

        if (DataUtils.isBlank(text)) {
            quantity = 0;
        } else {
            quantity = Integer.valueOf(text);
        }

        // Identifies the row by trip, line and type, so each type has its own record per line.
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
        qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        qb.addCondition(TripScrap.class, "itemType", ComparisonOperator.EQUALS, type);

        TripScrap scrap = null;

        try {
            // A failed lookup is treated like a missing row, so a new record is built and saved.
            scrap = AppBootstrap.getDatabase().selectOne(qb, TripScrap.class);
        } catch (WrappedException we) {

        }

        // A new record gets its key fields copied from the trip. An existing one has only its
        // quantity replaced.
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
            // Unlike the lookup, a save failure is reported to the user.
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
            Image img = null;

            try (java.io.InputStream in = FileSystemStorage.getInstance().openInputStream(filePath)) {
                img = Image.createImage(in);
            } catch (IOException ex) {
                // if the picture could not be loaded, tell the user and leave the UI as it is
                Dialogs.showMessage("Scrap Photo", "Failed to save the scrap photo. Please try again.");
                return;
            }

            // The scale keeps the aspect ratio at full display width. For example, a 1080-pixel
            // display and a 2160x1440 image give factor 0.5 and an icon of 1080x720.
            double factor = (double) Display.getInstance().getDisplayWidth() / img.getWidth();
            photoPanel.setIcon(img.scaled((int) (img.getWidth() * factor), (int) (img.getHeight() * factor)));
            photoPanel.repaint();
            // The form is shown again so the layout picks up the new icon size.
            show();
        }
    }

    @Override
    public void goHome() {
        new VisitActionsForm(trip);
    }

    @Override
    protected void prepareView() {

        setLayout(new BorderLayout());

        // Each field passes its own type name to saveScrap on focus loss, so the field last edited
        // is saved only after focus moves away.
        final TextField mcScrapQty = new TextField();
        mcScrapQty.setConstraint(TextArea.NUMERIC);
        mcScrapQty.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(Component cmp) {

            }
            
            @Override
            public void focusLost(Component cmp) {
                saveScrap("Motorcycle", ((TextField) cmp).getText());
            }
        });

        final TextField passengerScrapQty = new TextField();
        passengerScrapQty.setConstraint(TextArea.NUMERIC);
        passengerScrapQty.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(Component cmp) {

            }
            
            @Override
            public void focusLost(Component cmp) {
                saveScrap("Passenger", ((TextField) cmp).getText());
            }
        });

        final TextField commercialScrapQty = new TextField();
        commercialScrapQty.setConstraint(TextArea.NUMERIC);
        commercialScrapQty.addFocusListener(new FocusListener() {

            @Override
            public void focusGained(Component cmp) {

            }
            
            @Override
            public void focusLost(Component cmp) {
                saveScrap("Commercial", ((TextField) cmp).getText());
            }
        });

        // look for the trip scrap values using the tripId and line
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
        // Loads every scrap row of this line, to fill in the matching field for each type.
        qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
        qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());
        
        List<TripScrap> scraps = null;

        try {

            scraps = AppBootstrap.getDatabase().selectList(qb, TripScrap.class);

        } catch (WrappedException we) {

        }

        if (scraps != null && scraps.size() > 0) {

            for (TripScrap scrap : scraps) {

                // Each row fills the field for its type; a row with any other itemType is ignored.
                switch (scrap.itemType.<String>get()) {

                    case "Motorcycle":
                        mcScrapQty.setText(scrap.quantity.get().toString());
                        break;

                    case "Passenger":
                        passengerScrapQty.setText(scrap.quantity.get().toString());
                        break;

                    case "Commercial":
                        commercialScrapQty.setText(scrap.quantity.get().toString());
                        break;
                }
            }
        }

        // Centred so a photo narrower than the display sits in the middle.
        photoPanel = new Label();
        photoPanel.getAllStyles().setAlignment(Component.CENTER);

        final Button addPicture = new Button("Photo");
        addPicture.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {

                // look for the trip scrap value
                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, TripScrap.class);
                // Checks that at least one scrap row exists, which means a quantity field must
                // have lost focus before a photo can be taken.
                qb.addCondition(TripScrap.class, "tripId", ComparisonOperator.EQUALS, trip.tripId.get());
                qb.addCondition(TripScrap.class, "lineNumber", ComparisonOperator.EQUALS, trip.lineNumber.get());

                List<TripScrap> scraps = null;

                try {
                    scraps = AppBootstrap.getDatabase().selectList(qb, TripScrap.class);
                } catch (WrappedException we) {

                }

                if (scraps != null && !scraps.isEmpty()) {
                    
                    // Opens the image capture and gives back the stored file path, which is blank
                    // when nothing was captured.
                    String filePath = DataUtils.captureImage();
                    
                    if (!DataUtils.isBlank(filePath)) {
                        try {
                            
                            // save the file path so we know it is attached to the trip
                            trip.scrapFilePath.set(filePath);
                            // If this save fails the user is told and the photo is not shown.
                            AppBootstrap.getDatabase().save(trip);

                        } catch (QueryException qe) {
                            // Returning here skips showPhoto, so a photo whose path could not be
                            // saved is not displayed.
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

        // Fields appear in a fixed order, each under its label, followed by the Photo button and
        // the photo itself.
        BoxLayout scrapLayout = new BoxLayout(BoxLayout.Y_AXIS);
        Container scrapContainer = new Container(scrapLayout);
        scrapContainer.setScrollableY(true);

        scrapContainer.add(new Label("Motorcycle"));
        scrapContainer.add(mcScrapQty);

        scrapContainer.add(new Label("Passenger"));
        scrapContainer.add(passengerScrapQty);

        scrapContainer.add(new Label("Commercial"));
        scrapContainer.add(commercialScrapQty);

        scrapContainer.add(addPicture);
        scrapContainer.add(photoPanel);

        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent ae) {
                // Goes to the same screen as goHome.
                new VisitActionsForm(trip);
            }
        });

        add("Center", scrapContainer);
        add("South", back);

        // display any previously selected photo
        if (!DataUtils.isBlank(trip.scrapFilePath.get())) {
            // Shows the previously saved photo when the screen is reopened.
            showPhoto(trip.scrapFilePath.get());
        }

    }
}
