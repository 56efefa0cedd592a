/*
 * Builds the home screen as a vertical, scrollable column of icon tiles. Route comes first and Log
 * Out last, and both are always shown. Checklist, Preventative and Machine Day Readings appear
 * between them only when RouteValidator.isAvailableFor returns true for 1, 2 and 3. Each tile acts
 * by constructing the next screen, or by starting the route flow through
 * RouteValidator.launchForType(0), as the side menu's Route item does.
 */
package emc.userapp.menu;

import com.codename1.components.MultiButton;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import emc.userapp.checklist2.RouteValidator;
import emc.userapp.checklist.ChecklistScreen;
import emc.userapp.jobs.forms.PreventativeMenu;
import emc.userapp.main.screens.readings.MachineReadingsScreen;
import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.session.AppBootstrap;
import app.store.DataUtils;

public class HomeScreen extends BaseScreen {


	/**
	 * Creates the home screen with defaults
	 */
	public HomeScreen() {
		// Same flags and order as SettingsScreen: build the view, then revalidate.
		super("Home", true, false);
		prepareView();
		revalidate();
	}



	@Override
	protected void prepareView() {
		setLayout(new BorderLayout());

		Container top = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		top.setScrollableY(true);

		MultiButton routeBtn = new MultiButton();
		routeBtn.setTextLine1("Route");
		// Every tile icon is scaled to a quarter of getWidth(), so all tiles match in size.
		routeBtn.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("truck.png"), getWidth() / 4, 0));

		routeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Uses the same type 0 as the side menu's Route item.
				RouteValidator.launchForType(0);
			}
		});

		MultiButton checklistBtn = new MultiButton();
		checklistBtn.setTextLine1("Checklist");
		checklistBtn.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("checklist.png"), getWidth() / 4, 0));

		checklistBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Passing false means Back on the checklist screen returns here rather than to the
				// route screen.
				new ChecklistScreen(false);
			}
		});


		MultiButton preventativeBtn = new MultiButton();
		preventativeBtn.setTextLine1("Preventative");
		preventativeBtn.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("machine_truck_shield.png"), getWidth() / 4, 0));

		preventativeBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new PreventativeMenu();
			}
		});

		MultiButton machineBtn = new MultiButton();
		machineBtn.setTextLine1("Machine");
		machineBtn.setTextLine2("Day Readings");
		machineBtn.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("machine_truck.png"), getWidth() / 4, 0));

		machineBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new MachineReadingsScreen(false);
			}
		});

		MultiButton logout = new MultiButton("Log Out");
		logout.setIcon(DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage("LogOutIcon.png"), getWidth() / 4, 0));

		logout.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Log Out only syncs and logs out when the logged-in setting is on; otherwise the tap
				// does nothing.
				if (AppSettings.isLoggedIn()) {
					AppBootstrap.syncAndLogOut();
				}
			}
		});

		// Tiles are added in display order, and the optional ones are checked only now, at build
		// time.
		top.add(routeBtn);

		// These availability numbers match the ones MainMenu checks, so the tiles and side menu
		// items stay in step.
		if (RouteValidator.isAvailableFor(1)) {
			top.add(checklistBtn);
		}
		
		if (RouteValidator.isAvailableFor(2)) {
			top.add(preventativeBtn);
		}
		
		if (RouteValidator.isAvailableFor(3)) {
			top.add(machineBtn);
		}

		top.add(logout);

		add("Center", top);
	}

}
