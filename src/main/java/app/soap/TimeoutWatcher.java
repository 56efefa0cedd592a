/*
 * Polls a RequestListener every 25 ms on whatever thread runs it. If the job is still running once
 * the timeout passes, it calls onTimeout once; it stops quietly if the job finishes first.
 */
package app.soap;

public class TimeoutWatcher implements Runnable
{
    private final RequestListener job;
    private final long timeout;
    private final long startTime;

    public TimeoutWatcher(RequestListener job, long time, boolean seconds)
    {
        this.job = job;
        this.startTime = System.currentTimeMillis();
        if (seconds) {
            // With seconds true, a time of 30 becomes 30000 ms.
            this.timeout = time * 1000L;
        } else {
            this.timeout = time;
        }
    }

    @Override
    public void run()
    {
        while (job.isRunning()) {
            if ((System.currentTimeMillis() - startTime) > timeout) {
                job.onTimeout();
                return;
            } else {
                try {
                    Thread.sleep(25);
                } catch (InterruptedException ignored) {
                }
            }
        }
    }
}
