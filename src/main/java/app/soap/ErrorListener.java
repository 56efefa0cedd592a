/*
 * Forwards network events for one request to its RequestListener. An error goes to onError with
 * the error's message. A completion event without an error goes to onFinish. Other progress events
 * are ignored.
 */
package app.soap;

import com.codename1.io.NetworkEvent;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

public class ErrorListener implements ActionListener
{
    private final RequestListener job;

    public ErrorListener(RequestListener job) {
        this.job = job;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        NetworkEvent status = (NetworkEvent) event;
        // The request is compared by reference, so events raised by other connection requests are
        // skipped.
        if (this.job == status.getConnectionRequest()) {
            if (status.getError() != null) {
                this.job.onError(status.getError() == null ? "No further detail available." : status.getError().getMessage());
            } else {
                if (status.getProgressType() == NetworkEvent.PROGRESS_TYPE_COMPLETED) {
                    this.job.onFinish();
                }
            }
        }
    }
}
