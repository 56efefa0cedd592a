/*
 * Supplies the side menu: no common items, a single Server Preferences item for guests, and for
 * admins Home, Route, Settings and two external pages. Between Route and Settings, the Checklist,
 * Preventative Jobs and Machine Day Readings items are gated by the same RouteValidator checks the
 * home screen uses. Each item's actionPerformed opens its screen, dialog or page.
 */
package emc.userapp.menu;

import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;

import emc.userapp.checklist2.RouteValidator;
import emc.userapp.checklist.ChecklistScreen;
import emc.userapp.jobs.forms.PreventativeMenu;
import emc.userapp.main.screens.readings.MachineReadingsScreen;
import app.dialogs.ServerDetailsDialog;
import app.dialogs.SideMenuItem;
import app.session.MenuSource;

import java.util.ArrayList;
import java.util.List;

public class MainMenu extends MenuSource {

	@Override
	public List<SideMenuItem> getCommonItems() {
		// No item is shared across user types; each list builds its own entries.
		return new ArrayList<>();
	}

	@Override
	public List<SideMenuItem> getAdminItems() {
		List<SideMenuItem> options = new ArrayList<>();

		options.add(new SideMenuItem("Home") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new HomeScreen();
			}
		});
		
		options.add(new SideMenuItem("Route") {
			@Override
			public void actionPerformed(ActionEvent e) {
				RouteValidator.launchForType(0);
			}
		});

		// Availability is checked when the list is built, so an item missing at that moment stays
		// missing until the list is built again.
		if (RouteValidator.isAvailableFor(1)) {
			options.add(new SideMenuItem("Checklist") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new ChecklistScreen(false);
				}
			});
		}

		if (RouteValidator.isAvailableFor(2)) {
			options.add(new SideMenuItem("Preventative Jobs") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new PreventativeMenu();
				}
			});
		}
		
		if (RouteValidator.isAvailableFor(3)) {
			options.add(new SideMenuItem("Machine Day Readings") {
				@Override
				public void actionPerformed(ActionEvent e) {
					new MachineReadingsScreen(false);
				}
			});
		}

		options.add(new SideMenuItem("Settings") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new SettingsScreen();
			}
		});

		SideMenuItem terms = new SideMenuItem("Terms & Conditions") {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Opens the page through Display.execute, the same call the privacy item uses.
				Display.getInstance().execute("https://company.example/terms-and-conditions/");
			}
		};

		options.add(terms);

		SideMenuItem policy = new SideMenuItem("Privacy Policy") {
			@Override
			public void actionPerformed(ActionEvent e) {
				Display.getInstance().execute("https://company.example/privacy-policy/");
			}
		};

		options.add(policy);

		return options;
	}

	@Override
	public List<SideMenuItem> getGuestItems() {
		List<SideMenuItem> options = new ArrayList<>();

		// Server Preferences is the only entry guests get.
		SideMenuItem serverPref = new SideMenuItem("Server Preferences") {
			@Override
			public void actionPerformed(ActionEvent e) {
				new ServerDetailsDialog();
			}
		};

		options.add(serverPref);

		return options;
	}

}
