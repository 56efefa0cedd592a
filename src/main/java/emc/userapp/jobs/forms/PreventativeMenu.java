/*
 * Lists the open preventative jobs, ordered by asset number, as tappable buttons. The constructor
 * first checks that the data download has finished; if it has not, it opens the home screen
 * instead. Otherwise it queries the local database, builds the view with prepareView and
 * revalidates. Each job button opens a PreventativeScreen for that job. The "New" button opens a
 * NewPreventativeJobForm, and "Back" returns to HomeScreen.
 */
package emc.userapp.jobs.forms;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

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

public class PreventativeMenu extends BaseScreen {
    
    /**
     * Set in the constructor before prepareView runs, so the loop in prepareView gets a list and
     * never null; it stays null only when the constructor returns early.
     */
    private List<Jobs> jobs;
    
    public PreventativeMenu() {
        super("Preventative", true, false);
        
        // Returning here skips the queries and prepareView, so the screen is never built while the
        // download is still running.
        if (!AppBootstrap.isDownloadComplete()) {
            Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete. ");
            new HomeScreen();
            return;
        }
        
        // Both conditions must match, so only jobs that are of type "Preventative" and have status
        // "Open" are listed.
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
        
        qb = new QueryBuilder(StatementType.SELECT, Assets.class);
        try {
            AppBootstrap.getDatabase().findAll(qb, Assets.class);
        } catch (WrappedException e) {
        }
        
        // prepareView must come after the job query, because it iterates jobs.
        this.prepareView();
        this.revalidate();
    }
    
    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());
        
        Container centerPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        centerPanel.setScrollableY(true);
        // An empty list gives a panel holding only the "New" button.
        for (Jobs job : jobs) {
            MultiButton jobButton = new MultiButton();
            jobButton.setTextLine1((String) job.jobNumber.value);
            jobButton.setTextLine2((String) job.assetNo.value);
            jobButton.setTextLine3((String) job.jobDescription.value);
            // Icons are scaled to an eighth of getWidth(); with a width of 800 they come out 100 wide.
            jobButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("jobs.png"), getWidth() / 8, 0));
            jobButton.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    // The job variable is captured per loop pass, so each button opens its own
                    // job.
                    new PreventativeScreen(job);
                }
            });
            centerPanel.add(jobButton);
        }
        
        Label jlDesc = new Label("Description");
        jlDesc.getAllStyles().setFgColor(0xFF6600);
        
        Button newButton = new Button("New");
        newButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("jobs.png"), getWidth() / 8, 0));
        newButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // a new preventative maintenance job
                new NewPreventativeJobForm();
            }
        });
        // It is added after the loop, so it sits below the last job in the scrolling panel.
        centerPanel.add(newButton);
        
        add("Center", centerPanel);
        
        // The bottom panel sits outside the scrolling centre, so Back stays visible however many
        // jobs are listed.
        Container bottomPanel = new Container(new BorderLayout());
        Button back = new Button("Back");
        back.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                new HomeScreen();
            }
        });
        bottomPanel.add("South", back);
        
        add("South", bottomPanel);
    }

}
