package emc.userapp.main.screens.readings;

import b.a.q.q;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import app.session.AppBootstrap;

import app.store.DataUtils;
import app.store.QueryBuilder;

import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import emc.userapp.delivery.RouteScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.MachineHours;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists today's machine hour readings, coloured by state, with a button to start a new reading.
 */
public class MachineReadingsScreen extends BaseScreen {

    private List<MachineHours> readings;
    boolean fromMenu = false;

    /**
     * fromMenu decides where Back goes: RouteScreen when true, HomeScreen otherwise.
     */
    public MachineReadingsScreen(boolean fromMenu) {
        super("Machine Readings", true, false);

        this.fromMenu = fromMenu;

        // Bail out before querying while the download runs, since the local tables may be partly
        // filled.
        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete.");
            new HomeScreen();
            return;
        }

        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, MachineHours.class);
        // Only readings whose startDate matches today's formatted date are loaded, so older open
        // readings never appear here.
        qb.addCondition(MachineHours.class, "startDate", ComparisonOperator.EQUALS, DataUtils.formatDate(new Date()));
        qb.addOrderBy(MachineHours.class, "assetNo");
        try {
            this.readings = AppBootstrap.getDatabase().selectList(qb, MachineHours.class);
        } catch (WrappedException e) {
            Dialogs.showMessage("Jobs", "Failed to load your jobs. Please try again.");
            this.readings = new ArrayList<>();
        }

        this.prepareView();
        this.W7();
    }

    @Override
    protected void prepareView() {

        this.f8(new b.a.q.h1.a_2());

        q listContainerPanel = new q(new b.a.q.h1.b_2(2));
        listContainerPanel.l8(true);

        for (MachineHours reading : this.readings) {
            // The casts assume start and end are never null; a null value would throw on unboxing.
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

            // Shows the end value rounded to one place, e.g. end 123.46 gives "A1 : 123.5"; an
            // open reading shows 0.
            String entry = (String) reading.assetNo.value + " : " + DataUtils.roundTo(machineEnd, 1);
            b.a.f.g readingButton = new b.a.f.g();
            readingButton.x8(entry);
            readingButton.r8(new b.a.q.e1.b_2() {

                @Override
                public void F(b.a.q.e1.a_2 a) {

                }
            });

            String status = null;
            String startDate = (String) reading.startDate.value;

            // A reading without an end value from an earlier day is overdue
            if (machineEnd == 0 && !startDate.equals(DataUtils.formatDate(new Date()))) {
                status = "MultiButtonRed";
            }

            if (status == null) {
                // Any zero in start or end makes the row yellow; green needs both to be non-zero.
                if ((machineStart != 0 && machineEnd == 0)
                        || machineStart == 0 || machineEnd == 0) {
                    status = "MultiButtonYellow";
                } else {
                    status = "MultiButtonGreen";
                }
            }

            readingButton.U5(status);
            listContainerPanel.v6(readingButton);

        }

        b.a.q.f newButton = new b.a.q.f("New");
        newButton.e7(new b.a.q.e1.b_2() {

            @Override
            public void F(b.a.q.e1.a_2 a) {
                new NewReadingScreen();
            }
        });
        listContainerPanel.v6(newButton);

        this.w6("Center", listContainerPanel);

        q footerPanel = new q(new b.a.q.h1.a_2());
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
        footerPanel.w6("South", backButton);
        this.w6("South", footerPanel);
    }
}
