/*
 * Fetches a text list of company server entries and copies the first entry matching the given
 * company ID into the LoadDetailsListener's text fields. Finish, timeout and error all end in
 * kill(), and the error message is dropped.
 */
package app.dialogs;

import com.codename1.io.Util;

import app.soap.SoapRequest;

import java.io.IOException;
import java.io.InputStream;

class ServerDetailsFetcher extends SoapRequest {

    final LoadDetailsListener listener;
    final String companyId;

    ServerDetailsFetcher(LoadDetailsListener listener, boolean silent, String companyId) {
        super(silent);
        this.listener = listener;
        this.companyId = companyId;
    }

    @Override
    protected String buildUrl() {
        return "https://config.example/app/server-details.txt";
    }

    @Override
    public void onFinish() {
        kill();
    }

    @Override
    public void onTimeout() {
        kill();
    }

    @Override
    public void onError(String message) {
        kill();
    }

    /**
     * Reads lines of the form "companyId:ip:port" and fills the listener's fields
     * from the first matching line.
     */
    @Override
    protected void readResponse(InputStream response) throws IOException {
        byte[] bytes = Util.readInputStream(response);
        String serverDetails = new String(bytes);
        String[] details = Util.split(serverDetails, "\n");
        for (String detail : details) {
            // The prefix match ignores case: for ID "ab1" the line "AB1:host:8080" matches, while
            // "ab12:host:80" does not, because the colon is part of the prefix.
            if (detail.toLowerCase().startsWith(companyId.toLowerCase() + ":")) {
                String[] parts = Util.split(detail, ":");
                // A matching line that splits into any count other than three is skipped and
                // scanning goes on; the first three-part match wins, and the ID is written back
                // uppercased.
                if (parts.length == 3) {
                    listener.companyIdField.setText(companyId.toUpperCase());
                    listener.serverIpField.setText(parts[1]);
                    listener.serverPortField.setText(parts[2]);
                    break;
                }
            }
        }
        running = false;
    }
}
