package emc.userapp.jobs.forms;

import b.a.f.g;
import b.a.q.f;
import b.a.q.g0;
import b.a.q.q;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Jobs;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists open preventative jobs ordered by asset number, one button per job, plus a "New" button
 * and a "Back" button.
 */
public class PreventativeMenu extends BaseScreen {
    
    private List<Jobs> jobs;
    
    public PreventativeMenu() {
        super("Preventative", true, false);
        
        // Opening the list before the download finishes would show partial data, so the user is
        // sent home and the constructor stops before any view is built.
        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete. ");
            new HomeScreen();
            return;
        }
        
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
        qb.addCondition(Jobs.class, "jobType", ComparisonOperator.EQUALS, "Preventative");
        qb.addCondition(Jobs.class, "jobStatus", ComparisonOperator.EQUALS, "Open");
        qb.addOrderBy(Jobs.class, "assetNo");
        try {
            // A failed query is shown and leaves the list empty.
            jobs = AppBootstrap.getDatabase().findAll(qb, Jobs.class);
        } catch (WrappedException e) {
            Dialogs.showMessage("Preventative", "Failed to read the preventative jobs.");
            jobs = new ArrayList<Jobs>();
        }
        
        // The asset rows are read and the result is discarded; nothing in this class uses it.
        qb = new QueryBuilder(StatementType.SELECT, Assets.class);
        try {
            AppBootstrap.getDatabase().findAll(qb, Assets.class);
        } catch (WrappedException e) {
        }
        
        this.prepareView();
        this.W7();
    }
    
    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.a_2());
        
        q centerPanel = new q(new b.a.q.h1.b_2(2));
        centerPanel.l8(true);
        // Each handler keeps its own job, so tapping a row opens the screen for that job and not
        // the last one in the loop.
        for (Jobs job : jobs) {
            g jobButton = new g();
            jobButton.x8((String) job.jobNumber.value);
            jobButton.y8((String) job.assetNo.value);
            jobButton.z8((String) job.jobDescription.value);
            // Icons are scaled to an eighth of q2(); with q2() of 800 they come out 100 wide.
            jobButton.r(DataUtils.scaleImage(iconLoader.m("jobs.png"), q2() / 8, 0));
            jobButton.r8(new b.a.q.e1.b_2() {
                @Override
                public void F(b.a.q.e1.a_2 evt) {
                    new PreventativeScreen(job);
                }
            });
            centerPanel.v6(jobButton);
        }
        
        // This label is styled but never added to any container.
        g0 jlDesc = new g0("Description");
        jlDesc.c1().K0(0xFF6600);
        
        f newButton = new f("New");
        newButton.r(DataUtils.scaleImage(iconLoader.m("jobs.png"), q2() / 8, 0));
        newButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                // a new preventative maintenance job
                new NewPreventativeJobForm();
            }
        });
        centerPanel.v6(newButton);
        
        w6("Center", centerPanel);
        
        q bottomPanel = new q(new b.a.q.h1.a_2());
        f back = new f("Back");
        back.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                new HomeScreen();
            }
        });
        bottomPanel.w6("South", back);
        
        w6("South", bottomPanel);
    }

}
