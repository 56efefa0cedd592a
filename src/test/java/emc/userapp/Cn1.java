package emc.userapp;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;

/**
 * Codename One's JavaSE port for the tests: Display.init can run only once per JVM, so every test
 * class that needs it comes here. Needs an X display (xvfb-run).
 */
public final class Cn1 {

    /** The work a test hands to the EDT. */
    public interface Job {
        void run() throws Exception;
    }

    private static boolean started;

    public static synchronized void init() {
        if (!started) {
            JFrame f = new JFrame();
            f.setSize(480, 800);
            f.setVisible(true);
            b.a.q.t.init(f.getContentPane());
            started = true;
        }
    }

    /** Runs the job on the EDT (callSerially) and waits for it, throwing what it throws. */
    public static void onEdt(Job job) throws Exception {
        CompletableFuture<Void> done = new CompletableFuture<>();
        b.a.q.t.l0().o(() -> {
            try {
                job.run();
                done.complete(null);
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            done.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }
}
