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



	@SuppressWarnings("unused")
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

		g comingSoon0 = new g();
		comingSoon0.x8("Checklist");
		comingSoon0.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("checklist.png"), q2() / 4, 0));

		comingSoon0.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				@SuppressWarnings("unused")
				ChecklistScreen checklist = new ChecklistScreen(false);
			}
		});


		g comingSoon2 = new g();
		comingSoon2.x8("Preventative");
		comingSoon2.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("machine_truck_shield.png"), q2() / 4, 0));

		comingSoon2.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				@SuppressWarnings("unused")
				PreventativeMenu preventative = new PreventativeMenu();
			}
		});

		g comingSoon1 = new g();
		comingSoon1.x8("Machine");
		// This tile's label is split over two lines, as "Machine" and "Day Readings".
		comingSoon1.y8("Day Readings");
		comingSoon1.r(DataUtils.scaleImage(AppBootstrap.getThemeResources().m("machine_truck.png"), q2() / 4, 0));

		comingSoon1.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				@SuppressWarnings("unused")
				MachineReadingsScreen machineReadings = new MachineReadingsScreen(false);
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
			top.v6(comingSoon0);
		}
		
		if (RouteValidator.isAvailableFor(2)) {
			top.v6(comingSoon2);
		}
		
		if (RouteValidator.isAvailableFor(3)) {
			top.v6(comingSoon1);
		}

		top.v6(logout);

		w6("Center", top);
	}

}
