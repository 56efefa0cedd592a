package app.session;

/**
 * Carries a flag captured at creation into a later call to AppBootstrap.runBackgroundSync.
 */
final class FlagRunnable implements Runnable {
    private final boolean enabled;

    private FlagRunnable(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Each call builds a new instance holding the given value.
     */
    public static Runnable create(boolean value) {
        return new FlagRunnable(value);
    }

    @Override
    public void run() {
        AppBootstrap.runBackgroundSync(enabled);
    }
}
