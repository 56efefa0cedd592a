package app.dialogs;

import b.a.i.v;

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
        c0();
    }

    @Override
    public void onTimeout() {
        c0();
    }

    @Override
    public void onError(String message) {
        c0();
    }

    /**
     * Reads lines of the form "companyId:ip:port" and fills the listener's fields
     * from the first matching line.
     */
    @Override
    protected void m0(InputStream response) throws IOException {
        // The whole response is read before parsing, and bytes are decoded with the platform
        // default charset.
        byte[] bytes = v.z(response);
        String serverDetails = new String(bytes);
        String[] details = v.J(serverDetails, "\n");
        for (String detail : details) {
            if (detail.toLowerCase().startsWith(companyId.toLowerCase() + ":")) {
                String[] parts = v.J(detail, ":");
                // Lines that do not split into exactly three parts are skipped and the search
                // continues.
                if (parts.length == 3) {
                    listener.companyIdField.z7(companyId.toUpperCase());
                    listener.serverIpField.z7(parts[1]);
                    listener.serverPortField.z7(parts[2]);
                    break;
                }
            }
        }
        // The flag is cleared whether or not a line matched.
        running = false;
    }
}
