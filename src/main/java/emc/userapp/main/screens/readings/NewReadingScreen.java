package emc.userapp.main.screens.readings;

import b.a.q.g0;
import b.a.q.q;
import b.a.q.s;
import b.a.q.y0;

import b.a.r.i;
import b.a.r.l;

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

import emc.userapp.main.screens.assets.AssetDropdowns;
import emc.userapp.delivery.RouteScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.Assets;
import emc.userapp.tables.MachineHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class NewReadingScreen extends BaseScreen {

    private List<Assets> assets;
    private SelectionField assetDropdown;
    private b.a.q.f okButton;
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
        this.W7();
    }

    /**
     * Asks for the end reading of the given record, checks it against start and the asset's
     * maximum difference, then saves and returns to the list.
     */
    private void showReadingDialog(final MachineHours reading) {
        final s dialog = new s("Machine Reading");
        dialog.f8(new b.a.q.h1.a_2());

        g0 readingLabel = new g0("Reading");
        final y0 readingInput = new y0() {

            @Override
            protected void W0() {
                // Clear a zero placeholder so the user can type straight away
                if (P6().equalsIgnoreCase("0.0") || P6().equalsIgnoreCase("0")) {
                    this.z7("");
                }

                super.W0();
            }

            @Override
            public void z7(String text) {
                // Commas become dots so values typed with a decimal comma still parse with
                // Double.valueOf.
                super.z7(l.a(text, ",", "."));

                NewReadingScreen.this.W7();
            }
        };
        readingInput.q7(5);

        // A null or zero end value shows the placeholder "0.0" instead.
        if (reading.end.value != null && ((Double) reading.end.value).doubleValue() != 0.0) {
            readingInput.z7(String.valueOf(reading.end.value));
        } else {
            readingInput.z7("0.0");
        }

        q contentPanel = new q(new b.a.q.h1.b_2(2));
        contentPanel.l8(true);
        contentPanel.v6(readingLabel);
        contentPanel.v6(readingInput);

        dialog.z6("Center", contentPanel);

        q commandArea = new q(new b.a.q.h1.g(2));
        commandArea.U5("DialogCommandArea");

        b.a.q.f okButton = new b.a.q.f("OK");
        okButton.U5("DialogButton");
        okButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {

                if (DataUtils.isBlank(readingInput.P6())) {
                    Dialogs.showMessage("Machine Reading", "Please enter the machine reading.");
                    return;
                } else {
                    // Only a positive entry is compared with start; zero or a negative value skips
                    // this check.
                    if (Double.valueOf(readingInput.P6()) > 0.0) {
                        // Start is unboxed here and below, so it must not be null.
                        if ((Double) reading.start.value > Double.valueOf(readingInput.P6())) {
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

                // selectedAsset stays null when the lookup throws or finds nothing, and this line
                // would then fail; a null maxReading counts as 0.0.
                Double maxDifference = (Double) selectedAsset.maxReading.getValue();
                 maxDifference = maxDifference == null ?0.0:maxDifference;

                Double enteredReading = Double.valueOf(readingInput.P6());
                // The check uses the size of the gap, so a reading below start is measured by its
                // absolute difference.
                enteredReading = enteredReading - (Double) reading.start.value;

                if(enteredReading < 0.0){
                    enteredReading = enteredReading * -1.0;
                }

               // Round the difference to two decimal places
               double shift = i.j(10.0, 2.0);
               // Example: a difference of 12.345 times 100 is 1234.5, rounded by i.k and divided
               // back to 12.35 or 12.34.
               double doubleVal = i.k(enteredReading * shift);
               enteredReading = doubleVal / shift;

                // A maxReading of 0 or less turns the limit off, as does a zero difference.
                if(enteredReading != 0 &&  maxDifference>0.0 && enteredReading > maxDifference ){
                Dialogs.showMessage("Machine Reading", "The difference between the last asset reading and this reading is " + enteredReading + " which is greater than the max difference of " + maxDifference+ ". Please contact the Office to get the latest reading.");
                return;
                }


                try {
                    // Saves the value as typed, not the rounded difference, with today's date and
                    // time as the end stamp.
                    reading.end.setValue(Double.valueOf(readingInput.P6()));
                    reading.endDate.setValue(DataUtils.formatDate(new Date()));
                    reading.endTime.setValue(DataUtils.formatTime(new Date()));
                    AppBootstrap.getDatabase().save(reading);
                } catch (QueryException e) {
                    System.out.println("Failed");
                    return;
                }

                // A failed save (shown by the database) keeps the dialog open, so OK can be tried
                // again.
                dialog.N8();
                // Opening a new MachineReadingsScreen reloads today's readings, so the saved one
                // shows up.
                new MachineReadingsScreen(fromMenu);
            }
        });

        b.a.q.f cancelButton = new b.a.q.f("Cancel");
        cancelButton.U5("DialogButton");
        cancelButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                dialog.N8();
            }
        });

        commandArea.y6(okButton);
        commandArea.y6(cancelButton);
        dialog.z6("South", commandArea);
        dialog.Na();
    }

    @Override
    protected void prepareView() {

        this.f8(new b.a.q.h1.a_2());

        q jobReadingPanel = new q(new b.a.q.h1.b_2(2));
        jobReadingPanel.l8(true);

        this.assetDropdown = AssetDropdowns.buildDropdown(this.assets);

        b.a.q.n label = new g0("Select Asset");
        label.c1().K0(0xff6600);
        jobReadingPanel.l8(true);
        jobReadingPanel.v6(label);
        jobReadingPanel.v6(this.assetDropdown);

        this.w6("Center", jobReadingPanel);
        q footerPanel = new q(new b.a.q.h1.b_2(2));
        jobReadingPanel.l8(true);


        this.okButton = new b.a.q.f("OK");
        this.okButton.e7(new b.a.q.e1.b_2() {

            @Override
            public void F(b.a.q.e1.a_2 a) {

                // A blank key means no asset was picked; no query is run.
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

                // Stops when the picked key has no Assets row, so the record below always has a
                // real asset.
                if (existingAsset == null) {
                    Dialogs.showMessage("Select Asset", "You may not create a job for an asset that does not exist in EMC.");
                    return;
                }

                // The same asset is read a second time; only this lookup reports a load failure.
                QueryBuilder assetQuery = new QueryBuilder(StatementType.SELECT, Assets.class);
                assetQuery.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, assetDropdown.getSelectedKey());

                Assets asset = null;

                try {
                    asset = AppBootstrap.getDatabase().selectOne(assetQuery, Assets.class);
                } catch (WrappedException e) {
                    Dialogs.showMessage("Assets", "Failed to load selected asset. Please try again.");
                    return;
                }

                // The new reading starts at the asset's lastReading and today's date and time; it
                // is stored only once the dialog's OK saves it.
                MachineHours reading = new MachineHours();
                reading.assetNo.setValue((String) asset.assetNo.value);
                reading.start.setValue(asset.lastReading.value);
                reading.startDate.setValue(DataUtils.formatDate(new Date()));
                reading.startTime.setValue(DataUtils.formatTime(new Date()));

                showReadingDialog(reading);
            }
        });
        footerPanel.v6(this.okButton);
        b.a.q.f backButton = new b.a.q.f("Back");
        backButton.e7(new b.a.q.e1.b_2() {

            @Override
            public void F(b.a.q.e1.a_2 a) {
                if (fromMenu) {
                    new RouteScreen();
                } else {
                    new HomeScreen();
                }
            }
        });
        footerPanel.v6(backButton);

        this.w6("South", footerPanel);
    }

    /**
     * Opens with assetId already chosen and sets fromMenu so Back returns to RouteScreen.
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
        this.W7();

        // Runs after prepareView has built the dropdown and the OK button that this block relies
        // on.
        if (this.assetDropdown != null) {
            this.assetDropdown.selectValue(assetId);
            this.okButton.u7();
            this.okButton.v7();
        }
    }

}
