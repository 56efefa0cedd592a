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

import b.a.q.b0;
import b.a.q.g0;
import b.a.q.q;
import b.a.q.s;
import b.a.q.y0;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class LoginForm extends BaseScreen {

    private y0 emailField;
    private SanitizedTextField passwordField;
    private SavedLogins savedLogins;
    private b0 logo;
    private String loginProcedure = "APP_LOGIN";
    private boolean countFlag;
    private boolean checkFlag;

    public LoginForm(b0 logoImg, boolean licenseFlg, boolean countFlg, boolean checkLicense) {
        super("Login", licenseFlg, false);
        logo = logoImg;
        countFlag = countFlg;
        checkFlag = checkLicense;
        prepareView();
        W7();
    }

    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.b_2(2));
        l8(true);

        b.a.q.n logoLabel;
        int storageStatus = DataUtils.getStorageStatus();
        if (storageStatus == 0) {
            logoLabel = new g0(DataUtils.scaleImage(logo, r1() / 2, 1));
        } else {
            logoLabel = new g0(DataUtils.scaleImage(logo, q2() / 5 * 3, 0));
        }
        logoLabel.c1().f0(4);
        q logoRow = new q(new b.a.q.h1.b_2(2));
        logoRow.v6(logoLabel);

        g0 emailLabel = new g0("Email Address");
        emailLabel.U5("EMCLoginLogo");

        if (AppBootstrap.isAutoLoginEnabled()) {
            savedLogins = new SavedLogins();
            List<String> usernames = savedLogins.keys();
            if (usernames != null && !usernames.isEmpty()) {
                String[] listItems = new String[usernames.size()];
                for (int i = 0; i < usernames.size(); i++) {
                    listItems[i] = usernames.get(i);
                }
                emailField = new b.a.q.c_2(listItems);
                emailField.q7(1);
            }
        }
        if (emailField == null) {
            emailField = new y0();
            emailField.q7(1);
        }
        // Fill in the stored password when a known email address is entered
        emailField.t6(new b.a.q.e1.e() {
            @Override
            public void f(int type, int index) {
                if (AppBootstrap.isAutoLoginEnabled()) {
                    String email = emailField.P6();
                    if (!DataUtils.isBlank(email)) {
                        String password = savedLogins.lookup(email);
                        if (!DataUtils.isBlank(password)) {
                            passwordField.z7(password);
                        }
                    }
                }
            }
        });
        emailField.v7("Email Address");

        g0 passwordLabel = new g0("Password");
        passwordLabel.U5("EMCLoginLogo");

        passwordField = new SanitizedTextField();
        passwordField.q7(65536);
        passwordField.v7("Password");
        b.a.q.f loginButton = new b.a.q.f("Log In");
        loginButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                if (!AppBootstrap.isSyncCompleted()) {
                    AppBootstrap.checkLicense();
                }
                if (DataUtils.isBlank(AppBootstrap.getServerHost()) || DataUtils.isBlank(AppBootstrap.getServerPort()) || DataUtils.isBlank(AppBootstrap.getServerAppId())) {
                    Dialogs.showMessage("Host Details", "Please set host details first.");
                    new ServerDetailsDialog();
                    return;
                }
                if (DataUtils.isBlank(emailField.P6())) {
                    Dialogs.showMessage("Email Address", "Please enter your Email Address");
                    return;
                }
                if (DataUtils.isBlank(passwordField.P6())) {
                    Dialogs.showMessage("Password", "Please enter your Password");
                    return;
                }
                s progress = DataUtils.showBlockingProgress();
                Map<String, Object> params = new HashMap<>();
                params.put("username", emailField.P6());
                params.put("password", passwordField.P6());
                params.put("loginId", DataUtils.buildDeviceKey(true));
                params.put("count", countFlag);
                params.put("check", checkFlag);
                SoapRequest soap = SoapRequest.create(true);
                List<Map<String, Object>> result = soap.requestWithFlag(loginProcedure, true, params);
                if (soap.getResultCode() == 1 && result != null) {
                    Map<String, Object> row = result.get(0);
                    if (row.containsKey("error")) {
                        progress.N8();
                        Dialogs.showMessage("Login Failed", (String) row.get("error"));
                    } else {
                        if (AppBootstrap.isAutoLoginEnabled()) {
                            savedLogins.save(emailField.P6(), passwordField.P6());
                        }
                        AppSettings.setLoggedIn(true);
                        AppSettings.setAppUserName(emailField.P6());
                        AppSettings.setAppPassword(passwordField.P6());
                        Double sessionId = (Double) row.get("sessionId");
                        AppSettings.setSessionId(String.valueOf(sessionId.longValue()));
                        AppSettings.saveStore();
                        onLoginSuccess(row);
                        AppBootstrap.startSession();
                        progress.N8();
                        if (AppBootstrap.getDatabase() != null) {
                            AppBootstrap.getDatabase().onLogin();
                        }
                        AppBootstrap.loadAppParameters(false);
                        try {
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
                        AppBootstrap.startDataDownload(true);
                    }
                } else {
                    progress.N8();
                    Dialogs.showMessage("Login Failed", "Unable to connect to the server. Please check your device connectivity.");
                }
            }
        });
        b.a.q.f registerButton = new b.a.q.f("Register");
        registerButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                try {
                    AppBootstrap.getRegisterClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Register", "Failed to create Register form: " + e.getMessage());
                }
            }
        });
        b.a.q.f forgotPasswordButton = new b.a.q.f("Forgot Password");
        forgotPasswordButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                new ForgotPasswordForm(logo);
            }
        });
        v6(logoRow);
        v6(emailField);
        v6(passwordField);
        v6(loginButton);
        v6(forgotPasswordButton);
        if (AppBootstrap.getRegisterClass() != null) {
            v6(registerButton);
        }
    }

    public abstract void onLoginSuccess(Map<String, Object> response);
}
