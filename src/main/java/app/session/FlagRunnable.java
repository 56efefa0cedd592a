package app.session;

/**
 * Carries a flag captured at creation into a later call to AppBootstrap.runBackgroundSync.
 */
final class FlagRunnable implements Runnable {
    private final boolean force;

    private FlagRunnable(boolean force) {
        this.force = force;
    }

    /**
     * Each call builds a new instance holding the given value.
     */
    public static Runnable create(boolean force) {
        return new FlagRunnable(force);
    }

    @Override
    public void run() {
        AppBootstrap.runBackgroundSync(force);
    }
}
