package app.dialogs;

import b.a.q.y0;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import app.store.DataUtils;

class LoadDetailsListener implements b_2 {

    final y0 companyIdField;
    final y0 serverIpField;
    final y0 serverPortField;

    LoadDetailsListener(ServerDetailsDialog serverDetailsDialog, y0 companyIdField,
                        y0 serverIpField, y0 serverPortField) {
        this.companyIdField = companyIdField;
        this.serverIpField = serverIpField;
        this.serverPortField = serverPortField;
    }

    @Override
    public void F(a_2 ae) {
        // The fetch is skipped when the company ID is blank.
        String companyId = companyIdField.P6();
        if (DataUtils.isBlank(companyId)) {
            Dialogs.showMessage("Server Details", "Please enter your Company ID first.");
            return;
        }
        // The IP check below runs straight after this call, so it only sees fetched details if the
        // request has completed by then.
        new ServerDetailsFetcher(this, true, companyId).request(null, null);
        if (DataUtils.isBlank(serverIpField.P6())) {
            Dialogs.showMessage("Server Details", "No server details found for your company.");
        }
    }

}
