package emc.userapp.menu;

import b.a.f.g;
import b.a.q.q;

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
		// Same flags and order as SettingsScreen: build the view, then W7.
		super("Home", true, false);
		prepareView();
		W7();
	}



	@Override
	protected void prepareView() {
		f8(new b.a.q.h1.a_2());

		// Two-column grid of tiles.
		q top = new q(new b.a.q.h1.b_2(2));
		top.l8(true);

		g routeBtn = new g();
		routeBtn.x8("Route");
		// Every tile icon is scaled to a quarter of q2(), so all tiles match in size.
		routeBtn.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("truck.png"), q2() / 4, 0));

		routeBtn.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				RouteValidator.launchForType(0);
			}
		});

		g checklistBtn = new g();
		checklistBtn.x8("Checklist");
		checklistBtn.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("checklist.png"), q2() / 4, 0));

		checklistBtn.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				new ChecklistScreen(false);
			}
		});


		g preventativeBtn = new g();
		preventativeBtn.x8("Preventative");
		preventativeBtn.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("machine_truck_shield.png"), q2() / 4, 0));

		preventativeBtn.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				new PreventativeMenu();
			}
		});

		g machineBtn = new g();
		machineBtn.x8("Machine");
		// This tile's label is split over two lines, as "Machine" and "Day Readings".
		machineBtn.y8("Day Readings");
		machineBtn.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("machine_truck.png"), q2() / 4, 0));

		machineBtn.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				new MachineReadingsScreen(false);
			}
		});

		g logout = new g("Log Out");
		logout.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("LogOutIcon.png"), q2() / 4, 0));

		logout.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				// Log Out only syncs and logs out when the logged-in setting is on; otherwise the tap
				// does nothing.
				if (AppSettings.isLoggedIn()) {
					AppBootstrap.syncAndLogOut();
				}
			}
		});

		// Tiles are added in a fixed order: Route first, then types 1, 2 and 3 when available,
		// then Log Out last.
		top.v6(routeBtn);

		// Type numbers match the side menu in MainMenu.
		if (RouteValidator.isAvailableFor(1)) {
			top.v6(checklistBtn);
		}
		
		if (RouteValidator.isAvailableFor(2)) {
			top.v6(preventativeBtn);
		}
		
		if (RouteValidator.isAvailableFor(3)) {
			top.v6(machineBtn);
		}

		top.v6(logout);

		w6("Center", top);
	}

}
