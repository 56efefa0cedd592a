/*
 * Builds a scrolling vertical screen with the logo, an email field and a send button, then asks
 * the server to email the login details for the entered user. When auto-login is enabled, the
 * field offers the usernames held by SavedLogins as completions. The button handler blocks with a
 * progress dialog during the request, reports the outcome, and on success creates the configured
 * login form.
 */
package app.ui.login;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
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
import com.codename1.ui.layouts.BoxLayout;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ForgotPasswordForm extends BaseScreen {

    private TextField emailField;
    private SavedLogins savedLogins;
    private Image logo;

    public ForgotPasswordForm(Image logoImg) {
        super("Forgot Password", false, true);
        logo = logoImg;
        prepareView();
        revalidate();
    }

    @Override
    protected void prepareView() {
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
        setScrollableY(true);

        // Integer division runs first, so a width of 1082 gives 1082 / 5 = 216, times 3 = 648
        // pixels.
        Component logoLabel = new Label(DataUtils.scaleImage(logo, getWidth() / 5 * 3, 0));
        logoLabel.getAllStyles().setAlignment(Component.CENTER);
        Container logoRow = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        logoRow.add(logoLabel);

        Label usernameLabel = new Label("Username");
        usernameLabel.setUIID("EMCLoginLogo");

        if (AppBootstrap.isAutoLoginEnabled()) {
            savedLogins = new SavedLogins();
            List<String> usernames = savedLogins.keys();
            if (usernames != null && !usernames.isEmpty()) {
                // The auto-complete field takes an array, so the saved usernames are copied into
                // one.
                String[] listItems = new String[usernames.size()];
                for (int i = 0; i < usernames.size(); i++) {
                    listItems[i] = usernames.get(i);
                }
                emailField = new AutoCompleteTextField(listItems);
                emailField.setConstraint(TextArea.EMAILADDR);
            }
        }
        // A plain field is used when auto-login is off or no usernames are saved.
        if (emailField == null) {
            emailField = new TextField();
            emailField.setConstraint(TextArea.EMAILADDR);
        }
        emailField.setHint("Email Address");
        Button sendButton = new Button("Send Password");
        sendButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                if (DataUtils.isBlank(emailField.getText())) {
                    Dialogs.showMessage("Username", "Please enter your Username");
                    return;
                }
                // The progress dialog is disposed as soon as the request returns, before any
                // message is shown.
                Dialog progress = DataUtils.showBlockingProgress();
                Map<String, Object> params = new HashMap<>();
                params.put("user", emailField.getText());
                SoapRequest soap = SoapRequest.create(true);
                List<Map<String, Object>> result = soap.request("FOTGOT_PASSWORD", params);
                progress.dispose();
                // Success needs result code 1 and a non-null result; a status "s" of "0" in the
                // first row means the username was not recognised, and any other value means the
                // email was sent.
                if (soap.getResultCode() == 1 && result != null) {
                    String status = (String) result.get(0).get("s");
                    if ("0".equals(status)) {
                        Dialogs.showMessage("Forgot Password", "Invalid username. Please check your username and try again.");
                    } else {
                        Dialogs.showMessage("Forgot Password", "Your login details have been emailed to you.");
                        try {
                            // Any exception while creating the login form, whether reflective or
                            // from its constructor, is shown as a message instead.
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
        // The order of adding fixes the order from top to bottom: logo, field, button.
        add(logoRow);
        add(emailField);
        add(sendButton);
    }
}
