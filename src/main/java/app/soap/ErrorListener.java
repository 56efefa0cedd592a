package app.soap;

import b.a.i.q;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

/**
 * Routes events for one request to its listener: errors first, then completion.
 */
public class ErrorListener implements b_2
{
    private final RequestListener job;

    public ErrorListener(RequestListener job) {
        this.job = job;
    }

    @Override
    public void F(a_2 event) {
        q status = (q) event;
        // Events for other requests are ignored by identity comparison.
        if (this.job == status.i()) {
            if (status.j() != null) {
                this.job.onError(status.j() == null ? "No further detail available." : status.j().getMessage());
            } else {
                // state 4 marks a completed request
                if (status.k() == 4) {
                    this.job.onFinish();
                }
            }
        }
    }
}
