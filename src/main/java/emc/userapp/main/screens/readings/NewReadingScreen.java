/*
 * Lets the user pick an asset, enter its current machine-hour reading in a dialog and save it as a
 * MachineHours row. The OK button built in prepareView creates an unsaved reading whose start is
 * the asset's last reading and passes it to showReadingDialog. That dialog checks the entered
 * value against the start and the asset's maximum allowed difference before setting the end fields
 * and saving. After a save it opens MachineReadingsScreen, passing fromMenu on. The String
 * constructor preselects an asset and presses OK itself, so the dialog opens straight away.
 */
package emc.userapp.main.screens.readings;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.SelectionField;

import app.session.AppBootstrap;

import app.store.DataUtils;
import app.store.QueryBuilder;

import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.util.MathUtil;
import com.codename1.util.StringUtil;

import emc.userapp.main.screens.assets.AssetDropdowns;
import emc.userapp.delivery.RouteScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.Assets;
import emc.userapp.tables.MachineHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewReadingScreen extends BaseScreen {

    /**
     * Loaded by either constructor before prepareView, which hands it to AssetDropdowns; empty
     * when the query fails.
     */
    private List<Assets> assets;
    private SelectionField assetDropdown;
    private Button okButton;
    /**
     * False for the no-argument constructor and true for the asset constructor; decides where Back
     * goes and is passed to MachineReadingsScreen after a save.
     */
    private boolean fromMenu = false;

    public NewReadingScreen() {

        super("Machine Reading", true, false);
        this.fromMenu = false;
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Assets.class);
        try {
            this.assets = AppBootstrap.getDatabase().selectList(qb, Assets.class);
        } catch (WrappedException e) {
            Dialogs.showMessage("Assets", "Failed to load your assets. Please try again.");
            this.assets = new ArrayList<>();
        }

        this.prepareView();
        this.revalidate();
    }

    /**
     * Shows a dialog for one reading's end value; the reading is changed and saved only when OK
     * passes every check, and Cancel just closes the dialog, leaving the reading unsaved.
     */
    private void showReadingDialog(final MachineHours reading) {
        final Dialog dialog = new Dialog("Machine Reading");
        dialog.setLayout(new BorderLayout());

        Label readingLabel = new Label("Reading");
        final TextField readingInput = new TextField() {

            @Override
            protected void focusGained() {
                // Clear a zero placeholder so the user can type straight away
                if (getText().equalsIgnoreCase("0.0") || getText().equalsIgnoreCase("0")) {
                    this.setText("");
                }

                super.focusGained();
            }

            @Override
            public void setText(String text) {
                // Commas become dots, so a reading set as "12,5" is stored as "12.5" and can be
                // parsed by Double.valueOf in the OK handler; the screen is revalidated after each
                // change.
                super.setText(StringUtil.replaceAll(text, ",", "."));

                NewReadingScreen.this.revalidate();
            }
        };
        readingInput.setConstraint(TextArea.DECIMAL);

        // An existing nonzero end value is shown for editing; otherwise the "0.0" placeholder that
        // focusGained clears.
        if (reading.end.value != null && ((Double) reading.end.value).doubleValue() != 0.0) {
            readingInput.setText(String.valueOf(reading.end.value));
        } else {
            readingInput.setText("0.0");
        }

        Container contentPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        contentPanel.setScrollableY(true);
        contentPanel.add(readingLabel);
        contentPanel.add(readingInput);

        dialog.addComponent("Center", contentPanel);

        Container commandArea = new Container(new GridLayout(2));
        commandArea.setUIID("DialogCommandArea");

        Button okButton = new Button("OK");
        okButton.setUIID("DialogButton");
        okButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {

                if (DataUtils.isBlank(readingInput.getText())) {
                    Dialogs.showMessage("Machine Reading", "Please enter the machine reading.");
                    return;
                } else {
                    // A positive entry below the start reading is refused: start 150.0 with entry
                    // 140 shows the message, while an entry of 0 skips this check.
                    if (Double.valueOf(readingInput.getText()) > 0.0) {
                        if ((Double) reading.start.value > Double.valueOf(readingInput.getText())) {
                            Dialogs.showMessage("Machine Reading", "The entered reading value should be equal or greater than " + reading.start.value);
                            return;
                        }

                    }
                }

                QueryBuilder assetQuery = new QueryBuilder(StatementType.SELECT, Assets.class);
                assetQuery.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, (String) reading.assetNo.value);

                Assets selectedAsset = null;

                try {
                    selectedAsset = AppBootstrap.getDatabase().selectOne(assetQuery, Assets.class);
                } catch (WrappedException e) {
                }

                // The asset's maxReading is the largest allowed change from the last reading; null
                // is treated as 0.0, which turns the check below off.
                Double maxDifference = (Double) selectedAsset.maxReading.getValue();
                 maxDifference = maxDifference == null ?0.0:maxDifference;

                Double enteredReading = Double.valueOf(readingInput.getText());
                // The difference is made absolute, so entries below the start are measured the
                // same way as entries above it.
                enteredReading = enteredReading - (Double) reading.start.value;

                if(enteredReading < 0.0){
                    enteredReading = enteredReading * -1.0;
                }

               // Round the difference to two decimal places
               double shift = MathUtil.pow(10.0, 2.0);
               // Start 100.0 and entry 112.347 give 12.347; times 100 that is 1234.7, which rounds
               // to 1235 and divides back to 12.35.
               double doubleVal = MathUtil.round(enteredReading * shift);
               enteredReading = doubleVal / shift;

                // A zero difference or a maxDifference of 0 always passes; a difference of 12.35
                // against a max of 10.0 is refused and nothing is saved.
                if(enteredReading != 0 &&  maxDifference>0.0 && enteredReading > maxDifference ){
                Dialogs.showMessage("Machine Reading", "The difference between the last asset reading and this reading is " + enteredReading + " which is greater than the max difference of " + maxDifference+ ". Please contact the Office to get the latest reading.");
                return;
                }


                try {
                    // End value, date and time are set only after validation passes, so a refused
                    // entry leaves the reading unchanged.
                    reading.end.setValue(Double.valueOf(readingInput.getText()));
                    reading.endDate.setValue(DataUtils.formatDate(new Date()));
                    reading.endTime.setValue(DataUtils.formatTime(new Date()));
                    AppBootstrap.getDatabase().save(reading);
                } catch (QueryException e) {
                    System.out.println("Failed");
                    return;
                }

                // A failed save (shown by the database) keeps the dialog open, so OK can be tried
                // again.
                dialog.dispose();
                // Reopening the list passes fromMenu on, so that screen's Back goes to the same
                // place as this one's.
                new MachineReadingsScreen(fromMenu);
            }
        });

        Button cancelButton = new Button("Cancel");
        cancelButton.setUIID("DialogButton");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                dialog.dispose();
            }
        });

        commandArea.addComponent(okButton);
        commandArea.addComponent(cancelButton);
        dialog.addComponent("South", commandArea);
        dialog.show();
    }

    @Override
    protected void prepareView() {

        this.setLayout(new BorderLayout());

        Container jobReadingPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        jobReadingPanel.setScrollableY(true);

        // Keyed by assetNo, so getSelectedKey in the OK handler returns the chosen asset number.
        this.assetDropdown = AssetDropdowns.buildDropdown(this.assets);

        Component label = new Label("Select Asset");
        label.getAllStyles().setFgColor(0xff6600);
        jobReadingPanel.setScrollableY(true);
        jobReadingPanel.add(label);
        jobReadingPanel.add(this.assetDropdown);

        this.add("Center", jobReadingPanel);
        Container footerPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        jobReadingPanel.setScrollableY(true);


        this.okButton = new Button("OK");
        this.okButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent a) {

                if (DataUtils.isBlank(assetDropdown.getSelectedKey())) {
                    Dialogs.showMessage("Select Asset", "Please select asset.");
                    return;
                }

                QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Assets.class);
                qb.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, assetDropdown.getSelectedKey());

                Assets existingAsset = null;

                try {
                    existingAsset = AppBootstrap.getDatabase().selectOne(qb, Assets.class);
                } catch (WrappedException e) {

                }

                // The chosen number is looked up again, so only an asset found in the Assets table
                // can get a reading.
                if (existingAsset == null) {
                    Dialogs.showMessage("Select Asset", "You may not create a job for an asset that does not exist in EMC.");
                    return;
                }

                QueryBuilder assetQuery = new QueryBuilder(StatementType.SELECT, Assets.class);
                assetQuery.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, assetDropdown.getSelectedKey());

                Assets asset = null;

                try {
                    asset = AppBootstrap.getDatabase().selectOne(assetQuery, Assets.class);
                } catch (WrappedException e) {
                    Dialogs.showMessage("Assets", "Failed to load selected asset. Please try again.");
                    return;
                }

                // The new reading starts at the asset's last reading, stamped with today's date
                // and time; its end fields are left for the dialog to fill.
                MachineHours reading = new MachineHours();
                reading.assetNo.setValue((String) asset.assetNo.value);
                reading.start.setValue(asset.lastReading.value);
                reading.startDate.setValue(DataUtils.formatDate(new Date()));
                reading.startTime.setValue(DataUtils.formatTime(new Date()));

                showReadingDialog(reading);
            }
        });
        footerPanel.add(this.okButton);
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent a) {
                if (fromMenu) {
                    new RouteScreen();
                } else {
                    new HomeScreen();
                }
            }
        });
        footerPanel.add(backButton);

        this.add("South", footerPanel);
    }

    /**
     * Opens with the given asset number preselected and simulates a press and release of OK, which
     * runs the OK handler as a tap would and opens the reading dialog at once; fromMenu is true,
     * so Back goes to RouteScreen.
     */
    public NewReadingScreen(String assetId) {

        super("Machine Reading", true, false);

        this.fromMenu = true;

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Assets.class);
        try {
            this.assets = AppBootstrap.getDatabase().selectList(qb, Assets.class);
        } catch (WrappedException e) {
            Dialogs.showMessage("Assets", "Failed to load your assets. Please try again.");
            this.assets = new ArrayList<>();
        }

        this.prepareView();
        this.revalidate();

        if (this.assetDropdown != null) {
            // This must run after prepareView, which creates assetDropdown and okButton.
            this.assetDropdown.selectValue(assetId);
            this.okButton.pressed();
            this.okButton.released();
        }
    }

}
