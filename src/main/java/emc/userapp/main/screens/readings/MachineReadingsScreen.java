/*
 * Shows today's machine-hour readings as a scrollable list of colored buttons sorted by asset
 * number, with a New button that opens NewReadingScreen and a Back button. The constructor fills
 * the readings field before prepareView runs, because prepareView builds one button per entry. The
 * caller's fromMenu flag decides whether Back returns to RouteScreen or HomeScreen.
 * NewReadingScreen opens this screen again after a save, so the list then shows the new end value.
 */
package emc.userapp.main.screens.readings;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import app.session.AppBootstrap;

import app.store.DataUtils;
import app.store.QueryBuilder;

import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import emc.userapp.delivery.RouteScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.MachineHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MachineReadingsScreen extends BaseScreen {

    private List<MachineHours> readings;
    /**
     * Set in the constructor and read by the Back listener; true sends Back to RouteScreen.
     */
    boolean fromMenu = false;

    public MachineReadingsScreen(boolean fromMenu) {
        super("Machine Readings", true, false);

        this.fromMenu = fromMenu;

        // Until the download finishes, the screen opens HomeScreen and returns before loading
        // readings or building its view.
        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete.");
            new HomeScreen();
            return;
        }

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, MachineHours.class);
        // Dates are compared as strings from DataUtils.formatDate, so only rows whose startDate
        // matches today's formatted date are listed.
        qb.addCondition(MachineHours.class, "startDate", ComparisonOperator.EQUALS, DataUtils.formatDate(new Date()));
        qb.addOrderBy(MachineHours.class, "assetNo");
        try {
            this.readings = AppBootstrap.getDatabase().selectList(qb, MachineHours.class);
        } catch (WrappedException e) {
            Dialogs.showMessage("Jobs", "Failed to load your jobs. Please try again.");
            // After a query failure the list is empty, so prepareView still builds the New and
            // Back buttons.
            this.readings = new ArrayList<>();
        }

        this.prepareView();
        this.revalidate();
    }

    @Override
    protected void prepareView() {

        this.setLayout(new BorderLayout());

        Container listContainerPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        listContainerPanel.setScrollableY(true);

        for (MachineHours reading : this.readings) {
            double machineStart = (Double) reading.start.value;
            double machineEnd = (Double) reading.end.value;

            boolean completed = false;

            if (machineStart != 0) {
                if (machineEnd > 0) {
                    completed = true;
                } else if (machineEnd == 0) {
                    completed = false;
                }
            }

            // The label is the asset number followed by the end reading rounded to one decimal; an
            // end of 125.46 shows as 125.5.
            String entry = (String) reading.assetNo.value + " : " + DataUtils.roundTo(machineEnd, 1);
            MultiButton readingButton = new MultiButton();
            readingButton.setTextLine1(entry);
            readingButton.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent a) {

                }
            });

            String status = null;
            String startDate = (String) reading.startDate.value;

            // A reading without an end value from an earlier day is overdue
            if (machineEnd == 0 && !startDate.equals(DataUtils.formatDate(new Date()))) {
                status = "MultiButtonRed";
            }

            // Otherwise the button is yellow when either start or end is zero and green only when
            // both are nonzero; start 120.0 with end 125.5 is green.
            if (status == null) {
                if ((machineStart != 0 && machineEnd == 0)
                        || machineStart == 0 || machineEnd == 0) {
                    status = "MultiButtonYellow";
                } else {
                    status = "MultiButtonGreen";
                }
            }

            // The status string is a theme UIID, so the color comes from the theme style of that
            // name.
            readingButton.setUIID(status);
            listContainerPanel.add(readingButton);

        }

        Button newButton = new Button("New");
        newButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent a) {
                new NewReadingScreen();
            }
        });
        listContainerPanel.add(newButton);

        this.add("Center", listContainerPanel);

        Container footerPanel = new Container(new BorderLayout());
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
        footerPanel.add("South", backButton);
        this.add("South", footerPanel);
    }
}
