/*
 * Screen for editing the server connection: company ID, server host and port. The fields start
 * from the values held by AppBootstrap, the Load button fills them from a company lookup, and Save
 * validates, trims and stores them before opening the login screen. Back opens the login screen
 * without storing anything.
 */
package app.dialogs;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import app.session.AppBootstrap;
import app.store.DataUtils;

public class ServerDetailsDialog extends BaseScreen {

    public ServerDetailsDialog() {
        super("Server Details", true, false);
        prepareView();
        revalidate();
    }

    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());

        Label companyIdLabel = new Label("Company ID");
        // The three field captions share one fixed foreground color set directly on all their
        // styles.
        companyIdLabel.getAllStyles().setFgColor(0x00FF6600);

        Label serverIpLabel = new Label("Server IP");
        serverIpLabel.getAllStyles().setFgColor(0x00FF6600);

        Label serverPortLabel = new Label("Server Port");
        serverPortLabel.getAllStyles().setFgColor(0x00FF6600);

        Container fieldsArea = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        final TextField serverIpField = new TextField();
        // The active server host and port fill the Server IP and Port fields, which are saved back
        // into the same values on Save.
        if (!DataUtils.isBlank(AppBootstrap.getServerHost())) {
            serverIpField.setText(AppBootstrap.getServerHost());
        }

        final TextField serverPortField = new TextField();
        if (!DataUtils.isBlank(AppBootstrap.getServerPort())) {
            serverPortField.setText(AppBootstrap.getServerPort());
        }

        final TextField companyIdField = new TextField();
        // The company ID field is prefilled from the stored app ID, the same value that Save
        // writes the uppercased ID into.
        if (!DataUtils.isBlank(AppBootstrap.getServerAppId())) {
            companyIdField.setText(AppBootstrap.getServerAppId());
        }

        Button loadButton = new Button("Load Sever Details");
        // The listener keeps references to all three fields so a successful lookup can overwrite
        // their text in place.
        loadButton.addActionListener(new LoadDetailsListener(this, companyIdField, serverIpField, serverPortField));

        fieldsArea.add(companyIdLabel);
        fieldsArea.add(companyIdField);
        fieldsArea.add(loadButton);

        // A blank label separates the lookup controls from the connection fields.
        fieldsArea.add(new Label(" "));

        fieldsArea.add(serverIpLabel);
        fieldsArea.add(serverIpField);
        fieldsArea.add(serverPortLabel);
        fieldsArea.add(serverPortField);

        add("Center", fieldsArea);

        Button saveButton = new Button("Save");
        saveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                // Checks run in the order IP, port, company ID and stop at the first blank field,
                // so only one message shows per tap and nothing is saved.
                if (DataUtils.isBlank(serverIpField.getText())) {
                    Dialogs.showMessage("Server IP", "Please set your Server IP");
                    return;
                }
                if (DataUtils.isBlank(serverPortField.getText())) {
                    Dialogs.showMessage("Server Port", "Please set your Server Port");
                    return;
                }
                if (DataUtils.isBlank(companyIdField.getText())) {
                    Dialogs.showMessage("Company ID", "Please set your Company ID");
                    return;
                }

                AppBootstrap.setServerHost(serverIpField.getText().trim());
                AppBootstrap.setServerPort(serverPortField.getText().trim());
                // The ID is uppercased and then trimmed, so " ab1 " is stored as "AB1"; the three
                // setters run before saveConnectionDetails so that call sees the new values.
                AppBootstrap.setServerAppId(companyIdField.getText().toUpperCase().trim());
                AppBootstrap.saveConnectionDetails();

                try {
                    // The login screen class is instantiated reflectively, and any construction
                    // failure is reported in a message dialog.
                    AppBootstrap.getLoginClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Login", "Failed to construct login form: " + e.getMessage());
                }
            }
        });

        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent ae) {
                try {
                    // Same as the last step of Save, but without validating or storing the edited
                    // fields.
                    AppBootstrap.getLoginClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Login", "Failed to construct login form: " + e.getMessage());
                }
            }
        });

        Container commands = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        commands.add(saveButton);
        commands.add(backButton);
        add("South", commands);
    }
}
