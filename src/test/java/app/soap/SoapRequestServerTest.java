/*
 * Tests the app's SoapRequest calls end to end. A CompanyServer is started on a free local port
 * from a JSON data file, and a minimal AppBootstrap subclass is booted and pointed at it. Each
 * request then runs on the EDT through onEdt, which blocks the test thread until the result or
 * error comes back. The tests share one server, one database and the connection details saved once
 * in startServerAndApp, and the last test drives TimeoutWatcher directly, without the server.
 */
package app.soap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.store.DataStore;
import app.store.DataUtils;
import app.store.QueryBuilder;
import app.tables.MessagesTable;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import stub.server.CompanyServer;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Display;

/**
 * The app's own SoapRequest against the company server's stand-in, started in this JVM: the login
 * command, the parameters download and the file upload, each run on the EDT as the app runs them.
 */
public class SoapRequestServerTest {

    /**
     * Shared by every test; started once before the class and stopped after it.
     */
    private static CompanyServer server;

    /** The app started through AppBootstrap.onCreate, with a plain DataStore on a database of its own. */
    static class TestApp extends AppBootstrap {
        @Override
        public void initSubsystems() {
            try {
                // a database of its own per run, so nothing from an earlier run answers for this one
                setDatabase(new DataStore("SoapRequestServerTest-" + System.currentTimeMillis()) {
                    // downloadData always answers false and uploadData always answers true,
                    // whatever is queued in the store.
                    public boolean downloadData(boolean hasData) {
                        return false;
                    }

                    public boolean uploadData() {
                        return true;
                    }
                });
            } catch (WrappedException ex) {
                throw new RuntimeException(ex);
            }
            setAppId("EMC User App");
            setServerUser("emc");
            setServerKey("app");
        }

        /**
         * Boots the way EMCDriverApp.init does, but with a null context.
         */
        void boot() {
            onCreate(null);
        }
    }

    @BeforeClass
    public static void startServerAndApp() throws Exception {
        Path target = Path.of("target");
        // Port 0 lets the server take any free port; server.port() gives the one it got, which the
        // tests use for the connection details and in asserts.
        server = CompanyServer.start(0, Path.of("../stubs/server/data.json"), Files.createTempDirectory(target, "store"));
        // Cn1.init comes before onEdt, which queues work through Display.callSerially.
        Cn1.init();
        onEdt(() -> {
            new TestApp().boot();
            // Server Preferences (ServerDetailsDialog): IP, port and company
            AppBootstrap.setServerHost("127.0.0.1");
            AppBootstrap.setServerPort(String.valueOf(server.port()));
            AppBootstrap.setServerAppId("DEMO");
            // Stored once here; every SoapRequest the tests create afterwards goes to this host,
            // port and company.
            AppBootstrap.saveConnectionDetails();
            return null;
        });
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void loginReturnsTheUserRowAndSession() throws Exception {
        SoapRequest soap = SoapRequest.create(true);
        List<Map<String, Object>> result = onEdt(() -> soap.requestWithFlag("APP_LOGIN", true, login("anna.driver@demo.test", "anna-pass")));

        // Code 1 comes back for a wrong password too; a refused login shows only in the row's
        // error key.
        assertEquals(1, soap.getResultCode());
        Map<String, Object> row = result.get(0);
        assertFalse(row.containsKey("error"));
        assertEquals("E100", row.get("employeeNumber"));
        // LoginForm reads the session id as a Double; the reply's session list sets the session id
        Double sessionId = (Double) row.get("sessionId");
        // A sessionId of 42.0, for example, gives longValue 42, which is compared as the text 42
        // with the stored session id.
        assertEquals(String.valueOf(sessionId.longValue()), AppSettings.getSessionId());
    }

    @Test
    public void loginErrorsComeBackAsErrorRowsAndMessages() throws Throwable {
        SoapRequest wrongPassword = SoapRequest.create(true);
        List<Map<String, Object>> result = onEdt(() -> wrongPassword.requestWithFlag("APP_LOGIN", true, login("anna.driver@demo.test", "ben-pass")));
        assertEquals(1, wrongPassword.getResultCode());
        assertTrue(result.get(0).containsKey("error"));

        // an unknown company also sends a message, which the app keeps as a log entry
        long before = unknownCompanyMessages();
        AppBootstrap.setServerAppId("NOPE");
        try {
            SoapRequest wrongCompany = SoapRequest.create(true);
            result = onEdt(() -> wrongCompany.requestWithFlag("APP_LOGIN", true, login("anna.driver@demo.test", "anna-pass")));
            assertTrue(result.get(0).containsKey("error"));
        } finally {
            // Restored in finally, so the other tests still reach the known company even when this
            // request fails.
            AppBootstrap.setServerAppId("DEMO");
        }
        assertEquals(before + 1, unknownCompanyMessages());
    }

    private static long unknownCompanyMessages() throws WrappedException {
        List<MessagesTable> messages = AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, MessagesTable.class), MessagesTable.class);
        return messages.stream().filter(m -> "Unknown company ID 'NOPE'.".equals(m.message.getValue())).count();
    }

    @Test
    public void parametersDownloadIsStored() throws Exception {
        onEdt(() -> {
            AppBootstrap.loadAppParameters(true);
            // Returns null only because a Callable must return a value.
            return null;
        });
        assertEquals(300.0, (Double) AppBootstrap.getParameter("Download Interval").numericValue.getValue(), 0.0);
        assertEquals(Boolean.FALSE, AppBootstrap.getParameter("Clear Data On Update").booleanValue.getValue());
    }

    @Test
    public void uploadedFileIsKeptByTheServer() throws Exception {
        // A file in the base folder's Capture directory, with the path built using the platform's
        // separator.
        String path = DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + "note.txt";
        byte[] content = "delivered to the back door".getBytes(StandardCharsets.UTF_8);
        try (OutputStream os = FileSystemStorage.getInstance().openOutputStream(path)) {
            os.write(content);
        }

        boolean success = onEdt(() -> SoapRequest.create(true).uploadFile(path, "Jobs", "note.txt"));

        assertTrue(success);
        // After a successful upload the local file is gone, and the server holds the same bytes
        // under Jobs and note.txt.
        assertFalse(FileSystemStorage.getInstance().exists(path));
        assertTrue(Arrays.equals(content, Files.readAllBytes(server.store().file("Jobs", "note.txt"))));
    }

    /** The APP_LOGIN parameters LoginForm sends (the app's LoginScreen counts, does not check). */
    @Test
    public void timeoutWatcherTakesSecondsAsThousandsOfMilliseconds() {
        // A one-element array, so the anonymous listener can write to it; -1 means not yet timed
        // out, which isRunning reports as still running.
        long[] timedOutAfter = {-1};
        long start = System.currentTimeMillis();
        // The watcher is given 1 with true and run on the test thread; the assert after it needs
        // at least 1000 ms, so one second is taken as 1000 milliseconds.
        new TimeoutWatcher(new RequestListener() {
            public void onFinish() { }
            public boolean isRunning() { return timedOutAfter[0] < 0; }
            public void onTimeout() { timedOutAfter[0] = System.currentTimeMillis() - start; }
            public void onError(String error) { }
        }, 1, true).run();
        assertTrue("timed out after " + timedOutAfter[0] + " ms", timedOutAfter[0] >= 1000);
    }

    private static Map<String, Object> login(String user, String password) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", user);
        params.put("password", password);
        params.put("loginId", DataUtils.buildDeviceKey(true));
        params.put("count", true);
        params.put("check", false);
        return params;
    }

    private static <T> T onEdt(Callable<T> job) throws Exception {
        CompletableFuture<T> done = new CompletableFuture<>();
        // The job runs on the EDT; its value, or any Throwable it throws, completes the future.
        Display.getInstance().callSerially(() -> {
            try {
                done.complete(job.call());
            } catch (Throwable e) {
                done.completeExceptionally(e);
            }
        });
        // Waits at most 60 seconds: a timeout throws TimeoutException, and a job's exception
        // reaches the caller wrapped in ExecutionException.
        return done.get(60, TimeUnit.SECONDS);
    }
}
