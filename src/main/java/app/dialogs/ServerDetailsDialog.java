package app.dialogs;

import b.a.q.f;
import b.a.q.g0;
import b.a.q.q;
import b.a.q.y0;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import app.session.AppBootstrap;
import app.store.DataUtils;

public class ServerDetailsDialog extends BaseScreen {

    public ServerDetailsDialog() {
        super("Server Details", true, false);
        prepareView();
        W7();
    }

    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.a_2());

        // The three labels share the same colour value.
        g0 companyIdLabel = new g0("Company ID");
        companyIdLabel.c1().K0(0x00FF6600);

        g0 serverIpLabel = new g0("Server IP");
        serverIpLabel.c1().K0(0x00FF6600);

        g0 serverPortLabel = new g0("Server Port");
        serverPortLabel.c1().K0(0x00FF6600);

        q fieldsArea = new q(new b.a.q.h1.b_2(2));

        final y0 serverIpField = new y0();
        // The active server host and port fill the Server IP and Port fields, which are saved back
        // into the same values on Save.
        if (!DataUtils.isBlank(AppBootstrap.getServerHost())) {
            serverIpField.z7(AppBootstrap.getServerHost());
        }

        final y0 serverPortField = new y0();
        if (!DataUtils.isBlank(AppBootstrap.getServerPort())) {
            serverPortField.z7(AppBootstrap.getServerPort());
        }

        final y0 companyIdField = new y0();
        if (!DataUtils.isBlank(AppBootstrap.getServerAppId())) {
            companyIdField.z7(AppBootstrap.getServerAppId());
        }

        f loadButton = new f("Load Sever Details");
        loadButton.e7(new LoadDetailsListener(this, companyIdField, serverIpField, serverPortField));

        fieldsArea.v6(companyIdLabel);
        fieldsArea.v6(companyIdField);
        fieldsArea.v6(loadButton);

        fieldsArea.v6(new g0(" "));

        fieldsArea.v6(serverIpLabel);
        fieldsArea.v6(serverIpField);
        fieldsArea.v6(serverPortLabel);
        fieldsArea.v6(serverPortField);

        w6("Center", fieldsArea);

        f saveButton = new f("Save");
        saveButton.e7(new b_2() {
            @Override
            public void F(a_2 ae) {
                // Fields are checked in the order IP, port, company, and only the first missing
                // one is reported.
                if (DataUtils.isBlank(serverIpField.P6())) {
                    Dialogs.showMessage("Server IP", "Please set your Server IP");
                    return;
                }
                if (DataUtils.isBlank(serverPortField.P6())) {
                    Dialogs.showMessage("Server Port", "Please set your Server Port");
                    return;
                }
                if (DataUtils.isBlank(companyIdField.P6())) {
                    Dialogs.showMessage("Company ID", "Please set your Company ID");
                    return;
                }

                AppBootstrap.setServerHost(serverIpField.P6().trim());
                AppBootstrap.setServerPort(serverPortField.P6().trim());
                // The company ID is stored in upper case, matching how the fetcher fills the
                // field.
                AppBootstrap.setServerAppId(companyIdField.P6().toUpperCase().trim());
                AppBootstrap.saveConnectionDetails();

                // Saving and Back both end by building a new instance of the configured login
                // class; a failure is shown as a message instead of being thrown.
                try {
                    AppBootstrap.getLoginClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Login", "Failed to construct login form: " + e.getMessage());
                }
            }
        });

        // Back leaves without saving any of the edited fields.
        f backButton = new f("Back");
        backButton.e7(new b_2() {
            @Override
            public void F(a_2 ae) {
                try {
                    AppBootstrap.getLoginClass().newInstance();
                } catch (Exception e) {
                    Dialogs.showMessage("Login", "Failed to construct login form: " + e.getMessage());
                }
            }
        });

        q commands = new q(new b.a.q.h1.b_2(2));
        commands.v6(saveButton);
        commands.v6(backButton);
        w6("South", commands);
    }
}
