package emc.userapp;

import app.session.AppBootstrap;
import emc.userapp.checklist2.RouteValidator;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import javax.swing.JFrame;
import stub.server.CompanyServer;

import com.codename1.ui.Button;
import com.codename1.ui.ComboBox;
import com.codename1.ui.Command;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.List;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.TextHolder;
import com.codename1.ui.geom.Rectangle;

/**
 * Codename One's JavaSE port for the tests: Display.init can run only once per JVM, so every test
 * class that needs it comes here. Needs an X display (xvfb-run). Also the app's start, the server
 * stand-in and a user's touches on the current form (forms and dialogs are found by what they show).
 */
public final class Cn1 {

    /** The work a test hands to the EDT. */
    public interface Job {
        /**
         * May throw checked exceptions; get passes them to the caller as they are.
         */
        void run() throws Exception;
    }

    private static boolean started;
    private static CompanyServer server;

    /** Starts the port once per JVM (a JVM per test class) on a fresh install: no storage or databases left from another class. */
    public static synchronized void init() {
        // The started flag keeps Display.init to one call, and synchronized stops two callers from
        // both running it.
        if (!started) {
            // Deletes children before their parents (reverse order), because a directory deletes
            // only once it is empty. A file that fails to delete is passed over.
            try (java.util.stream.Stream<Path> old = Files.walk(Path.of(System.getProperty("user.home"), ".cn1"))) {
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            } catch (java.io.IOException e) {
                // nothing there yet
            }
            // the plain AWT file dialog for pick: GTK's can crash the JVM when closed while it still lists files
            System.setProperty("sun.awt.disableGtkFileDialogs", "true");
            JFrame f = new JFrame();
            // A fixed window size keeps layouts, and so the centres that tap and touch compute,
            // the same on every run.
            f.setSize(480, 800);
            f.setVisible(true);
            Display.init(f.getContentPane());
            try {
                // the port's canvas takes the frame's size only once laid out; until then every paint waits
                javax.swing.SwingUtilities.invokeAndWait(() -> {
                    f.getContentPane().revalidate();
                    f.repaint();
                });
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            // Set only after init succeeded, so a start that threw is tried again by the next
            // caller.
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
        // Already on the EDT, the call runs directly, since queueing it and waiting here would
        // never finish.
        if (Display.getInstance().isEdt()) {
            return call.call();
        }
        CompletableFuture<T> done = new CompletableFuture<>();
        Display.getInstance().callSerially(() -> {
            try {
                // Any Throwable, AssertionError included, reaches the waiting thread instead of
                // being lost on the EDT.
                done.complete(call.call());
            } catch (Throwable t) {
                done.completeExceptionally(t);
            }
        });
        try {
            // Throws TimeoutException after 60 s if the EDT stays blocked.
            return done.get(60, TimeUnit.SECONDS);
        } catch (java.util.concurrent.ExecutionException e) {
            // Unwraps the cause so the test sees the job's own exception; an Error cause stays
            // wrapped in the ExecutionException.
            throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
        }
    }

    /** The company server's stand-in in this JVM, on its data file and a store of its own. */
    public static synchronized CompanyServer server() throws Exception {
        if (server == null) {
            // Port 0 lets the system choose a free port, which port() reads back. The server is
            // created once and kept for the JVM, with the path relative to the working directory.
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
            // The connection details are saved before start is queued, as a user saving Server
            // Preferences would.
            AppBootstrap.setServerHost("127.0.0.1");
            AppBootstrap.setServerPort(String.valueOf(s.port()));
            AppBootstrap.setServerAppId(company);
            AppBootstrap.saveConnectionDetails();
            // start may open a modal dialog: not waited for
            Display.getInstance().callSerially(app::start);
        });
        // Lets start take its turn on the EDT before the caller looks at forms.
        idle();
    }

    /**
     * Logs in through the login screen as a user does, answering the dialogs on the way, until Home
     * shows with the data download complete (and its dialog closed).
     */
    public static void login(String email, String password) throws Exception {
        // Creating the login class brings up the login screen.
        onEdt(() -> AppBootstrap.getLoginClass().newInstance());
        type("Email Address", email);
        type("Password", password);
        tap("Log In");
        // Home must stay shown with the download complete for 3 s of polls in a row. Any OK dialog
        // resets this, so a late dialog is still answered, and the whole wait is capped at 60 s.
        long end = System.currentTimeMillis() + 60000, quiet = 0;
        while (quiet < 3000) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no Home after login, showing " + title() + " " + texts());
            }
            if (find("OK") != null) {
                tap("OK");
                quiet = 0;
            } else if ("Home".equals(title()) && AppBootstrap.isDownloadComplete()) {
                // 200 ms per poll, so fifteen quiet polls end the loop.
                quiet += 200;
            }
            Thread.sleep(200);
        }
    }

    /** The current form or dialog. */
    public static Form form() throws Exception {
        return get(() -> Display.getInstance().getCurrent());
    }

    /** The title of the current form or dialog. */
    public static String title() throws Exception {
        return get(() -> form().getTitle());
    }

    /** The first visible component of the current form or dialog (side menu included) showing the text. */
    public static Component find(String text) throws Exception {
        return get(() -> {
            Form f = Display.getInstance().getCurrent();
            // Search order is the form's tree, then its layers, then each side-menu command's side
            // component; the first hit wins.
            Component c = find(f, text);
            // then the form's layers (an open side menu, pop-ups)
            for (Object layer : f.getChildrenAsList(true)) {
                c = c != null ? c : find((Component) layer, text);
            }
            if (c == null && f.getToolbar() != null) {
                for (Command cmd : f.getToolbar().getSideMenuCommands()) {
                    Object side = cmd.getClientProperty("SideComponent");
                    if (side instanceof Component && (c = find((Component) side, text)) != null) {
                        break;
                    }
                }
            }
            return c;
        });
    }

    private static Component find(Component c, String text) {
        // A hidden component hides its whole subtree, so nothing inside it matches.
        if (!c.isVisible()) {
            return null;
        }
        // The whole text must match exactly, case included.
        if (c instanceof TextHolder && text.equals(((TextHolder) c).getText())) {
            return c;
        }
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                Component r = find(((Container) c).getComponentAt(i), text);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /** Waits up to 30 s until the current form or dialog shows the text, and returns it. */
    public static Component await(String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        Component c;
        // Polls every 100 ms, and find reads the current form anew each time, so a form change
        // between polls is followed.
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
        // The component is taken now, before queueing, so the press goes to what is shown at this
        // moment.
        Component c = await(text);
        Display.getInstance().callSerially(() -> {
            Component b = c;
            // Climbs to the nearest Button, or to a container whose lead component is a Button,
            // which is what a multi-line button's tap reaches.
            while (b != null && !(b instanceof Button) && !(b instanceof Container && ((Container) b).getLeadComponent() instanceof Button)) {
                b = b.getParent();
            }
            if (b instanceof Container) {
                b = ((Container) b).getLeadComponent();
            }
            // With no button to press, a pointer press and release go to the form at the
            // component's centre.
            if (b == null) {
                int x = c.getAbsoluteX() + c.getWidth() / 2, y = c.getAbsoluteY() + c.getHeight() / 2;
                c.getComponentForm().pointerPressed(x, y);
                c.getComponentForm().pointerReleased(x, y);
            } else {
                ((Button) b).pressed();
                ((Button) b).released();
            }
        });
        // The press runs on the EDT later, and idle gives it time before the next step.
        idle();
    }

    /** Types into the text field whose hint (or text) is given, and ends the edit as the keyboard's Done does. */
    public static void type(String hint, String text) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        TextArea field;
        // Polls until the field shows, matching it by hint, or by text for fields with no hint.
        while ((field = get(() -> field(Display.getInstance().getCurrent(), hint))) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no field '" + hint + "' on " + title() + ": " + texts());
            }
            Thread.sleep(100);
        }
        enter(field, text);
    }

    /** Sets the field's text and ends the edit as the keyboard's Done does. */
    private static void enter(TextArea t, String text) throws Exception {
        onEdt(() -> {
            t.setText(text);
            // Only a TextField has a done event; a plain TextArea just gets the text.
            if (t instanceof TextField) {
                ((TextField) t).fireDoneEvent();
            }
        });
        idle();
    }

    private static TextArea field(Component c, String hint) {
        // The empty hint that scan and visit pass matches the first visible field whose hint or
        // text is empty.
        if (c instanceof TextArea && c.isVisible() && (hint.equals(((TextArea) c).getHint()) || hint.equals(((TextArea) c).getText()))) {
            return (TextArea) c;
        }
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                TextArea r = field(((Container) c).getComponentAt(i), hint);
                if (r != null) {
                    return r;
                }
            }
        }
        return null;
    }

    /**
     * Gives a file as the camera or microphone would: the JavaSE port asks for it in a file dialog,
     * which this answers as a user does, the path typed as the selection and OK pressed.
     */
    public static void pick(Path file) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        java.awt.FileDialog asked = null;
        // Loops until a file dialog has been seen and has closed again, and throws after 30 s
        // either way.
        while (asked == null || asked.isVisible()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(asked == null ? "no file asked for" : "file dialog still open");
            }
            for (java.awt.Window w : java.awt.Window.getWindows()) {
                if (w instanceof java.awt.FileDialog && w.isVisible()) {
                    asked = (java.awt.FileDialog) w;
                    // the dialog fills its fields as it opens: answered once it stands, again if it stays
                    Thread.sleep(300);
                    java.util.List<java.awt.Component> parts = new java.util.ArrayList<>();
                    parts(asked, parts);
                    javax.swing.SwingUtilities.invokeAndWait(() -> {
                        java.awt.TextField selection = null;
                        for (java.awt.Component c : parts) {
                            // The last AWT TextField in the dialog is taken as the selection
                            // field.
                            selection = c instanceof java.awt.TextField ? (java.awt.TextField) c : selection;
                        }
                        selection.setText(file.toAbsolutePath().normalize().toString());
                        for (java.awt.Component c : parts) {
                            if (c instanceof java.awt.Button && "OK".equals(((java.awt.Button) c).getLabel())) {
                                // The OK event is sent straight to the button on the AWT thread,
                                // as a click would be.
                                c.dispatchEvent(new java.awt.event.ActionEvent(c, java.awt.event.ActionEvent.ACTION_PERFORMED, "OK"));
                            }
                        }
                    });
                }
            }
            // A dialog that stays open is answered again on the next pass.
            Thread.sleep(200);
        }
        idle();
    }

    private static void parts(java.awt.Container c, java.util.List<java.awt.Component> parts) {
        // Depth-first with each parent before its children, so the list keeps the dialog's order.
        for (java.awt.Component k : c.getComponents()) {
            parts.add(k);
            if (k instanceof java.awt.Container) {
                parts((java.awt.Container) k, parts);
            }
        }
    }

    /** A photo as the app takes one (DataUtils.capturePhoto), the image given through the port's file dialog. */
    public static String photo() throws Exception {
        CompletableFuture<String> taken = new CompletableFuture<>();
        // Queued without waiting, so this thread stays free for pick to answer the dialog that
        // capturePhoto opens.
        Display.getInstance().callSerially(() -> taken.complete(app.store.DataUtils.capturePhoto()));
        pick(image());
        return taken.get(30, TimeUnit.SECONDS);
    }

    /**
     * Sync passes as the program runs them: Force Sync's (AppBootstrap.sync, the uploads on its own thread), then
     * the background poll's, which it restarts; meanwhile the EDT is kept busy, as it is while the app paints.
     * A pass that fails (its "Sync" message) fails the test.
     */
    public static void syncTwice() throws Exception {
        AtomicBoolean done = new AtomicBoolean();
        // Queues 100 ms jobs back to back, so the sync pass meets a busy EDT, as it would while
        // the app paints.
        Thread painting = new Thread(() -> {
            while (!done.get()) {
                Display.getInstance().callSeriallyAndWait(() -> {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                });
            }
        });
        painting.start();
        // Runs on the common pool, off the EDT, as Force Sync's pass does.
        CompletableFuture<Boolean> sync = CompletableFuture.supplyAsync(() -> AppBootstrap.sync(true));
        try {
            long end = System.currentTimeMillis() + 60000;
            while (!sync.isDone()) {
                // Either the failure dialog or the 60 s limit fails the test.
                if (find("Failed to sync your data. Please try again later.") != null || System.currentTimeMillis() > end) {
                    throw new AssertionError("sync failed: " + texts());
                }
                Thread.sleep(100);
            }
            // Then waits for the background pass that the sync restarted.
            quiet();
        } finally {
            // Stopped in finally, so a failed assertion does not leave the EDT busy for later
            // steps.
            done.set(true);
            painting.join();
        }
    }

    /** Waits until no sync pass runs. */
    public static void quiet() throws InterruptedException {
        // The 500 ms lets a pass that is about to start become busy first, so the check cannot
        // pass before that pass begins.
        Thread.sleep(500);
        while (AppBootstrap.isSyncBusy()) {
            Thread.sleep(100);
        }
    }

    /** Waits for a message dialog and closes it with OK, returning its title. */
    public static String ok() throws Exception {
        // The title is read while the dialog is still current, before OK closes it.
        await("OK");
        String title = title();
        tap("OK");
        return title;
    }

    /** Lets the EDT finish what is queued (a modal dialog still lets this through). */
    public static void idle() throws Exception {
        // The empty job returns only after the jobs queued ahead of it, since callSerially runs
        // jobs in order.
        Thread.sleep(150);
        onEdt(() -> { });
    }

    /** The texts the current form or dialog shows, for failure messages. */
    public static String texts() throws Exception {
        return get(() -> {
            StringBuilder sb = new StringBuilder();
            texts(Display.getInstance().getCurrent(), sb);
            return sb.toString();
        });
    }

    private static void texts(Component c, StringBuilder sb) {
        // Null texts are skipped, and each text is bracketed so an empty one still shows.
        if (c instanceof TextHolder && ((TextHolder) c).getText() != null && c.isVisible()) {
            sb.append('[').append(((TextHolder) c).getText()).append(']');
        }
        if (c instanceof Container) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                texts(((Container) c).getComponentAt(i), sb);
            }
        }
    }

    /**
     * Opens the current form's side menu as its menu button does and taps the item showing the text.
     * The menu lies over the form (its last part), so it is looked at first: a tile or title with the
     * same text is passed over.
     */
    public static void menu(String item) throws Exception {
        // Opens the menu and waits for that job, then polls, since the menu's buttons may not be
        // there at once.
        onEdt(() -> form().getToolbar().openSideMenu());
        long end = System.currentTimeMillis() + 30000;
        Button button;
        while ((button = get(() -> {
            Form fm = form();
            for (int i = fm.getComponentCount() - 1; i >= 0; i--) {
                Component c = find(fm.getComponentAt(i), item);
                // Only a Button counts, so a label with the same text lets the search go on.
                if (c instanceof Button) {
                    return (Button) c;
                }
            }
            return null;
        })) == null) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no side-menu item '" + item + "' on " + title() + ": " + texts());
            }
            Thread.sleep(100);
        }
        Button pressed = button;
        Display.getInstance().callSerially(() -> {
            pressed.pressed();
            pressed.released();
        });
        idle();
    }

    /** Types into the first text field after the label showing the text (fields with no hint), as type does. */
    public static void typeAfter(String label, String text) throws Exception {
        Component l = await(label);
        TextArea t = get(() -> {
            Container p = l.getParent();
            // Looks only at later siblings in the same container, so a field elsewhere is not
            // found.
            for (int i = p.getComponentIndex(l) + 1; i < p.getComponentCount(); i++) {
                if (p.getComponentAt(i) instanceof TextArea) {
                    return (TextArea) p.getComponentAt(i);
                }
            }
            // Thrown on the EDT; get rethrows it in the test thread.
            throw new AssertionError("no field after '" + label + "'");
        });
        enter(t, text);
    }

    /** The first visible component of the type on the current form or dialog (one showing no text: a switch, a check box). */
    public static <T extends Component> T find(Class<T> type) throws Exception {
        return get(() -> first(form(), type));
    }

    private static <T extends Component> T first(Component c, Class<T> type) {
        if (!c.isVisible()) {
            return null;
        }
        if (type.isInstance(c)) {
            return type.cast(c);
        }
        // Pre-order and depth-first, so the first match in layout order wins.
        for (int i = 0; c instanceof Container && i < ((Container) c).getComponentCount(); i++) {
            T r = first(((Container) c).getComponentAt(i), type);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /**
     * Picks the item from the list on the current form that holds it (an auto-complete field's
     * suggestions included) as a tap on it does; a combo box is tapped first and the item picked
     * from its popup.
     */
    public static void choose(String item) throws Exception {
        // A combo box shows only its selection, so after its tap the popup is found as a second
        // list, one other than the combo box itself.
        List<?> list = awaitList(item, null);
        if (list instanceof ComboBox) {
            tapList(list, null);
            list = awaitList(item, list);
        }
        tapList(list, item);
    }

    /** Taps the list on its item, or on its middle when item is null. */
    private static void tapList(List<?> list, String item) throws Exception {
        Display.getInstance().callSerially(() -> {
            int x = list.getAbsoluteX() + list.getWidth() / 2, y = list.getAbsoluteY() + list.getHeight() / 2;
            if (item != null) {
                // Selecting first makes getSelectedRect give the item's bounds, so the press lands
                // on that item.
                list.setSelectedIndex(index(list, item));
                Rectangle r = list.getSelectedRect();
                x = r.getX() + r.getWidth() / 2;
                y = r.getY() + r.getHeight() / 2;
            }
            list.pointerPressed(x, y);
            list.pointerReleased(x, y);
        });
        idle();
    }

    /** Waits up to 30 s for a list other than the one given that holds the item, on the current form or its layers. */
    private static List<?> awaitList(String item, List<?> other) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            List<?> l = get(() -> {
                Form f = Display.getInstance().getCurrent();
                List<?> r = list(f, item, other);
                for (Object layer : f.getChildrenAsList(true)) {
                    r = r != null ? r : list((Component) layer, item, other);
                }
                return r;
            });
            if (l != null) {
                return l;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("no list with '" + item + "' on " + title() + ": " + texts());
            }
            Thread.sleep(100);
        }
    }

    private static List<?> list(Component c, String item, List<?> other) {
        // A list matches only when its model holds the item's exact text; the contents of a hidden
        // container are not searched.
        if (c instanceof List && c != other && c.isVisible() && index((List<?>) c, item) >= 0) {
            return (List<?>) c;
        }
        for (int i = 0; c instanceof Container && c.isVisible() && i < ((Container) c).getComponentCount(); i++) {
            List<?> r = list(((Container) c).getComponentAt(i), item, other);
            if (r != null) {
                return r;
            }
        }
        return null;
    }

    /** Answers the app's manual scan prompt (the QR scanner is unsupported here) with the code. */
    public static void scan(String code) throws Exception {
        await("Scanning not supported. Please enter the value manually.");
        type("", code);
        tap("OK");
    }

    /** The rows of the app's table whose columns hold the values (column, value, column, value...), in the order stored. */
    public static <T extends app.emc.tables.BaseTable> java.util.List<T> rows(Class<T> table, Object... where) throws Exception {
        return get(() -> {
            app.store.QueryBuilder q = new app.store.QueryBuilder(c.a.a.i.e.sql.StatementType.SELECT, table);
            // Arguments come in column and value pairs, so an odd count throws
            // ArrayIndexOutOfBoundsException.
            for (int i = 0; i < where.length; i += 2) {
                q.addCondition(table, (String) where[i], c.a.a.i.e.sql.ComparisonOperator.EQUALS, where[i + 1]);
            }
            // recordID order is the "order stored" of the doc.
            q.addOrderBy(table, "recordID");
            try {
                return AppBootstrap.getDatabase().queryList(q, table);
            } catch (c.a.a.i.e.error.WrappedException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /**
     * Logs in and takes the route as its driver does (Home's Route tile, no hardware scanner, the
     * route id typed, Start Route with a machine reading first where the company needs one), then
     * starts the visit to the customer: the visit's actions show.
     */
    public static void visit(String company, String email, String password, String route, String customer) throws Exception {
        startApp(company);
        login(email, password);
        tap("Route");
        // "No" answers the hardware-scanner question, and ok then closes the notice that follows.
        tap("No");
        ok();
        type("", route);
        tap("Start Route");
        ok();
        await("Your Trip information has been downloaded. You may start the trip now.");
        tap("Start Route");
        // A company that is not exempt needs a machine reading before the route starts; after the
        // reading, Back returns to Start Route.
        if (!RouteValidator.isMachineHoursExempt()) {
            ok();
            type("", "120500");
            tap("OK");
            tap("Back");
            tap("Start Route");
        }
        tap(customer);
        tap("Start Customer Visit");
        await("Complete Visit");
    }

    /** A photo as the camera gives it: a new file (the app removes it once copied), here 400x300 of plain blue. */
    public static Path image() throws Exception {
        // TYPE_INT_RGB has no alpha, and PNG keeps the pixels exact.
        java.awt.image.BufferedImage img = new java.awt.image.BufferedImage(400, 300, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.BLUE);
        g.fillRect(0, 0, 400, 300);
        // Created under target relative to the working directory, which must already exist.
        Path p = Files.createTempFile(Path.of("target"), "photo", ".png");
        javax.imageio.ImageIO.write(img, "png", p.toFile());
        return p;
    }

    private static int index(List<?> list, String item) {
        for (int i = 0; i < list.size(); i++) {
            // Items are compared by String.valueOf, so a non-string item matches its toString, and
            // the first match wins.
            if (item.equals(String.valueOf(list.getModel().getItemAt(i)))) {
                return i;
            }
        }
        return -1;
    }

    /** The visible components of the current form or dialog of the class, in order (e.g. a picker or an icon-only button). */
    public static <T> java.util.List<T> all(Class<T> type) throws Exception {
        return get(() -> {
            java.util.List<T> found = new java.util.ArrayList<>();
            all(Display.getInstance().getCurrent(), type, found);
            return found;
        });
    }

    private static <T> void all(Component c, Class<T> type, java.util.List<T> found) {
        // Collects only visible components, and nothing under a hidden container.
        if (c.isVisible() && type.isInstance(c)) {
            found.add(type.cast(c));
        }
        if (c instanceof Container && c.isVisible()) {
            for (int i = 0; i < ((Container) c).getComponentCount(); i++) {
                all(((Container) c).getComponentAt(i), type, found);
            }
        }
    }

    /** Touches the component at its centre as a finger does: the display gets the pointer pressed and released there, as the port passes them on. */
    public static void touch(Component c) throws Exception {
        // One-element arrays, because Display's pointer calls take arrays of x and y; the centre
        // is read on the EDT.
        int[] x = {get(() -> c.getAbsoluteX() + c.getWidth() / 2)}, y = {get(() -> c.getAbsoluteY() + c.getHeight() / 2)};
        // Sent from the test thread through Display, as port input arrives, unlike tap, which
        // calls the button directly.
        Display.getInstance().pointerPressed(x, y);
        Display.getInstance().pointerReleased(x, y);
        idle();
    }

    /**
     * Records with the JavaSE port's own recorder (the "Record Audio" sheet Capture.captureAudio shows)
     * what the microphone hears: the tests' sound device (src/test/resources/asound.conf) takes it from
     * target/microphone.raw, written here as a 440 Hz tone. Record for the given time, then Done, and
     * Accept in the recorder's preview.
     */
    public static void record(long millis) throws Exception {
        // Ten seconds at 44100 samples per second, two bytes each: 44100 × 2 × 10 = 882000 bytes,
        // little-endian.
        java.nio.ByteBuffer pcm = java.nio.ByteBuffer.allocate(44100 * 2 * 10).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; pcm.hasRemaining(); i++) {
            // Amplitude 8000 of 32767, about a quarter of full scale; one 440 Hz cycle lasts about
            // 100.2 samples.
            pcm.putShort((short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 44100)));
        }
        // Written before the recorder starts, so the device reads the tone from the beginning.
        Files.write(Path.of("target", "microphone.raw"), pcm.array());
        await("Done");
        for (Button b : all(Button.class)) {
            // Every visible icon-only button with the plain UIID and no text is touched.
            if ("Button".equals(b.getUIID()) && "".equals(b.getText()) && b.getIcon() != null) {
                touch(b);
            }
        }
        // The recorder runs in real time, so this sleep sets the length of the recording.
        Thread.sleep(millis);
        tap("Done");
        tap("Accept");
    }
}
