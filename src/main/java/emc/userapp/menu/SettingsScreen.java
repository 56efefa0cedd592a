package emc.userapp.menu;

import app.config.AppSettings;
import app.dialogs.BaseScreen;

import com.codename1.components.SpanLabel;
import com.codename1.components.Switch;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.table.TableLayout;

/**
 * Settings screen with the physical scanner toggle.
 */
public class SettingsScreen extends BaseScreen {

	/**
	 * Create the settings screen and build the UI.
	 */
	public SettingsScreen() {
		// The three flags are passed as they stand to BaseScreen; the view is built before revalidate
		// runs, so revalidate sees the finished layout.
		super("Settings", true, false);
		prepareView();
		revalidate();
	}

	@Override
	protected void prepareView() {
		setLayout(new BorderLayout());

		SpanLabel debugLbl = new SpanLabel("Physical Scanner");
		Switch debugSwitch = new Switch();
		debugSwitch.setValue(AppSettings.hasPhysicalScanner());
		debugSwitch.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The switch state is read back from the event source, so the handler does not
				// depend on the local variable.
				AppSettings.setPhysicalScanner(((Switch)e.getActualComponent()).isValue());
				// Saving on every toggle keeps the stored value in step without a separate save
				// step.
				AppSettings.saveStore();
			}
		});

		// Top panel and bottom action bar
		Container topPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		topPanel.add(TableLayout.encloseIn(2, debugLbl, debugSwitch));

		// Bottom bar
		Button backBtn = new Button("Back");
		backBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				new HomeScreen();
			}
		});

		add("Center", topPanel);
		add("South", backBtn);
	}
}
