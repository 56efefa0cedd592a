package app.ui.login;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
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

public class ForgotPasswordForm extends BaseScreen {

    private y0 emailField;
    private SavedLogins savedLogins;
    private b0 logo;

    public ForgotPasswordForm(b0 logoImg) {
        super("Forgot Password", false, true);
        logo = logoImg;
        prepareView();
        W7();
    }

    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.b_2(2));
        l8(true);

        b.a.q.n logoLabel = new g0(DataUtils.scaleImage(logo, q2() / 5 * 3, 0));
        logoLabel.c1().f0(4);
        q logoRow = new q(new b.a.q.h1.b_2(2));
        logoRow.v6(logoLabel);

        g0 usernameLabel = new g0("Username");
        usernameLabel.U5("EMCLoginLogo");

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
        emailField.v7("Email Address");
        b.a.q.f sendButton = new b.a.q.f("Send Password");
        sendButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                if (DataUtils.isBlank(emailField.P6())) {
                    Dialogs.showMessage("Username", "Please enter your Username");
                    return;
                }
                s progress = DataUtils.showBlockingProgress();
                Map<String, Object> params = new HashMap<>();
                params.put("user", emailField.P6());
                SoapRequest soap = SoapRequest.create(true);
                List<Map<String, Object>> result = soap.request("FOTGOT_PASSWORD", params);
                progress.N8();
                if (soap.getResultCode() == 1 && result != null) {
                    String status = (String) result.get(0).get("s");
                    if ("0".equals(status)) {
                        Dialogs.showMessage("Forgot Password", "Invalid username. Please check your username and try again.");
                    } else {
                        Dialogs.showMessage("Forgot Password", "Your login details have been emailed to you.");
                        try {
                            AppBootstrap.getLoginClass().newInstance();
                        } catch (Exception e) {
                            Dialogs.showMessage("Login", "Failed to create Login form: " + e.getMessage());
                        }
                    }
                } else {
                    Dialogs.showMessage("Forgot Password", "Unable to connect to the server. Please check your device connectivity.");
                }
            }
        });
        v6(logoRow);
        v6(emailField);
        v6(sendButton);
    }
}
