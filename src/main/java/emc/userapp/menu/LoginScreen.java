/*
 * Shows the login form with the logo image. On success it copies the user map's userId, employee
 * number and names into AppSettings and saves them; ChecklistScreen later sends that employee
 * number to the server.
 */
package emc.userapp.menu;

import java.util.Map;

import app.config.AppSettings;
import app.ui.login.LoginForm;
import app.session.AppBootstrap;

public class LoginScreen extends LoginForm {

	/**
	 * Create a login form
	 */
	public LoginScreen() {
		super(AppBootstrap.getThemeResources().getImage("logoBlack.png"), true, true, false);
	}

	@Override
	public void onLoginSuccess(Map<String, Object> user) {
		AppSettings.setUserId((String) user.get("userId"));
		AppSettings.setEmployeeNumber((String) user.get("employeeNumber"));
		AppSettings.setForenames((String) user.get("forenames"));
		AppSettings.setSurname((String) user.get("surname"));
		AppSettings.saveStore();
	}

}
