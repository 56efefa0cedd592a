package emc.userapp;

import app.session.AppBootstrap;
import b.a.q.f;
import b.a.q.n;
import b.a.q.q;
import b.a.q.y;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import javax.swing.JFrame;
import stub.server.CompanyServer;

/**
 * Codename One's JavaSE port for the tests: Display.init can run only once per JVM, so every test
 * class that needs it comes here. Needs an X display (xvfb-run). Also the app's start, the server
 * stand-in and a user's touches on the current form (forms and dialogs are found by what they show).
 */
public final class Cn1 {

    /** The work a test hands to the EDT. */
    public interface Job {
        void run() throws Exception;
    }

    private static boolean started;
    private static CompanyServer server;

    /** Starts the port once per JVM (a JVM per test class) on a fresh install: no storage or databases left from another class. */
    public static synchronized void init() {
        if (!started) {
            try (java.util.stream.Stream<Path> old = Files.walk(Path.of(System.getProperty("user.home"), ".cn1"))) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (java.io.IOException e) {
                // nothing there yet
            }
            JFrame f = new JFrame();
            f.setSize(480, 800);
            f.setVisible(true);
            b.a.q.t.init(f.getContentPane());
            try {
                // the port's canvas takes the frame's size only once laid out; until then every paint waits
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    f.getContentPane().revalidate();
                    f.repaint();
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            started = true;
        }
    }

    /** Runs the job on the EDT (callSerially) and waits for it, throwing what it throws. */
    public static void onEdt(Job job) throws Exception {
        get(() -> {
            job.run();
            return null;
        });
    }

    /** Runs the call on the EDT and waits for its result. */
    public static <T> T get(Callable<T> call) throws Exception {
        if (b.a.q.t.l0().I0()) {
            return call.call();
        }
        CompletableFuture<T> done = new CompletableFuture<>();
        b.a.q.t.l0().o(() -> {
            try {
                done.complete(call.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            return done.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The company server's stand-in in this JVM, on its data file and a store of its own. */
    public static synchronized CompanyServer server() throws Exception {
        if (server == null) {
            server = CompanyServer.start(0, Path.of("../stubs/server/data.json"), Files.createTempDirectory(Path.of("target"), "store"));
        }
        return server;
    }

    /**
     * The app as Codename One starts it (init, then start) with the Server Preferences a user saves
     * for the stand-in and company; the forms it shows are left to the test.
     */
    public static void startApp(String company) throws Exception {
        init();
        CompanyServer s = server();
        onEdt(() -> {
            EMCDriverApp app = new EMCDriverApp();
            app.init(null);
            AppBootstrap.setActiveUserName("127.0.0.1");
            AppBootstrap.setActiveUserToken(String.valueOf(s.port()));
            AppBootstrap.setServerAppId(company);
            AppBootstrap.saveConnectionDetails();
            // start may open a modal dialog: not waited for
            b.a.q.t.l0().o(app::start);
        });
        idle();
    }

    /**
     * Logs in through the login screen as a user does, answering the dialogs on the way, until Home
     * shows with the data download complete (and its dialog closed).
     */
    public static void login(String email, String password) throws Exception {
        onEdt(() -> AppBootstrap.getLoginClass().newInstance());
        type("Email Address", email);
        type("Password", password);
        tap("Log In");
        long end = System.currentTimeMillis() + 60000, quiet = 0;
        while (quiet < 3000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no Home after login, showing " + title() + " " + texts());
            }
            if (find("OK") != null) {
                tap("OK");
                quiet = 0;
            } else if ("Home".equals(title()) && AppBootstrap.isDownloadComplete()) {
                quiet += 200;
            }
            Thread.sleep(200);
        }
    }

    /** The current form or dialog. */
    public static y form() throws Exception {
        return get(() -> b.a.q.t.l0().U());
    }

    /** The title of the current form or dialog. */
    public static String title() throws Exception {
        return get(() -> form().getTitle());
    }

    /** The first visible component of the current form or dialog (side menu included) showing the text. */
    public static n find(String text) throws Exception {
        return get(() -> {
            y f = b.a.q.t.l0().U();
            n c = find(f, text);
            if (c == null && f.getToolbar() != null) {
                for (b.a.q.m cmd : f.getToolbar().getSideMenuCommands()) {
                    Object side = cmd.getClientProperty("SideComponent");
                    if (side instanceof n && (c = find((n) side, text)) != null) {
                        break;
                    }
                }
            }
            return c;
        });
    }

    private static n find(n c, String text) {
        if (!c.y3()) {
            return null;
        }
        if (c instanceof b.a.q.TextHolder && text.equals(((b.a.q.TextHolder) c).P6())) {
            return c;
        }
        if (c instanceof q) {
            for (int i = 0; i < ((q) c).getComponentCount(); i++) {
                n r = find(((q) c).getComponentAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Waits up to 30 s until the current form or dialog shows the text, and returns it. */
    public static n await(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        n c;
        while ((c = find(text)) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("'" + text + "' not shown on " + title() + ": " + texts());
            }
            Thread.sleep(100);
        }
        return c;
    }

    /**
     * Taps what shows the text as a touch would: its button (or the lead button of a multi-line
     * button) is pressed and released. Not waited for, since it may open a modal dialog; the EDT is
     * given time to act.
     */
    public static void tap(String text) throws Exception {
        n c = await(text);
        b.a.q.t.l0().o(() -> {
            n b = c;
            while (b != null && !(b instanceof f) && !(b instanceof q && ((q) b).getLeadComponent() instanceof f)) {
                b = b.O1();
            }
            if (b instanceof q) {
                b = ((q) b).getLeadComponent();
            }
            if (b == null) {
                int x = c.getAbsoluteX() + c.q2() / 2, y = c.getAbsoluteY() + c.r1() / 2;
                c.getComponentForm().pointerPressed(x, y);
                c.getComponentForm().pointerReleased(x, y);
            } else {
                ((f) b).u7();
                ((f) b).v7();
            }
        });
        idle();
    }

    /** Types into the text field whose hint (or text) is given, and ends the edit as the keyboard's Done does. */
    public static void type(String hint, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        b.a.q.x0 field;
        while ((field = get(() -> field(b.a.q.t.l0().U(), hint))) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no field '" + hint + "' on " + title() + ": " + texts());
            }
            Thread.sleep(100);
        }
        b.a.q.x0 t = field;
        onEdt(() -> {
            t.z7(text);
            if (t instanceof b.a.q.y0) {
                ((b.a.q.y0) t).fireDoneEvent();
            }
        });
        idle();
    }

    private static b.a.q.x0 field(n c, String hint) {
        if (c instanceof b.a.q.x0 && c.y3() && (hint.equals(((b.a.q.x0) c).getHint()) || hint.equals(((b.a.q.x0) c).P6()))) {
            return (b.a.q.x0) c;
        }
        if (c instanceof q) {
            for (int i = 0; i < ((q) c).getComponentCount(); i++) {
                b.a.q.x0 r = field(((q) c).getComponentAt(i), hint);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Gives a file as the camera or microphone would: the JavaSE port asks for it in a file dialog,
     * which this waits for and answers with the file.
     */
    public static void pick(Path file) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof java.awt.FileDialog && w.isVisible()) {
                    java.awt.FileDialog d = (java.awt.FileDialog) w;
                    javax.swing.SwingUtilities.invokeLater(() -> {
                        d.setDirectory(file.toAbsolutePath().getParent().toString());
                        d.setFile(file.getFileName().toString());
                        d.setVisible(false);
                    });
                    idle();
                    return;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no file asked for");
    }

    /** Waits for a message dialog and closes it with OK, returning its title. */
    public static String ok() throws Exception {
        await("OK");
        String title = title();
        tap("OK");
        return title;
    }

    /** Lets the EDT finish what is queued (a modal dialog still lets this through). */
    public static void idle() throws Exception {
        Thread.sleep(150);
        onEdt(() -> { });
    }

    /** The texts the current form or dialog shows, for failure messages. */
    public static String texts() throws Exception {
        return get(() -> {
            StringBuilder sb = new StringBuilder();
            texts(b.a.q.t.l0().U(), sb);
            return sb.toString();
        });
    }

    private static void texts(n c, StringBuilder sb) {
        if (c instanceof b.a.q.TextHolder && ((b.a.q.TextHolder) c).P6() != null && c.y3()) {
            sb.append('[').append(((b.a.q.TextHolder) c).P6()).append(']');
        }
        if (c instanceof q) {
            for (int i = 0; i < ((q) c).getComponentCount(); i++) {
                texts(((q) c).getComponentAt(i), sb);
            }
        }
    }

    /** The visible components of the current form or dialog of the class, in order (e.g. a picker or an icon-only button). */
    public static <T> java.util.List<T> all(Class<T> type) throws Exception {
        return get(() -> {
            java.util.List<T> found = new java.util.ArrayList<>();
            all(b.a.q.t.l0().U(), type, found);
            return found;
        });
    }

    private static <T> void all(n c, Class<T> type, java.util.List<T> found) {
        if (c.y3() && type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof q && c.y3()) {
            for (int i = 0; i < ((q) c).getComponentCount(); i++) {
                all(((q) c).getComponentAt(i), type, found);
            }
        }
    }

    /** Touches the component at its centre as a finger does: the display gets the pointer pressed and released there, as the port passes them on. */
    public static void touch(n c) throws Exception {
        int[] x = {get(() -> c.getAbsoluteX() + c.q2() / 2)}, y = {get(() -> c.getAbsoluteY() + c.r1() / 2)};
        b.a.q.t.l0().pointerPressed(x, y);
        b.a.q.t.l0().pointerReleased(x, y);
        idle();
    }

    /**
     * Records with the JavaSE port's own recorder (the "Record Audio" sheet Capture.captureAudio shows)
     * what the microphone hears: the tests' sound device (src/test/resources/asound.conf) takes it from
     * target/microphone.raw, written here as a 440 Hz tone. Record for the given time, then Done, and
     * Accept in the recorder's preview.
     */
    public static void record(long millis) throws Exception {
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(44100 * 2 * 10).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
        }
        Files.write(Path.of("target", "microphone.raw"), pcm.array());
        await("Done");
        for (f b : all(f.class)) {
            if ("Button".equals(b.getUIID()) && "".equals(b.P6()) && b.getIcon() != null) {
                touch(b);
            }
        }
        Thread.sleep(millis);
        tap("Done");
        tap("Accept");
    }
}
