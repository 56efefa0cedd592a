package emc.userapp.menu;

import b.a.f.i;
import b.a.f.j;
import b.a.q.f;
import b.a.q.q;

import app.config.AppSettings;
import app.dialogs.BaseScreen;

/**
 * Settings screen with the physical scanner toggle.
 */
public class SettingsScreen extends BaseScreen {

	/**
	 * Create the settings screen and build the UI.
	 */
	public SettingsScreen() {
		// The three flags are passed as they stand to BaseScreen; the view is built before W7
		// runs, so W7 sees the finished layout.
		super("Settings", true, false);
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {
		f8(new b.a.q.h1.a_2());

		i debugLbl = new i("Physical Scanner");
		j debugSwitch = new j();
		debugSwitch.r7(AppSettings.hasPhysicalScanner());
		debugSwitch.I6(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				// The switch state is read back from the event source, so the handler does not
				// depend on the local variable.
				AppSettings.setPhysicalScanner(((j)e.b()).k7());
				// Saving on every toggle keeps the stored value in step without a separate save
				// step.
				AppSettings.saveStore();
			}
		});

		// Top panel and bottom action bar
		q topPanel = new q(new b.a.q.h1.b_2(2));
		topPanel.v6(b.a.q.m1.a_2.r(2, debugLbl, debugSwitch));

		// Bottom bar
		f backBtn = new f("Back");
		backBtn.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 e) {
				new HomeScreen();
			}
		});

		w6("Center", topPanel);
		w6("South", backBtn);
	}
}
