/*
 * Stands in for the company server's command handlers behind executeAppCMD.xhtml: each command the
 * app sends (APP_LOGIN, downloads, uploads, ...) answered from the data file and what the app has
 * uploaded before (UploadStore). Rows use the field names and types the app reads.
 */
package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class Commands {

    /** The name the start class gives the initial-download command (AppBootstrap.configureDownload). */
    public static final String DOWNLOAD_STATUS = "APP_DOWNLOAD_STATUS";

    /** What one command answers: the rows (sent as the "response" text), messages and session ids. */
    public static class Reply {
        public final JSONArray rows = new JSONArray();
        public final List<String> messages = new ArrayList<>();
        public final List<Object> session = new ArrayList<>();

        Reply row(JSONObject row) {
            rows.put(row);
            return this;
        }

        Reply message(String m) {
            messages.add(m);
            return this;
        }
    }

    private final JSONObject data;
    private final UploadStore store;

    public Commands(JSONObject data, UploadStore store) {
        this.data = data;
        this.store = store;
    }

    /** Answers one command, or returns null when it is none the app sends. */
    public Reply answer(String cmd, Map<String, String> p) {
        JSONObject company = byId("companies", "id", p.get("compId"));
        if (company == null) {
            Reply r = new Reply().message("Unknown company ID '" + p.getOrDefault("compId", "") + "'.");
            return cmd.equals("APP_LOGIN") ? r.row(new JSONObject().put("error", r.messages.get(0))) : r;
        }
        String comp = company.getString("id");
        switch (cmd) {
            case "APP_LOGIN": return login(comp, p);
            case "FOTGOT_PASSWORD": return forgotPassword(comp, p);
            case "registerDevice":
            case "APP_LOGOUT":
                store.add(cmd, comp, new JSONObject(p));
                return new Reply().row(new JSONObject().put("status", "OK"));
            case "APP_PARAMETERS": return parameters(company);
            case DOWNLOAD_STATUS: return downloadStatus(comp, p);
            case "logLocation": return logLocation(comp, p);
            case "FETCH_RECEIPTS": return new Reply(); // no purchases: the app is unpaid
            case "getRequiredCheckLists": return requiredCheckLists(comp, p);
            case "APP_GET_USER_APP_DATA": return userAppData(company, p);
            case "refreshMechanicData": return refreshMechanicData(company, p);
            case "uploadCheckList": return uploadCheckList(comp, p);
            case "checkListUploaded": return checkListUploaded(comp, p);
            case "uploadExtraParts": return uploadExtraParts(comp, p);
            case "gpsArrival":
            case "gpsDeparture": return gpsEvent(cmd, comp, p);
            case "uploadTrip": return uploadTrip(comp, p);
            case "completeTrip": return completeTrip(comp, p);
            case "APP_SET_USER_APP_DATA": return machineReading(comp, p);
            case "setMechanicData": return mechanicData(comp, p);
            case "jobUploaded": return jobUploaded(comp, p);
            case "fetchTripInfo": return fetchTripInfo(comp, p);
            case "validatePartSerial": return validatePartSerial(comp, p);
            default: return null;
        }
    }

    /** The downloadFile reply: the path (relative to the server root) the app fetches next, or null. */
    public String downloadPath(String module, String fileName) throws IOException {
        Path p = store.file(module, fileName);
        if (!Files.isRegularFile(p)) {
            JSONObject doc = document(module, fileName);
            if (doc == null) {
                return null;
            }
            store.saveFile(module, fileName, doc.getString("content").getBytes(StandardCharsets.UTF_8));
        }
        return "files/" + enc(UploadStore.safe(module)) + "/" + enc(UploadStore.safe(fileName));
    }

    /** The server-details text: one "companyId:ip:port" line per company, all at this server. */
    public String serverDetails(String host, int port) {
        StringBuilder sb = new StringBuilder();
        for (Object c : data.getJSONArray("companies")) {
            sb.append(((JSONObject) c).getString("id")).append(':').append(host).append(':').append(port).append('\n');
        }
        return sb.toString();
    }

    public boolean knownCompany(String id) {
        return byId("companies", "id", id) != null;
    }

    // ---------------------------------------------------------------- login

    private Reply login(String comp, Map<String, String> p) {
        JSONObject user = user(comp, "email", p.get("username"));
        if (user == null || !user.getString("password").equals(p.get("password"))) {
            return new Reply().row(new JSONObject().put("error", "Invalid email address or password."));
        }
        JSONObject rec = store.add("APP_LOGIN", comp, new JSONObject()
                .put("username", p.get("username")).put("loginId", p.getOrDefault("loginId", ""))
                .put("udid", p.getOrDefault("udid", "")).put("userId", user.getString("userId")));
        long session = rec.getLong("id");
        Reply r = new Reply().row(new JSONObject()
                .put("sessionId", session)
                .put("userId", user.getString("userId"))
                .put("employeeNumber", user.getString("employeeNumber"))
                .put("forenames", user.getString("forenames"))
                .put("surname", user.getString("surname")));
        r.session.add(session);
        return r;
    }

    private Reply forgotPassword(String comp, Map<String, String> p) {
        JSONObject user = user(comp, "email", p.get("user"));
        if (user == null) {
            return new Reply().row(new JSONObject().put("s", "0"));
        }
        store.add("FOTGOT_PASSWORD", comp, new JSONObject().put("emailedTo", user.getString("email")));
        return new Reply().row(new JSONObject().put("s", "1"));
    }

    // ---------------------------------------------------------------- downloads

    private Reply parameters(JSONObject company) {
        Reply r = new Reply();
        for (Object o : company.optJSONArray("parameters", new JSONArray())) {
            JSONObject q = (JSONObject) o;
            r.row(new JSONObject()
                    .put("paramKey", q.getString("paramKey"))
                    .put("paramAlpha", q.optString("paramAlpha", ""))
                    .put("paramNumeric", q.optDouble("paramNumeric", 0))
                    .put("paramBoolean", String.valueOf(q.optBoolean("paramBoolean", false))));
        }
        return r;
    }

    private Reply downloadStatus(String comp, Map<String, String> p) {
        JSONObject user = user(comp, "employeeNumber", p.get("employeeNumber"));
        if (user == null) {
            return unknownEmployee(p.get("employeeNumber"));
        }
        return new Reply().row(new JSONObject().put("ID", "ASS").put("LABEL", "Assets")
                .put("COUNT", activeAssets(user).size()));
    }

    private Reply requiredCheckLists(String comp, Map<String, String> p) {
        JSONObject user = user(comp, "employeeNumber", p.get("employeeNumber"));
        if (user == null) {
            return unknownEmployee(p.get("employeeNumber"));
        }
        String today = LocalDate.now().toString();
        Reply r = new Reply();
        for (JSONObject asset : activeAssets(user)) {
            for (Object id : asset.optJSONArray("checkLists", new JSONArray())) {
                JSONObject cl = byId("checkLists", "checkListId", (String) id);
                if (cl == null || !"Daily".equalsIgnoreCase(cl.optString("requiredType"))) {
                    continue;
                }
                String assetNo = asset.getString("asset");
                boolean doneToday = !store.find("uploadCheckList", comp, d -> {
                    for (Object c : d.getJSONArray("checks")) {
                        JSONObject check = (JSONObject) c;
                        if (assetNo.equals(check.optString("asset")) && id.equals(check.optString("checkListId"))
                                && today.equals(check.optString("checkDate"))) {
                            return true;
                        }
                    }
                    return false;
                }).isEmpty();
                if (!doneToday) {
                    r.row(new JSONObject().put("asset", assetNo).put("checkList", id));
                }
            }
        }
        if (r.rows.isEmpty()) {
            r.row(new JSONObject().put("status", "No checklists required today."));
        }
        return r;
    }

    private Reply userAppData(JSONObject company, Map<String, String> p) {
        JSONObject user = user(company.getString("id"), "employeeNumber", p.get("employeeNumber"));
        if (user == null) {
            return unknownEmployee(p.get("employeeNumber"));
        }
        List<JSONObject> assets = activeAssets(user);
        int from = Math.min(assets.size(), (int) number(p.get("assetCount")));
        JSONArray assetRows = new JSONArray();
        Set<String> checkListIds = new LinkedHashSet<>();
        for (int i = 0; i < assets.size(); i++) {
            JSONObject a = assets.get(i);
            JSONArray lists = new JSONArray();
            for (Object id : a.optJSONArray("checkLists", new JSONArray())) {
                checkListIds.add((String) id);
                lists.put(new JSONObject().put("checkListId", id));
            }
            if (i >= from) {
                assetRows.put(new JSONObject().put("asset", a.getString("asset")).put("desc", a.optString("desc"))
                        .put("dispDesc", a.optString("dispDesc", a.optString("desc")))
                        .put("lastReading", lastReading(company.getString("id"), a))
                        .put("maxReading", a.optDouble("maxReading", 0))
                        .put("manualAttached", a.optString("manualAttached", ""))
                        .put("checkLists", lists));
            }
        }
        JSONArray checkLists = new JSONArray();
        for (String id : checkListIds) {
            JSONObject cl = byId("checkLists", "checkListId", id);
            if (cl != null) {
                checkLists.put(cl);
            }
        }
        JSONObject row = new JSONObject().put("assets", assetRows).put("checkLists", checkLists);
        if (Boolean.parseBoolean(p.get("initData"))) {
            JSONArray teams = new JSONArray();
            for (JSONObject t : teams(user)) {
                for (JSONObject a : assets) {
                    if (t.getJSONArray("assets").toList().contains(a.getString("asset"))) {
                        teams.put(new JSONObject().put("teamId", t.getString("teamId")).put("asset", a.getString("asset"))
                                .put("desc", t.getString("description")));
                    }
                }
            }
            row.put("assetTeams", teams).put("paramList", paramList(company));
        }
        return new Reply().row(row);
    }

    private Reply refreshMechanicData(JSONObject company, Map<String, String> p) {
        JSONObject user = user(company.getString("id"), "employeeNumber", p.get("employeeId"));
        if (user == null) {
            return unknownEmployee(p.get("employeeId"));
        }
        String since = p.getOrDefault("assetsList", "NEW_LOG");
        JSONArray removed = new JSONArray();
        JSONArray teamRows = new JSONArray();
        for (JSONObject t : teams(user)) {
            for (Object no : t.getJSONArray("assets")) {
                JSONObject a = byId("assets", "asset", (String) no);
                if (a == null) {
                    continue;
                }
                String retired = a.optString("retired", "");
                if (retired.isEmpty()) {
                    teamRows.put(new JSONObject().put("teamId", t.getString("teamId"))
                            .put("description", t.getString("description")).put("assetNumber", no));
                } else if (since.equals("NEW_LOG") || retired.compareTo(since) >= 0) {
                    removed.put(new JSONObject().put("asset", no));
                }
            }
        }
        return new Reply().row(new JSONObject().put("paramList", paramList(company))
                .put("assetsToRemove", removed).put("assetsTeamsToUpdate", teamRows));
    }

    private Reply fetchTripInfo(String comp, Map<String, String> p) {
        String tripId = p.getOrDefault("tripId", "").trim();
        JSONObject route = byId("routes", "id", tripId);
        if (route == null || !comp.equalsIgnoreCase(route.getString("company"))) {
            return new Reply().row(new JSONObject().put("data_error", "Route " + tripId + " was not found."));
        }
        String id = route.getString("id");
        if (!route.getJSONArray("drivers").toList().contains(p.getOrDefault("userId", ""))) {
            return new Reply().row(new JSONObject().put("data_error", "Route " + id + " is not assigned to you."));
        }
        if (!store.find("completeTrip", comp, d -> id.equalsIgnoreCase(d.optString("tripId"))).isEmpty()) {
            return new Reply().row(new JSONObject().put("data_error", "Route " + id + " has already been completed."));
        }
        JSONArray customers = new JSONArray();
        JSONArray lines = new JSONArray();
        for (Object o : route.getJSONArray("lines")) {
            JSONObject line = (JSONObject) o;
            JSONObject c = byId("customers", "id", line.getString("customer"));
            lines.put(new JSONObject().put("tripId", id).put("lineNo", line.getInt("lineNo")).put("customer", c.getString("id")));
            customers.put(new JSONObject().put("id", c.getString("id")).put("name", c.getString("name"))
                    .put("address", c.optString("address")).put("gpsLat", c.getDouble("gpsLat")).put("gpsLon", c.getDouble("gpsLon"))
                    .put("inst", c.optString("inst")).put("location", String.valueOf(c.optBoolean("location", true)))
                    .put("tripId", id));
        }
        Set<String> itemIds = new LinkedHashSet<>();
        JSONArray detail = new JSONArray();
        for (Object o : route.getJSONArray("detail")) {
            JSONObject d = new JSONObject(((JSONObject) o).toMap());
            itemIds.add(d.getString("itemId"));
            d.put("tripId", id);
            for (String f : new String[]{"reference", "serialNumber", "serialNumber1", "palletId", "invoiceNo",
                    "replacementSerial", "replacementSerial1", "vin", "rOrd", "rLn"}) {
                d.put(f, d.optString(f, f.equals("invoiceNo") ? "NO" : ""));
            }
            detail.put(d);
        }
        for (Object o : route.optJSONArray("items", new JSONArray())) {
            itemIds.add((String) o);
        }
        JSONArray items = new JSONArray();
        for (String itemId : itemIds) {
            JSONObject i = byId("items", "id", itemId);
            items.put(new JSONObject().put("id", itemId).put("desc", i.getString("desc")).put("type", i.getString("type"))
                    .put("tripId", id));
        }
        JSONArray survey = new JSONArray();
        for (Object o : route.optJSONArray("survey", new JSONArray())) {
            JSONObject s = (JSONObject) o;
            JSONObject q = byNumber("surveyQuestions", "questionId", s.getLong("questionId"));
            survey.put(new JSONObject(q.toMap()).put("lineNo", s.getInt("lineNo")));
        }
        if (survey.isEmpty()) {
            survey.put(new JSONObject().put("no_survey", "true"));
        }
        JSONArray required = new JSONArray();
        for (Object o : route.optJSONArray("requiredCheckLists", new JSONArray())) {
            required.put(new JSONObject().put("id", o));
        }
        JSONObject row = new JSONObject().put("customers", customers).put("lines", lines).put("detail", detail)
                .put("items", items).put("surveyList", survey)
                .put("master", new JSONObject().put("id", id).put("assetNo", route.getString("assetNo"))
                        .put("gpsLat", route.getDouble("gpsLat")).put("gpsLon", route.getDouble("gpsLon"))
                        .put("requiredCheckLists", required));
        if (route.has("numbers")) {
            row.put("numbers", route.getJSONArray("numbers"));
        }
        return new Reply().row(row);
    }

    private Reply validatePartSerial(String comp, Map<String, String> p) {
        String serial = p.getOrDefault("serial", "").trim();
        boolean inRange = false;
        for (Object o : data.getJSONArray("routes")) {
            JSONObject route = (JSONObject) o;
            JSONArray n = route.optJSONArray("numbers");
            if (n != null && comp.equalsIgnoreCase(route.getString("company")) && serial.matches("\\d+")
                    && Long.parseLong(serial) >= Long.parseLong(n.getString(0))
                    && Long.parseLong(serial) <= Long.parseLong(n.getString(1))) {
                inRange = true;
            }
        }
        boolean used = !store.find("uploadTrip", comp, d -> usesSerial(d, serial)).isEmpty()
                || !store.find("uploadExtraParts", comp, d -> usesSerial(d, serial)).isEmpty();
        return new Reply().row(new JSONObject().put("valid", String.valueOf(inRange && !used)));
    }

    // ---------------------------------------------------------------- uploads

    private Reply logLocation(String comp, Map<String, String> p) {
        if (user(comp, "employeeNumber", p.get("rep")) == null) {
            return unknownEmployee(p.get("rep"));
        }
        JSONArray gps = payload(p).optJSONArray("gps");
        if (gps == null || gps.isEmpty()) {
            return new Reply().message("No locations in the log.");
        }
        store.add("logLocation", comp, new JSONObject().put("rep", p.get("rep")).put("atDate", p.get("atDate")).put("gps", gps));
        return new Reply().row(new JSONObject().put("status", "OK").put("count", gps.length()));
    }

    private Reply uploadCheckList(String comp, Map<String, String> p) {
        JSONObject payload = payload(p);
        JSONArray checks = payload.optJSONArray("checks");
        if (checks == null || checks.isEmpty()) {
            return new Reply().message("No checks in the checklist.");
        }
        for (Object o : checks) {
            String asset = ((JSONObject) o).optString("asset");
            if (byId("assets", "asset", asset) == null) {
                return new Reply().message("Unknown asset '" + asset + "'.");
            }
        }
        JSONObject row = new JSONObject();
        if (payload.optBoolean("photo", false)) {
            row.put("photo", store.nextId());
        }
        for (Object o : checks) {
            JSONObject c = (JSONObject) o;
            if (c.optBoolean("createAttachment", false)) {
                row.put(c.getString("checkId"), store.nextId());
            }
        }
        JSONObject rec = store.add("uploadCheckList", comp, payload.put("ids", row));
        return new Reply().row(row.put("status", String.valueOf(rec.getLong("id"))));
    }

    private Reply checkListUploaded(String comp, Map<String, String> p) {
        String recId = p.getOrDefault("recId", "");
        if (store.find("uploadCheckList", comp, d -> true).stream().noneMatch(r -> recId.equals(String.valueOf(r.getLong("id"))))) {
            return new Reply().message("Unknown checklist upload " + recId + ".");
        }
        store.add("checkListUploaded", comp, new JSONObject().put("recId", recId));
        return new Reply().row(new JSONObject().put("status", "OK"));
    }

    private Reply uploadExtraParts(String comp, Map<String, String> p) {
        JSONObject payload = payload(p);
        Reply r = new Reply();
        for (Object o : payload.optJSONArray("collections", new JSONArray())) {
            JSONObject c = (JSONObject) o;
            String ref = "COL-" + store.nextId();
            c.put("assignedRef", ref);
            r.row(new JSONObject().put("rid", c.opt("rid")).put("ref", ref));
        }
        if (r.rows.isEmpty() && payload.optJSONArray("newItems", new JSONArray()).isEmpty()) {
            return r.message("No parts in the upload.");
        }
        store.add("uploadExtraParts", comp, payload);
        return r;
    }

    private Reply gpsEvent(String cmd, String comp, Map<String, String> p) {
        if (byId("customers", "id", p.get("customer")) == null) {
            return new Reply().message("Unknown customer '" + p.get("customer") + "'.");
        }
        store.add(cmd, comp, new JSONObject().put("customer", p.get("customer")).put("atDate", p.get("atDate"))
                .put("atTime", p.get("atTime")).put("userId", p.getOrDefault("userId", "")));
        return new Reply().row(new JSONObject().put("status", "OK"));
    }

    private Reply uploadTrip(String comp, Map<String, String> p) {
        JSONObject payload = payload(p);
        JSONObject route = byId("routes", "id", payload.optString("tripId"));
        if (route == null || !comp.equalsIgnoreCase(route.getString("company"))) {
            return new Reply().row(new JSONObject().put("status", "Unknown route '" + payload.optString("tripId") + "'."));
        }
        boolean onRoute = false;
        for (Object o : route.getJSONArray("lines")) {
            onRoute |= ((JSONObject) o).getString("customer").equals(payload.optString("customer"));
        }
        if (!onRoute) {
            return new Reply().row(new JSONObject().put("status", "Customer '" + payload.optString("customer")
                    + "' is not on route " + route.getString("id") + "."));
        }
        JSONObject row = new JSONObject().put("status", "OK");
        if (!payload.optBoolean("cancelled", false)) {
            row.put("visitId", store.nextId());
            row.put("scrapId", payload.optJSONArray("scrap", new JSONArray()).isEmpty() ? 0 : store.nextId());
            JSONArray parts = new JSONArray();
            for (String type : new String[]{"deliveries", "collections", "transfers", "returns", "replacements"}) {
                for (Object o : payload.optJSONArray(type, new JSONArray())) {
                    JSONObject line = (JSONObject) o;
                    if (line.has("pnI") || line.has("wtI") || line.has("ovrI")) {
                        parts.put(new JSONObject().put("t", line.opt("rid")).put("c", "P" + store.nextId()));
                    }
                }
            }
            row.put("parts", parts);
        }
        store.add("uploadTrip", comp, payload.put("ids", row));
        return new Reply().row(row);
    }

    private Reply completeTrip(String comp, Map<String, String> p) {
        String tripId = p.getOrDefault("tripId", "");
        JSONObject route = byId("routes", "id", tripId);
        if (route == null || !comp.equalsIgnoreCase(route.getString("company"))) {
            return new Reply().row(new JSONObject().put("status", "Unknown route '" + tripId + "'."));
        }
        store.add("completeTrip", comp, new JSONObject(p).put("tripId", route.getString("id")));
        return new Reply().row(new JSONObject().put("status", "OK"));
    }

    private Reply machineReading(String comp, Map<String, String> p) {
        JSONObject log = payload(p).optJSONObject("assetLog");
        JSONObject asset = log == null ? null : byId("assets", "asset", log.optString("assetNo"));
        if (asset == null) {
            return new Reply().message("Unknown asset in the reading.");
        }
        JSONObject rec = store.add("APP_SET_USER_APP_DATA", comp, log);
        return new Reply().row(new JSONObject().put("emcRecordId", rec.getLong("id")));
    }

    private Reply mechanicData(String comp, Map<String, String> p) {
        JSONObject payload = payload(p);
        JSONObject job = payload.optJSONObject("job");
        if (job == null || byId("assets", "asset", job.optString("assetNo")) == null) {
            return new Reply().message("Unknown asset in the job.");
        }
        if (!job.has("jobStatus")) {
            JSONObject rec = store.add("setMechanicData", comp, payload);
            return new Reply().row(new JSONObject().put("emcRecordId", String.valueOf(rec.getLong("id"))));
        }
        String jobRecordId = String.valueOf(job.optLong("jobRecordId"));
        if (store.find("setMechanicData", comp, d -> !d.getJSONObject("job").has("jobStatus")).stream()
                .noneMatch(r -> jobRecordId.equals(String.valueOf(r.getLong("id"))))) {
            return new Reply().message("Unknown job " + jobRecordId + ".");
        }
        JSONObject rec = store.add("setMechanicData", comp, payload);
        Reply r = new Reply();
        for (Object o : payload.optJSONArray("attachments", new JSONArray())) {
            String path = ((JSONObject) o).optString("attachmentFilePath");
            if (!path.isEmpty()) {
                String name = path.substring(Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1);
                r.row(new JSONObject().put("filePath", path).put("module", "Fixed Asset Maintenance").put("fileName", name));
            }
        }
        return r.row(new JSONObject().put("recordID", rec.getLong("id")));
    }

    private Reply jobUploaded(String comp, Map<String, String> p) {
        String completedId = p.getOrDefault("completedId", "");
        if (store.find("setMechanicData", comp, d -> d.getJSONObject("job").has("jobStatus")).stream()
                .noneMatch(r -> completedId.equals(String.valueOf(r.getLong("id"))))) {
            return new Reply().message("Unknown completed job " + completedId + ".");
        }
        store.add("jobUploaded", comp, new JSONObject(p));
        return new Reply().row(new JSONObject().put("status", "OK"));
    }

    // ---------------------------------------------------------------- helpers

    private double lastReading(String comp, JSONObject asset) {
        double reading = asset.optDouble("lastReading", 0);
        for (JSONObject r : store.find("APP_SET_USER_APP_DATA", comp, d -> asset.getString("asset").equals(d.optString("assetNo")))) {
            reading = number(r.getJSONObject("data").opt("endRead"));
        }
        return reading;
    }

    private static boolean usesSerial(JSONObject payload, String serial) {
        for (String type : new String[]{"deliveries", "collections", "transfers", "returns", "replacements"}) {
            for (Object o : payload.optJSONArray(type, new JSONArray())) {
                if (serial.equals(((JSONObject) o).optString("lsr"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private JSONArray paramList(JSONObject company) {
        JSONObject q = company.getJSONObject("paramList");
        return new JSONArray().put(new JSONObject().put("maxRead", q.getDouble("maxRead"))
                .put("maxTravelDistance", q.getDouble("maxTravelDistance"))
                .put("sendCritical", String.valueOf(q.getBoolean("sendCritical")))
                .put("sendFinding", String.valueOf(q.getBoolean("sendFinding"))));
    }

    private List<JSONObject> teams(JSONObject user) {
        List<JSONObject> teams = new ArrayList<>();
        for (Object id : user.getJSONArray("teams")) {
            JSONObject t = byId("teams", "teamId", (String) id);
            if (t != null) {
                teams.add(t);
            }
        }
        return teams;
    }

    /** The user's assets, through their teams, that are not retired. */
    private List<JSONObject> activeAssets(JSONObject user) {
        Set<String> seen = new LinkedHashSet<>();
        List<JSONObject> assets = new ArrayList<>();
        for (JSONObject t : teams(user)) {
            for (Object no : t.getJSONArray("assets")) {
                JSONObject a = byId("assets", "asset", (String) no);
                if (a != null && a.optString("retired", "").isEmpty() && seen.add((String) no)) {
                    assets.add(a);
                }
            }
        }
        return assets;
    }

    private JSONObject user(String comp, String key, String value) {
        for (Object o : data.getJSONArray("users")) {
            JSONObject u = (JSONObject) o;
            if (comp.equalsIgnoreCase(u.getString("company")) && value != null && value.trim().equalsIgnoreCase(u.getString(key))) {
                return u;
            }
        }
        return null;
    }

    private JSONObject byId(String list, String key, String value) {
        for (Object o : data.getJSONArray(list)) {
            if (value != null && value.trim().equalsIgnoreCase(((JSONObject) o).getString(key))) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject byNumber(String list, String key, long value) {
        for (Object o : data.getJSONArray(list)) {
            if (((JSONObject) o).getLong(key) == value) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    private JSONObject document(String module, String fileName) {
        for (Object o : data.optJSONArray("documents", new JSONArray())) {
            JSONObject d = (JSONObject) o;
            if (d.getString("module").equals(module) && d.getString("fileName").equals(fileName)) {
                return d;
            }
        }
        return null;
    }

    private static JSONObject payload(Map<String, String> p) {
        String s = p.get("payload");
        return s == null || s.isBlank() ? new JSONObject() : new JSONObject(s);
    }

    private static double number(Object o) {
        try {
            return o == null ? 0 : Double.parseDouble(o.toString());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static Reply unknownEmployee(String employee) {
        return new Reply().message("Unknown employee '" + (employee == null ? "" : employee) + "'.");
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20");
    }
}
