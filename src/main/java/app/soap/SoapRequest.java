package app.soap;

import com.codename1.io.ConnectionRequest;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.JSONParser;
import com.codename1.io.MultipartRequest;
import com.codename1.io.NetworkEvent;
import com.codename1.io.NetworkManager;
import com.codename1.io.Util;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionListener;

import text.reader.StringInputStream;
import app.config.AppSettings;
import app.session.AppBootstrap;
import app.dialogs.Dialogs;
import app.store.DataUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SoapRequest extends ConnectionRequest implements RequestListener {

    private static NetworkManager client;
    private ErrorListener listener;
    private TimeoutWatcher timeoutWatcher;
    protected volatile boolean running;
    private String command;
    private Map<String, Object> params;
    protected List<Map<String, Object>> response;
    private static final String SOAP_ACTION = "SOAPAction";
    private Dialog progress;
    private String title = null;
    /* 0 = not finished, 1 = completed, 2 = timed out or failed, 3 = did not complete */
    private int resultCode;
    private boolean silent;
    private boolean success;


    protected SoapRequest(boolean silent) {
        super();

        addRequestHeader(SOAP_ACTION, " ");
        setContentType("text/xml;charset=UTF-8");
        setPost(true);
        running = true;
        resultCode = 0;
        if (client == null) {
            client = NetworkManager.getInstance();
        }
        this.silent = silent;

        setFailSilently(true);
        addExceptionListener(new ActionListener<NetworkEvent>() {
            @Override
            public void actionPerformed(NetworkEvent evt) {
                /* log the timed out request */
                AppBootstrap.saveLogEntry(0, "Request Times Out", "Request Timed Out");
            }
        });
    }

    /**
     * Downloads a file from the server to local storage
     *
     * @param module    The module the file to be downloaded belongs to
     * @param fileName  The name of the file to be downloaded
     * @param localPath The local path where the file is to be saved.
     * @param silent    Whether the requests run without showing any progress or messages
     * @return whether the file exists in local storage afterwards
     */
    public static boolean downloadFile(String module, String fileName, String localPath, boolean silent) {
        FileSystemStorage fileStore = FileSystemStorage.getInstance();
        List<Map<String, Object>> result = null;

        /* check if the file already exists in local storage */
        if (!fileStore.exists(localPath)) {

            /* request the file location using the downloadFile command */
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("module", module);
            params.put("fileName", fileName);

            SoapRequest request = new SoapRequest(silent) {

                @Override
                protected void readResponse(InputStream is) throws IOException {
                    /* process response as is */
                    String response = Util.readToString(is);

                    if (!DataUtils.isBlank(response)) {
                        this.response = new ArrayList<Map<String, Object>>();
                        Map<String, Object> item = new HashMap<String, Object>();
                        item.put("fileName", response);
                        this.response.add(item);
                    }

                    if (this.response == null || this.response.isEmpty()) {
                        this.response = null;
                    }
                    running = false;
                }
            };

            // The second execute argument is the isSession flag; both download requests run with
            // the silent flag true and the configured timeout.
            result = request.execute("downloadFile", false, true, params, null, AppSettings.getTimeoutMillis());

            /* retrieve file, when the reply holds the path between response":" and a closing quote */
            if (result != null && ((String) result.get(0).get("fileName")).matches("(?s).*response\":\"[^\"]*\".*")) {
                // A non-null result always holds exactly one entry, since the first request's readResponse
                // either adds one item or sets the response to null.
                final String fileResponse = (String) result.get(0).get("fileName");

                SoapRequest downloadRequest = new SoapRequest(silent) {

                    @Override
                    protected void readResponse(InputStream is) throws IOException {
                        /* read file content from the server */
                        byte[] data = Util.readInputStream(is);

                        /* store file to local storage */
                        OutputStream os = fileStore.openOutputStream(localPath);
                        os.write(data);
                        os.flush();
                        os.close();

                        /* process response */
                        //TODO This does not say if this has been successful or not!

                        running = false;
                    }

                    @Override
                    protected String buildUrl() {
                        // Skips past the 11 characters of response":" so the path starts right
                        // after the opening quote; the reply was checked to hold both.
                        int start = fileResponse.indexOf("response\":\"") + 11;
                        int end = fileResponse.indexOf("\"", start);
                        StringBuilder sb = new StringBuilder();
                        sb.append(AppBootstrap.getServerProtocol());
                        sb.append("://");
                        sb.append(AppBootstrap.getServerHost());
                        sb.append(":");
                        sb.append(AppBootstrap.getServerPort());
                        sb.append("/");
                        // The file path is cut out of the raw text returned by the first request,
                        // which is stored whole under "fileName" rather than parsed.
                        sb.append(fileResponse.substring(start, end));
                        return sb.toString();
                    }
                };

                downloadRequest.execute("download", false, true, null, null, AppSettings.getTimeoutMillis());
            }
        }

        // The return value checks local storage again, so it is true when the file was already
        // present, and false when either request failed to store it.
        return fileStore.exists(localPath);
    }

    public static SoapRequest createVisible() {
        return new SoapRequest(false);
    }

    public static SoapRequest create(boolean silent) {
        return new SoapRequest(silent);
    }

    private List<Map<String, Object>> parseResponse(String response) throws IOException {
        List<Map<String, Object>> responseVals = new ArrayList<Map<String, Object>>();

        /* the response from the server wraps the actual response data, which is parsed again */
        if (!DataUtils.isBlank(response)) {
            try {
                JSONParser xmlParser = new JSONParser();

                /* parse the outer response from the server */
                Map<String, Object> smartRespMap = xmlParser.parseJSON(new StringInputStream(response));

                // The parser may wrap the top level in a "root" list; only its first element is
                // used as the outer envelope.
                if (smartRespMap.containsKey("root")) {
                    smartRespMap = ((List<Map<String, Object>>) smartRespMap.get("root")).get(0);
                }

                // The "response" field holds a second XML document as text, and that document is
                // parsed again to get the actual rows.
                String originalResponse = (String) smartRespMap.get("response");
                if (!DataUtils.isBlank(originalResponse)) {
                    Map<String, Object> originalRespMap = xmlParser.parseJSON(new StringInputStream(originalResponse));

                    // Several rows arrive as a "root" list; a single element is added as a
                    // one-item list.
                    if (originalRespMap.containsKey("root")) {
                        responseVals = ((List<Map<String, Object>>) originalRespMap.get("root"));
                    } else {
                        responseVals.add(originalRespMap);
                    }
                }

                if (smartRespMap.containsKey("messages")) {
                    List<String> messages = (List<String>) smartRespMap.get("messages");
                    AppBootstrap.saveLogEntries(0, title, messages);
                }

                if (smartRespMap.containsKey("session")) {
                    List<Object> sessionIds = (List<Object>) smartRespMap.get("session");
                    String sessionId = null;

                    for (int i = 0; i < sessionIds.size(); i++) {
                        if (sessionIds.get(i) != null) {

                            // The parser can return numbers as Double, so an id such as 42.0 is
                            // turned into "42" through intValue.
                            if (sessionIds.get(i) instanceof Double) {
                                sessionId = String.valueOf(((Double) sessionIds.get(i)).intValue());
                            } else {
                                sessionId = (String) sessionIds.get(i);
                            }

                            // Only the first non-blank session id is stored in the settings;
                            // later entries are converted but not used.
                            if (!DataUtils.isBlank(sessionId) && i == 0) {
                                AppSettings.setSessionId(sessionId);
                            }
                        }
                    }
                }
            } catch (Exception pe) {
                // An unreadable reply fails the request (onError) instead of counting as an empty
                // result.
                throw new IOException(pe.getMessage(), pe);
            }
        }

        return responseVals;
    }

    protected String buildUrl() {
        StringBuilder sb = new StringBuilder();
        sb.append(AppBootstrap.getServerProtocol());
        sb.append("://");
        sb.append(AppBootstrap.getServerHost());
        sb.append(":");
        sb.append(AppBootstrap.getServerPort());
        sb.append("/");
        sb.append(AppBootstrap.getServerUser());
        sb.append("/");
        sb.append(AppBootstrap.getServerKey());
        sb.append("/");
        sb.append("executeAppCMD");
        sb.append(".xhtml");
        return sb.toString();
    }

    @Override
    protected void handleErrorResponseCode(int code, String message) {
        onError(message);
        super.handleErrorResponseCode(code, message);
    }

    @Override
    protected void handleException(Exception e) {
        onError(e.getMessage());
        super.handleException(e);
    }

    public List<Map<String, Object>> request(String smartCommand, Map<String, Object> smartCommandParams) {
        return execute(smartCommand, false, false, smartCommandParams, null, AppSettings.getTimeoutMillis());
    }

    @Override
    protected void handleIOException(IOException e) {
        onError(e.getMessage());
        super.handleIOException(e);
    }

    public List<Map<String, Object>> requestWithTimeout(String smartCommand, Map<String, Object> smartCommandParams, long timeout) {
        return execute(smartCommand, false, false, smartCommandParams, null, timeout);
    }

    @Override
    protected void handleRuntimeException(RuntimeException e) {
        onError(e.getMessage());
        super.handleRuntimeException(e);
    }

    public List<Map<String, Object>> requestWithFlag(String smartCommand, boolean isSession, Map<String, Object> smartCommandParams) {
        return execute(smartCommand, isSession, false, smartCommandParams, null, AppSettings.getTimeoutMillis());
    }

    public List<Map<String, Object>> requestWithTitle(String smartCommand, boolean isSession, Map<String, Object> smartCommandParams, String title) {
        return execute(smartCommand, isSession, false, smartCommandParams, title, AppSettings.getTimeoutMillis());
    }

    public List<Map<String, Object>> execute(String smartCommand, boolean isSession, boolean silent, Map<String, Object> smartCommandParams, String title, long timeout) {
        /* make sure the properties have been loaded before sending the request */
        if (AppBootstrap.isSyncCompleted() == false && AppBootstrap.isAuthenticating() == false) {
            if (!this.silent) {
                progress = DataUtils.showBlockingProgress();
            }

            AppBootstrap.checkLicense();

            if (!this.silent) {
                progress.dispose();
            }

            // If loading the properties still fails, the request is never sent and the caller gets
            // the current response, which is null for a new instance, with result code 3.
            if (!AppBootstrap.isSyncCompleted()) {
                resultCode = 3;
                if (!this.silent) {
                    Dialogs.showMessage("Properties", "Failed to read the properties file. Please check your device connectivity.");
                }

                // The silent parameter of execute is passed only to TimeoutWatcher; dialogs and
                // progress depend on the flag given to the constructor.
                return response;
            }
        }

        command = smartCommand;
        params = smartCommandParams;
        this.title = title;
        setPost(true);
        setUrl(buildUrl());

        if (!this.silent) {
            progress = DataUtils.showBlockingProgress();
        }
        listener = new ErrorListener(this);
        timeoutWatcher = new TimeoutWatcher(this, timeout, silent);

        // The timeout is a long but setTimeout takes an int, so values above Integer.MAX_VALUE wrap
        // around.
        setTimeout((int) timeout);

        // This local client shadows the static field. The listeners are added on it, while
        // onFinish, onTimeout and onError remove them through the static field, so both must refer
        // to the same NetworkManager.getInstance() instance.
        NetworkManager client = NetworkManager.getInstance();
        client.addErrorListener(listener);
        client.addProgressListener(listener);
        setPriority(ConnectionRequest.PRIORITY_HIGH);

        client.addToQueue(this);

        // When Display.isEdt() is true, the watcher is handed to invokeAndBlock; otherwise it is run directly on
        // the calling thread. The resultCode check below relies on the request having settled by
        // then.
        if (Display.getInstance().isEdt()) {
            Display.getInstance().invokeAndBlock(timeoutWatcher);
        } else {
            timeoutWatcher.run();
        }

        // Only a request that is still at 0 gets its final code here: 3 when readResponse never cleared
        // running, otherwise 1. Codes already set by onFinish, onTimeout or onError stay as they
        // are.
        if (resultCode == 0) {
            if (running) {
                resultCode = 3;
            } else {
                resultCode = 1;
            }
        }

        return response;
    }

    public int getResultCode() {
        return resultCode;
    }

    public boolean uploadFile(String filePath, String module, String fileName) {
        success = false;
        FileSystemStorage fileStore = FileSystemStorage.getInstance();

        if (fileStore.exists(filePath)) {
            InputStream fis = null;
            ZipOutputStream dos = null;
            ByteArrayOutputStream uncompressedBytes = null;

            try {
                fis = fileStore.openInputStream(filePath);
                uncompressedBytes = new ByteArrayOutputStream();
                dos = new ZipOutputStream(uncompressedBytes);

                /* read file from local storage and write it through the compressing stream */
                dos.putNextEntry(new ZipEntry("0"));

                // The file is copied through a 13000-byte buffer; only the n bytes actually read
                // are written on each pass.
                byte[] buf = new byte[13000];
                int n = -1;
                while ((n = fis.read(buf, 0, buf.length)) != -1) {
                    dos.write(buf, 0, n);
                }

                dos.closeEntry();
                dos.flush();

                byte[] finishedBytes = uncompressedBytes.toByteArray();

                /* send the compressed bytes to the server */
                MultipartRequest request = new MultipartRequest();
                request.setUrl(AppBootstrap.getServerProtocol() + "://" + AppBootstrap.getServerHost() + ":" + AppBootstrap.getServerPort() + "/" + AppBootstrap.getServerUser() + "/" + AppBootstrap.getServerKey() + "/newUploadFile.xhtml");
                request.addData("fileUpload", finishedBytes, "image/jpeg");
                request.addArgumentNoEncoding("userId", Util.encodeUrl(AppSettings.getUserId() == null ? "" : AppSettings.getUserId()));
                request.addArgumentNoEncoding("compId", Util.encodeUrl(AppBootstrap.getServerAppId() == null ? "" : AppBootstrap.getServerAppId()));
                request.addArgumentNoEncoding("sessionId", Util.encodeUrl(AppSettings.getSessionId() != null ? AppSettings.getSessionId() : ""));
                request.addArgumentNoEncoding("module", Util.encodeUrl(module));
                request.addArgumentNoEncoding("fileName", Util.encodeUrl(fileName));
                request.addArgumentNoEncoding("appId", Util.encodeUrl(AppBootstrap.getAppId()));
                request.addArgumentNoEncoding("appVersion", Util.encodeUrl(Display.getInstance().getProperty("AppVersion", "UNK")));
                request.addArgumentNoEncoding("udid", Util.encodeUrl(String.valueOf(DataUtils.getDeviceKey())));
                request.addArgumentNoEncoding("compression", Util.encodeUrl(String.valueOf(AppBootstrap.isCompressionEnabled())));
                request.addArgumentNoEncoding("downloadTimestamp", Util.encodeUrl(String.valueOf(AppBootstrap.getLastSyncTime())));
                request.setFailSilently(true);
                // The upload gets seven times the normal timeout; for example, 30000 ms becomes
                // 210000 ms. The int multiplication can overflow for very large settings.
                request.setTimeout((int) AppSettings.getTimeoutMillis() * 7);

                /* event handler for success response */
                request.addResponseListener(new ActionListener<NetworkEvent>() {
                    @Override
                    public void actionPerformed(NetworkEvent evt) {
                        try {
                            /* check the server's reply and delete the local file on success */
                            byte[] responseBytes = evt.getConnectionRequest().getResponseData();

                            if (responseBytes == null) {
                                responseBytes = new byte[0];
                            }

                            boolean compression = AppBootstrap.isCompressionEnabled();
                            String response = null;

                            // The reply is inflated only when isCompressionEnabled is true, the same
                            // flag that is sent to the server as "compression".
                            if (compression) {
                                ZipInputStream inf = new ZipInputStream(new ByteArrayInputStream(responseBytes));
                                inf.getNextEntry();
                                response = Util.readToString(inf);
                            } else {
                                response = new String(responseBytes);
                            }

                            if (DataUtils.isBlank(response)) {
                                response = "";
                            }

                            // Success only means the text "Success" appears somewhere in the
                            // reply; the local file is deleted only in that case.
                            success = response.indexOf("Success") != -1;

                            if (success) {
                                fileStore.delete(filePath);
                            }

                        } catch (IOException ioe) {
                        }
                    }
                });

                request.addExceptionListener(new ActionListener<NetworkEvent>() {
                    @Override
                    public void actionPerformed(NetworkEvent evt) {
                        AppBootstrap.saveLogEntry(0, "Request Times Out", "Request Timed Out");
                    }
                });

                NetworkManager client = NetworkManager.getInstance();
                client.addToQueueAndWait(request);
                // Off the EDT the success handler is queued to the EDT; waiting for it there makes
                // success this upload's answer.
                if (!Display.getInstance().isEdt()) {
                    Display.getInstance().callSeriallyAndWait(new Runnable() {
                        public void run() {
                        }
                    });
                }

            } catch (IOException ioe) {
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (IOException ioe) {
                    }
                }

                if (uncompressedBytes != null) {
                    try {
                        uncompressedBytes.close();
                    } catch (IOException ioe) {
                    }
                }

                if (dos != null) {
                    try {
                        dos.close();
                    } catch (IOException ioe) {
                    }
                }
            }
        } else {
            // A missing local file counts as success, so callers treat it as already uploaded.
            success = true;
        }

        return success;
    }

    @Override
    public void onFinish() {
        // If running is still true here, the stream was never handled by readResponse, so the request counts
        // as incomplete.
        if (running) {
            AppBootstrap.saveLogEntry(0, "WS Request: " + command, "Request did not complete.");

            resultCode = 3;
            AppBootstrap.setNetworkState(2);
        } else {
            resultCode = 1;
            AppBootstrap.setNetworkState(0);
        }

        if (progress != null) {
            progress.dispose();
        }
        running = false;

        // The listeners are removed on every ending path so that later requests do not call back
        // into this instance.
        client.removeErrorListener(listener);
        client.removeProgressListener(listener);
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    @Override
    public void onTimeout() {
        AppBootstrap.saveLogEntry(0, "WS Request: " + command, "Request Timed Out while waiting for a response.");

        resultCode = 2;
        AppBootstrap.setNetworkState(2);
        // kill is called on a timeout or error before the progress is dismissed and running is
        // cleared.
        kill();
        if (progress != null) {
            progress.dispose();
        }
        running = false;

        client.removeErrorListener(listener);
        client.removeProgressListener(listener);
    }

    @Override
    public void onError(String error) {
        AppBootstrap.saveLogEntry(0, "WS Request: " + command, DataUtils.isBlank(error) ? "WS REquest failed" : error);

        resultCode = 2;
        AppBootstrap.setNetworkState(2);
        kill();
        if (progress != null) {
            progress.dispose();
        }
        running = false;

        client.removeErrorListener(listener);
        client.removeProgressListener(listener);
    }

    /**
     * used to send request params
     */
    @Override
    protected void buildRequestBody(OutputStream os) throws IOException {
        // The body is written only when params is non-null, so execute with null params sends an
        // empty body. The URL-encoded fields match those sent by uploadFile, apart from
        // downloadTimestamp being named lastTimestamp.
        if (params != null) {
            // Both branches write the same fields: either as raw UTF-8 bytes or through a UTF-8
            // writer. Any change must be made in both.
            if (shouldWriteUTFAsGetBytes()) {
                /* write all parameters the server expects encoded as url parameters */
                os.write("CMD".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(command.getBytes("UTF-8"));
                if (params != null && !params.isEmpty()) {
                    Iterator<Entry<String, Object>> itr = params.entrySet().iterator();
                    while (itr.hasNext()) {
                        Entry<String, Object> entry = itr.next();
                        os.write("&".getBytes("UTF-8"));
                        os.write(entry.getKey().getBytes("UTF-8"));
                        os.write("=".getBytes("UTF-8"));
                        os.write(Util.encodeUrl(entry.getValue() == null ? "" : entry.getValue().toString()).getBytes("UTF-8"));
                    }
                }

                os.write("&".getBytes("UTF-8"));
                os.write("userId".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(AppSettings.getUserId() == null ? "" : AppSettings.getUserId()).getBytes("UTF-8"));

                os.write("&".getBytes("UTF-8"));
                os.write("compId".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(AppBootstrap.getServerAppId() == null ? "" : AppBootstrap.getServerAppId()).getBytes("UTF-8"));

                os.write("&".getBytes("UTF-8"));
                os.write("sessionId".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(AppSettings.getSessionId() != null ? AppSettings.getSessionId() : "").getBytes("UTF-8"));

                os.write("&".getBytes("UTF-8"));
                os.write("appId".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(AppBootstrap.getAppId()).getBytes("UTF-8"));
                os.write("&".getBytes("UTF-8"));
                os.write("appVersion".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(Display.getInstance().getProperty("AppVersion", "UNK")).getBytes("UTF-8"));
                os.write("&".getBytes("UTF-8"));
                os.write("udid".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(DataUtils.getDeviceKey()).getBytes("UTF-8"));
                os.write("&".getBytes("UTF-8"));
                os.write("compression".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(String.valueOf(AppBootstrap.isCompressionEnabled())).getBytes("UTF-8"));
                os.write("&".getBytes("UTF-8"));
                os.write("lastTimestamp".getBytes("UTF-8"));
                os.write("=".getBytes("UTF-8"));
                os.write(Util.encodeUrl(String.valueOf(AppBootstrap.getLastSyncTime())).getBytes("UTF-8"));
                // A trailing "&" is always written after the last field.
                os.write("&".getBytes("UTF-8"));
                os.flush();
            } else {
                /* write the same url parameters through a UTF-8 writer */
                OutputStreamWriter osw = new OutputStreamWriter(os, "UTF-8");

                osw.write("CMD");
                osw.write("=");
                osw.write(command);
                if (params != null && !params.isEmpty()) {
                    Iterator<Entry<String, Object>> itr = params.entrySet().iterator();
                    while (itr.hasNext()) {
                        Entry<String, Object> entry = itr.next();
                        osw.write("&");
                        osw.write(entry.getKey());
                        osw.write("=");
                        osw.write(Util.encodeUrl(entry.getValue() == null ? "" : entry.getValue().toString()));
                    }
                }

                osw.write("&");
                osw.write("userId");
                osw.write("=");
                osw.write(Util.encodeUrl(AppSettings.getUserId() == null ? "" : AppSettings.getUserId()));

                osw.write("&");
                osw.write("compId");
                osw.write("=");
                osw.write(Util.encodeUrl(AppBootstrap.getServerAppId() == null ? "" : AppBootstrap.getServerAppId()));

                osw.write("&");
                osw.write("sessionId");
                osw.write("=");
                osw.write(Util.encodeUrl(AppSettings.getSessionId() != null ? AppSettings.getSessionId() : ""));

                osw.write("&");
                osw.write("appId");
                osw.write("=");
                osw.write(Util.encodeUrl(AppBootstrap.getAppId()));
                osw.write("&");
                osw.write("appVersion");
                osw.write("=");
                osw.write(Util.encodeUrl(Display.getInstance().getProperty("AppVersion", "UNK")));
                osw.write("&");
                osw.write("udid");
                osw.write("=");
                osw.write(Util.encodeUrl(DataUtils.getDeviceKey()));
                osw.write("&");
                osw.write("compression");
                osw.write("=");
                osw.write(Util.encodeUrl(String.valueOf(AppBootstrap.isCompressionEnabled())));
                osw.write("&");
                osw.write("lastTimestamp");
                osw.write("=");
                osw.write(Util.encodeUrl(String.valueOf(AppBootstrap.getLastSyncTime())));
                osw.write("&");
                osw.flush();
            }
        }
    }

    /**
     * extract the returned response data from the server and store as a list of
     * name value pairs which are easily accessed.
     */
    @Override
    protected void readResponse(InputStream is) throws IOException {
        // When compression is enabled, the response stream is inflated before it is read; the flag
        // must match the "compression" value sent in the request.
        if (AppBootstrap.isCompressionEnabled()) {
            ZipInputStream inf = new ZipInputStream(is);
            inf.getNextEntry();
            String response = Util.readToString(inf);

            if (!DataUtils.isBlank(response)) {
                this.response = parseResponse(response);
            }

            // An empty parsed list is turned into null, so callers only have to check for null.
            if (this.response == null || this.response.isEmpty()) {
                this.response = null;
            }
            // Clearing running marks the request as completed, so execute and onFinish record
            // result code 1.
            running = false;
        } else {
            String response = Util.readToString(is);
            if (!DataUtils.isBlank(response)) {
                this.response = parseResponse(response);
            }

            if (this.response == null || this.response.isEmpty()) {
                this.response = null;
            }
            running = false;
        }
    }
}
