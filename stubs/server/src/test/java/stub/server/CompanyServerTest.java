package stub.server;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class CompanyServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private CompanyServer server;

    @Before
    public void start() throws IOException {
        server = CompanyServer.start(0, Path.of("data.json"), tmp.getRoot().toPath());
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void loginChecksPasswordAndCompany() throws IOException {
        JSONObject ok = call("CMD=APP_LOGIN&username=ANNA.driver%40demo.test&password=anna-pass&compId=demo&");
        JSONObject row = rows(ok).getJSONObject(0);
        assertEquals("E100", row.getString("employeeNumber"));
        assertEquals(row.getLong("sessionId"), ok.getJSONArray("session").getLong(0));

        assertTrue(rows(call("CMD=APP_LOGIN&username=anna.driver%40demo.test&password=ben-pass&compId=DEMO&"))
                .getJSONObject(0).has("error"));
        assertTrue(rows(call("CMD=APP_LOGIN&username=anna.driver%40demo.test&password=anna-pass&compId=OTHER&"))
                .getJSONObject(0).has("error"));
    }

    @Test
    public void downloadsFollowTheUserAndWhatWasUploaded() throws IOException {
        // a route only goes to its drivers, with its own customers and the items of its lines
        assertTrue(rows(call("CMD=fetchTripInfo&tripId=r200&userId=U100&compId=DEMO&")).getJSONObject(0).has("data_error"));
        JSONObject trip = rows(call("CMD=fetchTripInfo&tripId=r200&userId=U200&compId=DEMO&")).getJSONObject(0);
        assertEquals("R200", trip.getJSONObject("master").getString("id"));
        assertEquals(1, trip.getJSONArray("customers").length());
        assertEquals(1, trip.getJSONArray("items").length());

        // a daily checklist done today is no longer required
        assertEquals(2, rows(call("CMD=getRequiredCheckLists&employeeNumber=E100&compId=DEMO&")).length());
        String checks = new JSONObject().put("checks", new JSONArray().put(new JSONObject().put("asset", "TRK-01")
                .put("checkListId", "CL-TRUCK-DAILY").put("checkId", "T-TYRES").put("checkDate", LocalDate.now().toString()))).toString();
        call("CMD=uploadCheckList&payload=" + URLEncoder.encode(checks, StandardCharsets.UTF_8) + "&compId=DEMO&");
        JSONArray required = rows(call("CMD=getRequiredCheckLists&employeeNumber=E100&compId=DEMO&"));
        assertEquals(1, required.length());
        assertEquals("FL-001", required.getJSONObject(0).getString("asset"));
        assertFalse(rows(call("CMD=getRequiredCheckLists&employeeNumber=E100&compId=DEMO&")).getJSONObject(0).has("status"));
    }

    private JSONObject call(String body) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/u/k/executeAppCMD.xhtml").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    private static JSONArray rows(JSONObject reply) {
        return new JSONArray(reply.getString("response"));
    }
}
