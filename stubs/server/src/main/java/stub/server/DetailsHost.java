/*
 * Stands in for the public host of the server-details text (the fixed https URL in
 * ServerDetailsFetcher): at each start it makes, with the JDK's keytool, a fresh self-signed
 * certificate for that host name, a trust store holding it, and a hosts file mapping the name to
 * 127.0.0.1. The app's JVM is pointed at them with -Djdk.net.hosts.file and
 * -Djavax.net.ssl.trustStore; the URL itself stays as it is.
 */
package stub.server;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DetailsHost {

    /** The trust store only holds the public certificate, so its password guards nothing. */
    static final String TRUST_PASSWORD = "changeit";

    private final Path dir;
    private final char[] keyPassword;

    private DetailsHost(Path dir, char[] keyPassword) {
        this.dir = dir;
        this.keyPassword = keyPassword;
    }

    public static DetailsHost create(Path dir, String hostName) throws IOException, InterruptedException {
        Files.createDirectories(dir);
        byte[] random = new byte[18];
        new SecureRandom().nextBytes(random);
        String pass = Base64.getUrlEncoder().encodeToString(random);
        Path keys = dir.resolve("server.p12");
        Path cert = dir.resolve("server.cer");
        Path trust = dir.resolve("truststore.p12");
        Files.deleteIfExists(keys);
        Files.deleteIfExists(cert);
        Files.deleteIfExists(trust);
        keytool("-genkeypair", "-alias", "details", "-keyalg", "RSA", "-keysize", "2048", "-validity", "365",
                "-dname", "CN=" + hostName, "-ext", "SAN=dns:" + hostName,
                "-storetype", "PKCS12", "-keystore", keys.toString(), "-storepass", pass, "-keypass", pass);
        keytool("-exportcert", "-alias", "details", "-keystore", keys.toString(), "-storepass", pass, "-file", cert.toString());
        keytool("-importcert", "-noprompt", "-alias", "details", "-file", cert.toString(),
                "-storetype", "PKCS12", "-keystore", trust.toString(), "-storepass", TRUST_PASSWORD);
        Files.writeString(dir.resolve("hosts"), "127.0.0.1 " + hostName + "\n127.0.0.1 localhost\n");
        return new DetailsHost(dir, pass.toCharArray());
    }

    public SSLContext sslContext() throws IOException {
        try (InputStream in = Files.newInputStream(dir.resolve("server.p12"))) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, keyPassword);
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, keyPassword);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kmf.getKeyManagers(), null, null);
            return ctx;
        } catch (Exception e) {
            throw new IOException("Can't load the details host key", e);
        }
    }

    public String jvmOptions() {
        StringBuilder sb = new StringBuilder();
        systemProperties(dir).forEach((k, v) -> sb.append(sb.length() == 0 ? "" : " ").append("-D").append(k).append('=').append(v));
        return sb.toString();
    }

    /**
     * The system properties that point a JVM at the host made in dir; the hosts file is read at the
     * JVM's first name lookup, so they must be set before it.
     */
    public static Map<String, String> systemProperties(Path dir) {
        Path abs = dir.toAbsolutePath();
        Map<String, String> p = new LinkedHashMap<>();
        p.put("jdk.net.hosts.file", abs.resolve("hosts").toString());
        p.put("javax.net.ssl.trustStore", abs.resolve("truststore.p12").toString());
        p.put("javax.net.ssl.trustStorePassword", TRUST_PASSWORD);
        return p;
    }

    private static void keytool(String... args) throws IOException, InterruptedException {
        List<String> cmd = new ArrayList<>();
        cmd.add(Path.of(System.getProperty("java.home"), "bin", "keytool").toString());
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }
}
