/*
 * Abstract login screen: subclasses supply onLoginSuccess, and this class builds the logo, the
 * email and password fields, and the log-in, forgot-password and optional register buttons. With
 * auto-login enabled, saved usernames feed the email field's completions, and a matching stored
 * password is filled in as the address changes. Log in checks the server host settings and both
 * fields, then sends the credentials, the device key and the two constructor flags to the server.
 * On success it stores the credentials and session, calls the subclass hook, starts the session
 * and opens the next screen. Failures end in a message dialog and leave the form open.
 */
package app.ui.login;

import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.SanitizedTextField;
import app.dialogs.ServerDetailsDialog;
import subscriptions.NavigationState;
import app.session.AppBootstrap;
import app.soap.SoapRequest;
import app.store.DataUtils;

import com.codename1.ui.AutoCompleteTextField;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.events.DataChangedListener;
import com.codename1.ui.layouts.BoxLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LoginForm extends BaseScreen {

    private TextField emailField;
    private SanitizedTextField passwordField;
    private SavedLogins savedLogins;
    private Image logo;
    /**
     * Private and never reassigned, so every login uses this server procedure.
     */
    private String loginProcedure = "APP_LOGIN";
    /**
     * Set once by the constructor and sent unchanged as the "count" and "check" request
     * parameters.
     */
    private boolean countFlag;
    private boolean checkFlag;

    public LoginForm(Image logoImg, boolean licenseFlg, boolean countFlg, boolean checkLicense) {
        super("Login", licenseFlg, false);
        logo = logoImg;
        countFlag = countFlg;
        checkFlag = checkLicense;
        // The fields are assigned first because prepareView and its button handlers read the logo
        // and the flags.
        prepareView();
        revalidate();
    }

    @Override
    protected void prepareView() {
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        setScrollableY(true);

        Component logoLabel;
        int storageStatus = DataUtils.getStorageStatus();
        // A storage status of 0 scales the logo from half the form height with mode 1. Any other
        // status uses three-fifths of the width with mode 0, for example a width of 1080 gives
        // 1080 / 5 * 3 = 648.
        if (storageStatus == 0) {
            logoLabel = new Label(DataUtils.scaleImage(logo, getHeight() / 2, 1));
        } else {
            logoLabel = new Label(DataUtils.scaleImage(logo, getWidth() / 5 * 3, 0));
        }
        logoLabel.getAllStyles().setAlignment(Component.CENTER);
        Container logoRow = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        logoRow.add(logoLabel);

        Label emailLabel = new Label("Email Address");
        emailLabel.setUIID("EMCLoginLogo");

        if (AppBootstrap.isAutoLoginEnabled()) {
            savedLogins = new SavedLogins();
            List<String> usernames = savedLogins.keys();
            if (usernames != null && !usernames.isEmpty()) {
                String[] listItems = new String[usernames.size()];
                for (int i = 0; i < usernames.size(); i++) {
                    listItems[i] = usernames.get(i);
                }
                emailField = new AutoCompleteTextField(listItems);
                emailField.setConstraint(TextArea.EMAILADDR);
            }
        }
        if (emailField == null) {
            emailField = new TextField();
            emailField.setConstraint(TextArea.EMAILADDR);
        }
        // Fill in the stored password when a known email address is entered
        emailField.addDataChangedListener(new DataChangedListener() {
            @Override
            public void dataChanged(int type, int index) {
                // Auto-login is checked again at each change; savedLogins is only built when
                // auto-login was enabled during prepareView.
                if (AppBootstrap.isAutoLoginEnabled()) {
                    String email = emailField.getText();
                    if (!DataUtils.isBlank(email)) {
                        String password = savedLogins.lookup(email);
                        // lookup returns an empty string for an unknown address, so the password
                        // is only overwritten for a saved address and is otherwise left as typed.
                        if (!DataUtils.isBlank(password)) {
                            // passwordField is read when the listener fires, and by then
                            // prepareView has assigned it further down.
                            passwordField.setText(password);
                        }
                    }
                }
            }
        });
        emailField.setHint("Email Address");

        Label passwordLabel = new Label("Password");
        passwordLabel.setUIID("EMCLoginLogo");

        passwordField = new SanitizedTextField();
        passwordField.setConstraint(TextArea.PASSWORD);
        passwordField.setHint("Password");
        Button loginButton = new Button("Log In");
        loginButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (!AppBootstrap.isSyncCompleted()) {
                    AppBootstrap.checkLicense();
                }
                // Host, port and app id must all be set; otherwise the server details dialog opens
                // and this attempt ends without a request.
                if (DataUtils.isBlank(AppBootstrap.getServerHost()) || DataUtils.isBlank(AppBootstrap.getServerPort()) || DataUtils.isBlank(AppBootstrap.getServerAppId())) {
                    Dialogs.showMessage("Host Details", "Please set host details first.");
                    new ServerDetailsDialog();
                    return;
                }
                if (DataUtils.isBlank(emailField.getText())) {
                    Dialogs.showMessage("Email Address", "Please enter your Email Address");
                    return;
                }
                if (DataUtils.isBlank(passwordField.getText())) {
                    Dialogs.showMessage("Password", "Please enter your Password");
                    return;
                }
                // Each outcome disposes this dialog: the error and connection branches do so
                // before showing their message, the success branch after starting the session.
                Dialog progress = DataUtils.showBlockingProgress();
                Map<String, Object> params = new HashMap<>();
                params.put("username", emailField.getText());
                params.put("password", passwordField.getText());
                params.put("loginId", DataUtils.buildDeviceKey(true));
                params.put("count", countFlag);
                params.put("check", checkFlag);
                SoapRequest soap = SoapRequest.create(true);
                List<Map<String, Object>> result = soap.requestWithFlag(loginProcedure, true, params);
                if (soap.getResultCode() == 1 && result != null) {
                    Map<String, Object> row = result.get(0);
                    // A login that the server rejects still returns result code 1, with the reason
                    // in the "error" field of the first row.
                    if (row.containsKey("error")) {
                        progress.dispose();
                        Dialogs.showMessage("Login Failed", (String) row.get("error"));
                    } else {
                        if (AppBootstrap.isAutoLoginEnabled()) {
                            // save replaces every stored credential, so only the latest successful
                            // login is remembered.
                            savedLogins.save(emailField.getText(), passwordField.getText());
                        }
                        AppSettings.setLoggedIn(true);
                        AppSettings.setAppUserName(emailField.getText());
                        AppSettings.setAppPassword(passwordField.getText());
                        // The id arrives as a Double and is stored as a whole-number string, for
                        // example 123456.0 becomes "123456".
                        Double sessionId = (Double) row.get("sessionId");
                        AppSettings.setSessionId(String.valueOf(sessionId.longValue()));
                        AppSettings.saveStore();
                        // The hook gets the first response row after the settings are saved and
                        // before the session starts.
                        onLoginSuccess(row);
                        AppBootstrap.startSession();
                        progress.dispose();
                        if (AppBootstrap.getDatabase() != null) {
                            AppBootstrap.getDatabase().onLogin();
                        }
                        AppBootstrap.loadAppParameters(false);
                        try {
                            // Navigation goes to the first-run form while onboarding is
                            // unfinished. Otherwise, when a dashboard class exists, receipt sync
                            // starts, and an active subscription leads to the home form and none
                            // leads to the dashboard. With no dashboard class the home form opens.
                            if (AppBootstrap.getFirstRunClass() != null && !AppBootstrap.isOnboardingDone()) {
                                AppBootstrap.getFirstRunClass().newInstance();
                            } else if (AppBootstrap.getDashboardClass() != null) {
                                NavigationState.startReceiptSync();
                                if (NavigationState.hasActiveSubscription()) {
                                    AppBootstrap.getHomeClass().newInstance();
                                } else {
                                    AppBootstrap.getDashboardClass().newInstance();
                                }
                            } else {
                                AppBootstrap.getHomeClass().newInstance();
                            }
                        } catch (Exception e) {
                            Dialogs.showMessage("Home Screen", "Failed to build form: " + e.getMessage());
                        }
                        // Runs even when building the next form failed, because that exception is
                        // caught above.
                        AppBootstrap.startDataDownload(true);
                    }
                } else {
                    progress.dispose();
                    Dialogs.showMessage("Login Failed", "Unable to connect to the server. Please check your device connectivity.");
                }
            }
        });
        Button registerButton = new Button("Register");
        registerButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                try {
                    AppBootstrap.getRegisterClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Register", "Failed to create Register form: " + e.getMessage());
                }
            }
        });
        Button forgotPasswordButton = new Button("Forgot Password");
        forgotPasswordButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The forgot-password screen reuses this form's logo.
                new ForgotPasswordForm(logo);
            }
        });
        add(logoRow);
        add(emailField);
        add(passwordField);
        add(loginButton);
        add(forgotPasswordButton);
        // The register button is always built but is only shown when a register class is
        // configured.
        if (AppBootstrap.getRegisterClass() != null) {
            add(registerButton);
        }
    }

    /**
     * Called on a successful login with the first row of the server response, from which sessionId
     * has already been read.
     */
    public abstract void onLoginSuccess(Map<String, Object> response);
}
