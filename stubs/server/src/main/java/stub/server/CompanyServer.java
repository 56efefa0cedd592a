/*
 * Stands in for the company server the app talks to: POST /<serverUser>/<serverKey>/executeAppCMD.xhtml
 * (form-encoded CMD and parameters, JSON reply whose "response" field holds the rows as text),
 * /<serverUser>/<serverKey>/newUploadFile.xhtml (multipart upload of a one-entry zip), the file
 * downloads the app fetches afterwards, and, over HTTPS, the server-details text that
 * ServerDetailsFetcher reads. Binds to 127.0.0.1 only.
 *
 * Settings (system properties): port (8085), httpsPort (443; -1 = none), data (data.json),
 * store (<data folder>/target/store), serverUser / serverKey (any when unset),
 * detailsHost (config.example).
 */
package stub.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class CompanyServer {

    private final Commands commands;
    private final UploadStore store;
    private final String serverUser;
    private final String serverKey;
    private HttpServer http;
    private HttpsServer https;

    private CompanyServer(Path dataFile, Path storeDir, String serverUser, String serverKey) throws IOException {
        this.store = new UploadStore(storeDir);
        this.commands = new Commands(new JSONObject(Files.readString(dataFile, StandardCharsets.UTF_8)), store);
        this.serverUser = serverUser;
        this.serverKey = serverKey;
    }

    /**
     * Starts the server in this JVM on 127.0.0.1:port (0 = any free port, see {@link #port()}),
     * without the HTTPS details host. For tests.
     */
    public static CompanyServer start(int port, Path dataFile, Path storeDir) throws IOException {
        CompanyServer s = new CompanyServer(dataFile, storeDir, null, null);
        s.startHttp(port);
        return s;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public UploadStore store() {
        return store;
    }

    public void stop() {
        http.stop(0);
        if (https != null) {
            https.stop(0);
        }
    }

    public static void main(String[] args) throws Exception {
        Path base = Path.of(System.getProperty("stub.base", "."));
        Path data = Path.of(System.getProperty("data", base.resolve("data.json").toString()));
        Path storeDir = Path.of(System.getProperty("store", base.resolve("target/store").toString()));
        int port = Integer.parseInt(System.getProperty("port", args.length > 0 ? args[0] : "8085"));
        int httpsPort = Integer.parseInt(System.getProperty("httpsPort", "443"));
        String detailsHost = System.getProperty("detailsHost", "config.example");

        CompanyServer s = new CompanyServer(data, storeDir, System.getProperty("serverUser"), System.getProperty("serverKey"));
        s.startHttp(port);
        System.out.println("Company server stand-in on http://127.0.0.1:" + s.port() + "/<serverUser>/<serverKey>/executeAppCMD.xhtml");
        System.out.println("Data " + data.toAbsolutePath() + ", uploads kept in " + storeDir.toAbsolutePath());
        if (httpsPort >= 0) {
            DetailsHost host = s.startDetailsHost(httpsPort, detailsHost, storeDir.resolve("details-host"));
            System.out.println("Server details on https://" + detailsHost + ":" + s.https.getAddress().getPort()
                    + "/app/server-details.txt; start the app with:");
            System.out.println("  " + host.jvmOptions());
        }
        new CountDownLatch(1).await();
    }

    /**
     * Serves the server-details text over HTTPS on 127.0.0.1:httpsPort for the host name, with the
     * certificate, trust store and hosts file DetailsHost makes in dir.
     */
    public DetailsHost startDetailsHost(int httpsPort, String hostName, Path dir) throws IOException, InterruptedException {
        DetailsHost host = DetailsHost.create(dir, hostName);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(host.sslContext()));
        https.createContext("/", ex -> handle(ex, true));
        https.setExecutor(Executors.newCachedThreadPool());
        https.start();
        return host;
    }

    private void startHttp(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", ex -> handle(ex, false));
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    private void handle(HttpExchange ex, boolean secure) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String[] seg = path.substring(1).split("/");
            if (secure) {
                if (path.equals("/app/server-details.txt")) {
                    send(ex, 200, commands.serverDetails("127.0.0.1", port()).getBytes(StandardCharsets.UTF_8), false);
                } else {
                    send(ex, 404, new byte[0], false);
                }
            } else if (seg.length == 3 && seg[2].equals("executeAppCMD.xhtml") && ours(seg)) {
                execute(ex);
            } else if (seg.length == 3 && seg[2].equals("newUploadFile.xhtml") && ours(seg)) {
                upload(ex);
            } else {
                Path f = store.findFile(URLDecoder.decode(path.substring(1).replaceFirst("^files/", ""), StandardCharsets.UTF_8));
                send(ex, f == null ? 404 : 200, f == null ? new byte[0] : Files.readAllBytes(f), false);
            }
        } catch (RuntimeException | IOException e) {
            e.printStackTrace();
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8), false);
        }
    }

    private boolean ours(String[] seg) {
        return (serverUser == null || serverUser.equals(seg[0])) && (serverKey == null || serverKey.equals(seg[1]));
    }

    private void execute(HttpExchange ex) throws IOException {
        Map<String, String> p = form(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String cmd = p.getOrDefault("CMD", "");
        boolean zip = "true".equals(p.get("compression"));
        if (cmd.equals("downloadFile")) {
            String target = commands.knownCompany(p.get("compId")) ? commands.downloadPath(p.get("module"), p.get("fileName")) : null;
            JSONObject reply = new JSONObject().put("response", target == null ? "" : target);
            if (target == null) {
                reply.put("messages", new JSONArray().put("File " + p.get("fileName") + " not found."));
            }
            // sent plain whatever "compression" says: the app reads this reply without inflating it
            send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        Commands.Reply r = commands.answer(cmd, p);
        if (r == null) {
            send(ex, 400, ("Unknown command " + cmd).getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        JSONObject reply = new JSONObject().put("response", r.rows.toString());
        if (!r.messages.isEmpty()) {
            reply.put("messages", new JSONArray(r.messages));
        }
        if (!r.session.isEmpty()) {
            reply.put("session", new JSONArray(r.session));
        }
        send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8), zip);
    }

    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, String> p = new HashMap<>();
        byte[] file = null;
        if (type != null && type.contains("boundary=")) {
            String boundary = type.substring(type.indexOf("boundary=") + 9).replace("\"", "").split(";")[0].trim();
            byte[] body = ex.getRequestBody().readAllBytes();
            for (Map.Entry<String, byte[]> part : multipart(body, boundary).entrySet()) {
                if (part.getKey().equals("fileUpload")) {
                    file = part.getValue();
                } else {
                    p.put(part.getKey(), URLDecoder.decode(new String(part.getValue(), StandardCharsets.UTF_8), StandardCharsets.UTF_8));
                }
            }
        }
        boolean zip = "true".equals(p.get("compression"));
        String reply;
        if (file == null || p.getOrDefault("fileName", "").isBlank()) {
            reply = "Failed: no file";
        } else if (!commands.knownCompany(p.get("compId"))) {
            reply = "Failed: unknown company";
        } else {
            byte[] content = unzipFirst(file);
            store.saveFile(p.getOrDefault("module", ""), p.get("fileName"), content);
            JSONObject rec = new JSONObject(p).put("bytes", content.length);
            store.add("newUploadFile", p.get("compId").toUpperCase(), rec);
            reply = "Success";
        }
        send(ex, 200, reply.getBytes(StandardCharsets.UTF_8), zip);
    }

    /** The app's upload is a zip whose first entry ("0") holds the file. */
    static byte[] unzipFirst(byte[] zip) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            if (in.getNextEntry() == null) {
                throw new IOException("The upload is not a zip with an entry");
            }
            return in.readAllBytes();
        }
    }

    /** Replies are zipped (one entry "0") when the request said compression=true. */
    private static void send(HttpExchange ex, int code, byte[] body, boolean zip) throws IOException {
        if (zip) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            try (ZipOutputStream z = new ZipOutputStream(bos)) {
                z.putNextEntry(new ZipEntry("0"));
                z.write(body);
                z.closeEntry();
            }
            body = bos.toByteArray();
        }
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> p = new HashMap<>();
        for (String pair : body.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return p;
    }

    /** Parts of a multipart/form-data body by their field name. */
    static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delim, start);
            if (headersEnd < 0 || next < 0) {
                break;
            }
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher m = Pattern.compile("[; ]name=\"([^\"]*)\"").matcher(headers);
            if (m.find()) {
                String name = m.group(1);
                int end = next - 2; // the CRLF before the delimiter
                byte[] value = new byte[Math.max(0, end - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, value, 0, value.length);
                parts.put(name, value);
            }
            pos = next;
        }
        return parts;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i + j] != b[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
