/*
 * Stands in for the company server's database of what the app sends up (trips, checklists,
 * readings, jobs, GPS and location logs, logins) and its file store (newUploadFile.xhtml uploads).
 * Records are kept one JSON object a line in <store>/records.jsonl, files under
 * <store>/files/<module>/<fileName>; both are read back at start.
 */
package stub.server;

import org.json.JSONObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Stream;

public class UploadStore {

    private final Path dir;
    private final Path records;
    private final List<JSONObject> kept = new ArrayList<>();
    private long lastId = 1000;

    public UploadStore(Path dir) throws IOException {
        this.dir = dir;
        Files.createDirectories(dir.resolve("files"));
        records = dir.resolve("records.jsonl");
        if (Files.exists(records)) {
            for (String line : Files.readAllLines(records, StandardCharsets.UTF_8)) {
                if (!line.isBlank()) {
                    JSONObject r = new JSONObject(line);
                    kept.add(r);
                    lastId = Math.max(lastId, r.optLong("id", 0));
                }
            }
        }
    }

    public Path dir() {
        return dir;
    }

    /** Appends a record of the command with a new id, written through to the file at once. */
    public synchronized JSONObject add(String cmd, String company, JSONObject body) {
        JSONObject r = new JSONObject();
        r.put("id", ++lastId);
        r.put("at", LocalDateTime.now().toString());
        r.put("cmd", cmd);
        r.put("company", company);
        r.put("data", body);
        try {
            Files.writeString(records, r.toString() + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        kept.add(r);
        return r;
    }

    /** A fresh id for something the server creates within one record (photo, scrap, part). */
    public synchronized long nextId() {
        return ++lastId;
    }

    public synchronized List<JSONObject> find(String cmd, String company, Predicate<JSONObject> data) {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject r : kept) {
            if (r.getString("cmd").equals(cmd) && company.equalsIgnoreCase(r.optString("company"))
                    && data.test(r.getJSONObject("data"))) {
                found.add(r);
            }
        }
        return found;
    }

    public Path file(String module, String fileName) {
        return dir.resolve("files").resolve(safe(module)).resolve(safe(fileName));
    }

    public void saveFile(String module, String fileName, byte[] content) throws IOException {
        Path p = file(module, fileName);
        Files.createDirectories(p.getParent());
        Files.write(p, content);
    }

    /** A stored file by its path under files/, or else by its name (alone or after a "<id>_" prefix). */
    public Path findFile(String relative) throws IOException {
        Path files = dir.resolve("files");
        Path p = files.resolve(relative).normalize();
        if (p.startsWith(files) && Files.isRegularFile(p)) {
            return p;
        }
        String name = Path.of(relative).getFileName() == null ? relative : Path.of(relative).getFileName().toString();
        try (Stream<Path> all = Files.walk(files)) {
            return all.filter(Files::isRegularFile)
                    .filter(f -> f.getFileName().toString().equals(name) || f.getFileName().toString().endsWith("_" + name))
                    .findFirst().orElse(null);
        }
    }

    static String safe(String name) {
        String s = name == null ? "" : name.replace('/', '_').replace('\\', '_');
        return s.isEmpty() || s.equals(".") || s.equals("..") ? "_" : s;
    }
}
