/*
 * Splash screen that shows preview.jpg, passing it and the value 3 to SplashForm.
 */
package emc.userapp.menu;

import app.ui.splash.SplashForm;
import app.session.AppBootstrap;

public class PreviewScreen extends SplashForm {

	/**
	 * Initialize the splash screen
	 */
	public PreviewScreen() {
		super(AppBootstrap.getThemeResources().getImage("preview.jpg"), 3);
	}

}
