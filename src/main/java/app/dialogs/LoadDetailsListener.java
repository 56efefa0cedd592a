/*
 * Handles the Load button: with a company ID entered it runs a ServerDetailsFetcher that writes
 * matching server details into the three fields it holds, then warns when the IP field is still
 * blank.
 */
package app.dialogs;

import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

import app.store.DataUtils;

class LoadDetailsListener implements ActionListener {

    final TextField companyIdField;
    final TextField serverIpField;
    final TextField serverPortField;

    LoadDetailsListener(ServerDetailsDialog serverDetailsDialog, TextField companyIdField,
                        TextField serverIpField, TextField serverPortField) {
        this.companyIdField = companyIdField;
        this.serverIpField = serverIpField;
        this.serverPortField = serverPortField;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        String companyId = companyIdField.getText();
        if (DataUtils.isBlank(companyId)) {
            Dialogs.showMessage("Server Details", "Please enter your Company ID first.");
            return;
        }
        new ServerDetailsFetcher(this, true, companyId).request(null, null);
        // The fetcher leaves the fields untouched when no line matches, so an IP that was already
        // filled in suppresses this message.
        if (DataUtils.isBlank(serverIpField.getText())) {
            Dialogs.showMessage("Server Details", "No server details found for your company.");
        }
    }

}
