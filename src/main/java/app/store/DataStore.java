/*
 * Wraps one named local database behind a DatabaseGateway and gives save, delete and query helpers
 * for subclasses, plus backup and sync routines. backup runs copyDatabaseFiles, then zipDirectory,
 * then a SoapRequest upload; each stage returns null or false on failure, and backup tells the
 * user which stage failed. The gateway field is null until openDatabase runs; only saveEntity
 * opens it on demand, so the query and execute methods need it opened first. Download status rows
 * are looked up by id and created when absent, and queued location rows are sent in batches and
 * deleted once the server accepts them. Subclasses supply downloadData and uploadData and may
 * override the login and logout hooks.
 */
package app.store;

import com.codename1.db.Database;
import com.codename1.io.FileSystemStorage;
import com.codename1.io.Util;
import com.codename1.processing.Result;

import app.config.AppSettings;
import app.data.DatabaseGateway;
import app.dialogs.Dialogs;
import app.emc.tables.BaseTable;
import app.tables.DataDownloadStatusTable;
import app.tables.LocationTrackingLogTable;
import app.session.AppBootstrap;
import app.soap.SoapRequest;

import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Centralised database management functionality
 *
 */
public abstract class DataStore {

    /**
     * Null until openDatabase runs; only saveEntity opens it on demand, so the query and execute
     * methods need openDatabase to have been called first.
     */
    private DatabaseGateway database;
    private String dbName;

    /**
     * Only records the name; nothing is opened here, so the gateway stays null until openDatabase
     * or the first saveEntity.
     */
    public DataStore(String dbName) throws WrappedException {
        this.dbName = dbName;
    }

    /**
     * Copies the database and captured files into DB_Backup, zips that folder and uploads it,
     * telling the user the outcome of each stage. Any exception is swallowed, but the progress
     * is always dismissed in the finally block.
     */
    public void backup() {
        FileSystemStorage.getInstance();
        DataUtils.showProgress();
        try {
            String folder = copyDatabaseFiles();
            if (DataUtils.isBlank(folder)) {
                Dialogs.showMessage("DB Backup", "Failed to create a backup of your data. Please try again later.");
                return;
            }

            // copyDatabaseFiles returns the DB_Backup folder with a trailing separator, which
            // zipDirectory relies on when it joins entry names onto it.
            String zipFile = zipDirectory(folder);
            if (DataUtils.isBlank(zipFile)) {
                Dialogs.showMessage("DB Backup", "Failed to create a zipped file for the backup of your data. Please try again later.");
                return;
            }
            // The remote name adds the current time in milliseconds, so each upload gets a
            // distinct name even though the local zip is rewritten under one fixed name on every
            // run.
            if (!SoapRequest.createVisible().uploadFile(zipFile, "Base",
                    (AppBootstrap.getAppId() + "_" + AppSettings.getAppUserName() + "_" + System.currentTimeMillis() + ".zip"))) {
                Dialogs.showMessage("DB Backup", "Failed to upload your backup. Please try again later.");
                return;
            } else {
                Dialogs.showMessage("DB Backup", "Your data has been backed up.");
            }
        } catch (Exception e) {
            Dialogs.showMessage("DB Backup", "Failed to create a backup of your data. Please try again later.");
        } finally {
            DataUtils.hideProgress();
        }
    }

    /**
     * Builds <base>/<appId>_<user>.zip, replacing any earlier one, from the files and subfolders
     * directly under folder; entry names are relative to folder. On an IOException the partial zip
     * is deleted and null is returned, and the stream is closed either way.
     */
    private String zipDirectory(String folder) {
        String zipFileName = (DataUtils.getBaseFolder() + AppBootstrap.getAppId() + "_" + AppSettings.getAppUserName() + ".zip");
        ZipOutputStream zos = null;
        try {
            OutputStream fos = FileSystemStorage.getInstance().openOutputStream(zipFileName);
            zos = new ZipOutputStream(fos);
            for (String f : FileSystemStorage.getInstance().listFiles(folder)) {
                // folder must end with the separator for this join to form a full path.
                if (FileSystemStorage.getInstance().isDirectory(folder + f)) {
                    addDirectoryToZip(zos, folder, f);
                } else {
                    addFileToZip(zos, folder, f);
                }
            }
        } catch (IOException e) {
            FileSystemStorage.getInstance().delete(zipFileName);
            return null;
        } finally {
            if (zos != null) {
                try {
                    zos.flush();
                    zos.close();
                } catch (IOException ioe) {
                }
            }
        }
        return zipFileName;
    }

    /**
     * Adds each file in folder+dir under the entry name dir, separator, file name, so a file
     * 123.png inside Capture is stored as Capture/123.png.
     */
    private void addDirectoryToZip(ZipOutputStream zipOS, String folder, String dir) throws IOException {
        for (String f : FileSystemStorage.getInstance().listFiles(folder + dir + FileSystemStorage.getInstance().getFileSystemSeparator())) {
            if (FileSystemStorage.getInstance().isDirectory(folder + dir + f)) {
                addDirectoryToZip(zipOS, (folder + dir + FileSystemStorage.getInstance().getFileSystemSeparator()), f);
            } else {
                addFileToZip(zipOS, folder, (dir + FileSystemStorage.getInstance().getFileSystemSeparator() + f));
            }
        }
    }

    /**
     * Writes one entry by streaming the file in 3072-byte chunks, then closes the input stream and
     * the entry.
     */
    private void addFileToZip(ZipOutputStream zipOS, String folder, String file) throws IOException {
        // The entry name is the path relative to the backup folder, so the archive mirrors that
        // folder's layout.
        ZipEntry zipEntry = new ZipEntry(file);
        zipOS.putNextEntry(zipEntry);
        InputStream is = FileSystemStorage.getInstance().openInputStream(folder + file);
        byte[] bytes = new byte[3072];
        int length;
        while ((length = is.read(bytes)) != -1) {
            zipOS.write(bytes, 0, length);
        }
        is.close();
        zipOS.closeEntry();
    }

    /**
     * Builds a fresh copy of the data in <base>/DB_Backup/ and returns that path with a trailing
     * separator. It returns null if the name is blank, the database does not exist, its path is
     * blank, or any IOException occurs. The order is: make the folder, empty it, copy the database
     * file, then copy the Capture files.
     */
    private String copyDatabaseFiles() {
        if (DataUtils.isBlank(dbName)) {
            return null;
        }
        if (!Database.exists(dbName)) {
            return null;
        }
        String dbDir = Database.getDatabasePath(dbName);
        if (DataUtils.isBlank(dbDir)) {
            return null;
        }

        if (!FileSystemStorage.getInstance().exists(DataUtils.getBaseFolder() + "DB_Backup")) {
            FileSystemStorage.getInstance().mkdir(DataUtils.getBaseFolder() + "DB_Backup");
        }

        try {
            // Emptying first keeps files from a previous backup out of this one's zip; the files
            // inside each subfolder are deleted before the subfolder itself.
            String[] strs = FileSystemStorage.getInstance().listFiles(DataUtils.getBaseFolder() + "DB_Backup");
            if (strs != null) {
                for (String s : strs) {
                    if (FileSystemStorage.getInstance().isDirectory(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + s)) {
                        String[] lStrs = FileSystemStorage.getInstance().listFiles(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + s);
                        if (lStrs != null) {
                            for (String ls : lStrs) {
                                FileSystemStorage.getInstance().delete(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + s + FileSystemStorage.getInstance().getFileSystemSeparator() + ls);
                            }
                        }
                    }
                    FileSystemStorage.getInstance().delete(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + s);
                }
            }
        } catch (IOException ex) {
            return null;
        }

        // The database file is copied under a fixed name built from dbName, e.g. a dbName of main
        // gives main_emc_db_file.
        String backupFile = (DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + dbName + "_emc_db_file");
        try {
            // dbDir is the path getDatabasePath returned, read here as the database file itself.
            InputStream is = FileSystemStorage.getInstance().openInputStream(dbDir);
            OutputStream os = FileSystemStorage.getInstance().openOutputStream(backupFile);
            Util.copy(is, os);
        } catch (IOException e) {
            return null;
        }

        FileSystemStorage.getInstance().mkdir(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + "Capture");
        try {
            // <base>/Capture is where DataUtils saves photos and voice notes, so they travel with
            // the database in the backup.
            String[] strs = FileSystemStorage.getInstance().listFiles(DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator());
            if (strs != null) {
                for (String s : strs) {
                    InputStream is = FileSystemStorage.getInstance().openInputStream(DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + s);
                    OutputStream os = FileSystemStorage.getInstance().openOutputStream(DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + s);
                    Util.copy(is, os);
                }
            }
        } catch (IOException e) {
            return null;
        }
        return (DataUtils.getBaseFolder() + "DB_Backup" + FileSystemStorage.getInstance().getFileSystemSeparator());
    }

    /**
     * Replaces any gateway opened earlier.
     */
    public void openDatabase() throws WrappedException {
        this.database = DatabaseGateway.open(this.dbName);
    }

    /**
     * Issues one CREATE_TABLE per class in list order; the first failure shows a dialog and skips
     * the remaining classes. A null list does nothing.
     */
    public void createTables(List<Class<? extends BaseTable>> entityClasses) {
        if (entityClasses != null) {
            try {
                for (Class<? extends BaseTable> clz : entityClasses) {
                    QueryBuilder builder = new QueryBuilder(StatementType.CREATE_TABLE, clz);
                    database.execute(builder);
                }
            } catch (Exception | WrappedException qe) {
                Dialogs.showMessage("Create Tables", "Failed to create database tables: " + qe.getMessage());
            }
        }
    }

    /**
     * A record id of null or 0 means it was never stored, so it is skipped.
     */
    public void deleteEntity(BaseTable record) throws QueryException {
        // When set, recordId must hold an Integer; any other type fails the cast.
        if (record.recordId.value != null && ((Integer) record.recordId.value).intValue() != 0) {
            try {
                // The delete runs through the record's own createRecord() object, not through the
                // database field.
                record.createRecord().delete(record);
            } catch (WrappedException ex) {
                throw new QueryException(ex);
            }
        }
    }

    /**
     * Inserts when the id is null or 0 and updates otherwise, returning the same record object. On
     * failure the user sees a dialog and the caller still gets a QueryException, so callers need
     * not show their own message.
     */
    public BaseTable saveEntity(BaseTable record) throws QueryException {
        if (database == null) {
            try {
                openDatabase();
            } catch (WrappedException ex) {
                throw new QueryException(ex);
            }
        }
        Object id = record.recordId.value;
        if (id == null || ((Integer) id).intValue() == 0) {
            try {
                record.createRecord().insert(record);
                try {
                    // Waits 3 ms after a successful write; an interrupt just ends the wait early.
                    Thread.sleep(3);
                } catch (InterruptedException ie) {
                }
            } catch (WrappedException ex) {
                Dialogs.showMessage("Insert Failed", "Failed to save " + record.getTableName() + ": " + ex.getMessage());
                throw new QueryException(ex);
            }
        } else {
            try {
                record.createRecord().update(record);
                try {
                    Thread.sleep(3);
                } catch (InterruptedException ie) {
                }
            } catch (WrappedException ex) {
                Dialogs.showMessage("Update Failed", "Failed to save " + record.getTableName() + ": " + ex.getMessage());
                throw new QueryException(ex);
            }
        }
        return record;
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseTable> List<T> queryList(QueryBuilder builder, Class<T> clz) throws WrappedException {
        // The cast is unchecked, so an element that is not a T would only fail where a caller uses
        // it as one.
        return (List<T>) database.queryList(builder, clz);
    }

    @SuppressWarnings("unchecked")
    public <T extends BaseTable> T queryFirst(QueryBuilder builder, Class<T> clz) throws WrappedException {
        return (T) database.queryOne(builder, clz);
    }

    public Object[] queryArray(QueryBuilder builder, Class<? extends BaseTable> clz) throws WrappedException {
        // Returns the column values of the first row the query yields.
        return database.queryFirstRow(builder);
    }

    public List<Object[]> queryRows(QueryBuilder builder) throws WrappedException {
        return database.queryRows(builder);
    }

    // Other names the callers use for the methods above.
    public BaseTable save(BaseTable record) throws QueryException { return saveEntity(record); }
    public BaseTable insert(BaseTable record) throws QueryException { return saveEntity(record); }
    public void delete(BaseTable record) throws QueryException { deleteEntity(record); }
    public <T extends BaseTable> List<T> selectList(QueryBuilder b, Class<T> c) throws WrappedException { return queryList(b, c); }
    public <T extends BaseTable> List<T> select(QueryBuilder b, Class<T> c) throws WrappedException { return queryList(b, c); }
    public <T extends BaseTable> List<T> selectAll(QueryBuilder b, Class<T> c) throws WrappedException { return queryList(b, c); }
    public <T extends BaseTable> List<T> findAll(QueryBuilder b, Class<T> c) throws WrappedException { return queryList(b, c); }
    public <T extends BaseTable> List<T> query(QueryBuilder b, Class<T> c) throws WrappedException { return queryList(b, c); }
    public <T extends BaseTable> T selectOne(QueryBuilder b, Class<T> c) throws WrappedException { return queryFirst(b, c); }
    public <T extends BaseTable> T fetchOne(QueryBuilder b, Class<T> c) throws WrappedException { return queryFirst(b, c); }
    public <T extends BaseTable> T findFirst(QueryBuilder b, Class<T> c) throws WrappedException { return queryFirst(b, c); }
    public <T extends BaseTable> T querySingle(QueryBuilder b, Class<T> c) throws WrappedException { return queryFirst(b, c); }
    public <T extends BaseTable> T queryOne(QueryBuilder b, Class<T> c) throws WrappedException { return queryFirst(b, c); }
    /**
     * This overload, without a class, returns raw column arrays rather than entities.
     */
    public List<Object[]> selectList(QueryBuilder b) throws WrappedException { return queryRows(b); }
    public List<Object[]> selectRows(QueryBuilder b) throws WrappedException { return queryRows(b); }
    public List<Object[]> fetchList(QueryBuilder b) throws WrappedException { return queryRows(b); }
    public Object[] selectValues(QueryBuilder b, Class<? extends BaseTable> c) throws WrappedException { return queryArray(b, c); }
    /**
     * The one-argument execute always runs with background set to true, by way of executeUpdate.
     */
    public void execute(QueryBuilder b) throws WrappedException { executeUpdate(b); }
    public DatabaseGateway getGateway() { return getDatabase(); }

    public void executeUpdate(QueryBuilder builder) throws WrappedException {
        execute(builder, true);
    }

    /**
     * background is passed unchanged to the gateway's executeWithFlag.
     */
    public void execute(QueryBuilder builder, boolean background) throws WrappedException {
        database.executeWithFlag(builder, background);
    }


    public abstract boolean downloadData(boolean hasData);

    public abstract boolean uploadData();

    /**
     * By default logout is always allowed, and onLogin and onLogout do nothing; subclasses
     * override them as needed.
     */
    public boolean canLogOut() {
        return true;
    }

    public void onLogin() {
    }

    public void onLogout() {
    }

    public DatabaseGateway getDatabase() {
        return database;
    }

    public String getDbName() {
        return dbName;
    }

    /**
     * Asks the server, passing the employee number, for the list of downloadable data sets, then
     * upserts one status row per entry from its ID, LABEL and COUNT values. Nothing is stored
     * unless the result code is 1 and a list came back.
     */
    public void syncEmployeeData() {
        DataUtils.showProgress();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("employeeNumber", AppSettings.getEmployeeNumber());
        SoapRequest request = SoapRequest.create(true);
        List<Map<String, Object>> loadData = request.request(AppBootstrap.getDownloadCommand(), arguments);
        if (request.getResultCode() == 1 && loadData != null) {
            for (Map<String, Object> load : loadData) {
                QueryBuilder builder = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
                builder.addCondition(DataDownloadStatusTable.class, "id", ComparisonOperator.EQUALS, load.get("ID"));
                // A failed lookup counts as no row, so a new status row is created for that id.
                DataDownloadStatusTable status = null;
                try {
                    status = queryFirst(builder, DataDownloadStatusTable.class);
                } catch (WrappedException ex) {
                }
                if (status == null) {
                    status = new DataDownloadStatusTable();
                }
                status.statusId.setValue(load.get("ID"));
                status.label.setValue(load.get("LABEL"));
                status.totalCount.setValue(load.get("COUNT"));
                try {
                    // A failed save is skipped so the remaining entries are still stored;
                    // saveEntity has already shown its dialog.
                    saveEntity(status);
                } catch (QueryException qe) {
                }
            }
        }
        DataUtils.hideProgress();
    }

    /**
     * Sends all queued location rows in batches and returns true once every batch is sent,
     * including when none are queued. A batch closes at 100 points or when the next row's date
     * differs from the previous row's. For example, 150 rows on one day go as 100 then 50, and 30
     * rows of one day followed by 20 of the next go as 30 then 20. A failed send returns false at
     * once, leaving that batch and all later rows queued.
     */
    protected boolean uploadLocations() {
        try {
            QueryBuilder builder = new QueryBuilder(StatementType.SELECT, LocationTrackingLogTable.class);
            // Rows are read through AppBootstrap.getDatabase() rather than this instance, and
            // batching follows the order in which they come back.
            List<LocationTrackingLogTable> locations = AppBootstrap.getDatabase().queryList(builder, LocationTrackingLogTable.class);
            List<LocationTrackingLogTable> processed = new ArrayList<>();
            if (locations != null) {
                Date reportDate = null;
                List<Map<String, Object>> loggedLocations = new ArrayList<>();
                for (LocationTrackingLogTable location : locations) {
                    // && binds tighter than ||, so the date comparison only runs once reportDate
                    // has been set by the first row.
                    if (loggedLocations.size() == 100 || reportDate != null && !DataUtils.formatDate(reportDate).equals(DataUtils.formatDate((Date) location.logDate.getValue()))) {
                        if (sendLocationLog(AppSettings.getEmployeeNumber(), reportDate, loggedLocations, processed)) {
                            loggedLocations.clear();
                            processed.clear();
                        } else return false;
                    }
                    Map<String, Object> loc = new HashMap<>();
                    loc.put("atTime", DataUtils.formatTime((Date) location.logTime.getValue()));
                    loc.put("lat", location.latitude.getValue());
                    loc.put("lon", location.longitude.getValue());
                    loggedLocations.add(loc);
                    processed.add(location);
                    // The date of the last row added becomes the date reported for the whole
                    // batch.
                    reportDate = (Date) location.logDate.getValue();
                }
                // Sends the final, partial batch.
                if (!loggedLocations.isEmpty()) {
                    if (sendLocationLog(AppSettings.getEmployeeNumber(), reportDate, loggedLocations, processed)) {
                        loggedLocations.clear();
                        processed.clear();
                    } else return false;
                }
            }
            return true;
        } catch (WrappedException ex) {
        }
        return false;
    }

    /**
     * Wraps the points as a gps list in text built by Result and sends it with the rep code and
     * date to logLocation. When the result code is 1 and the reply is not empty, it deletes the
     * sent rows. A row whose delete fails stays queued and may be sent again in a later upload.
     */
    private boolean sendLocationLog(String repCode, Date reportDate, List<Map<String, Object>> loggedLocations, List<LocationTrackingLogTable> processed) {
        Map<String, Object> map = new HashMap<>();
        map.put("gps", loggedLocations);
        String payload = Result.fromContent(map).toString();
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("rep", repCode);
        arguments.put("atDate", DataUtils.formatDate(reportDate));
        arguments.put("payload", payload);
        SoapRequest soapRequest = SoapRequest.create(true);
        List<Map<String, Object>> result = soapRequest.requestWithFlag("logLocation", true, arguments);
        if (soapRequest.getResultCode() == 1 && result != null && !result.isEmpty()) {
            for (LocationTrackingLogTable location : processed) {
                try {
                    AppBootstrap.getDatabase().deleteEntity(location);

                } catch (QueryException qe) {
                }
            }
            return true;
        }
        return false;
    }

    /**
     * An unknown id gets a new row.
     */
    public void updateDownloadStatus(String id, Date tsSince, int downloadedCount) {
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
        builder.addCondition(DataDownloadStatusTable.class, "id", ComparisonOperator.EQUALS, id);
        DataDownloadStatusTable status = null;
        // A failed lookup is treated like an unknown id.
        try {
            status = queryFirst(builder, DataDownloadStatusTable.class);
        } catch (WrappedException ex) {
        }
        if (status == null) {
            status = new DataDownloadStatusTable();
            status.statusId.setValue(id);
        }
        if (status != null) {
            // Overwrites both values rather than adding to them; a failed save is ignored.
            status.lastDownloadDate.setValue(tsSince);
            status.downloadedCount.setValue(downloadedCount);
            try {
                saveEntity(status);
            } catch (QueryException qe) {
            }
        }
    }

    /**
     * Returns null both when no row matches and when the query fails, so callers cannot tell the
     * two apart.
     */
    public DataDownloadStatusTable findDownloadStatus(String id) {
        QueryBuilder builder = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
        builder.addCondition(DataDownloadStatusTable.class, "id", ComparisonOperator.EQUALS, id);
        DataDownloadStatusTable status = null;
        try {
            status = queryFirst(builder, DataDownloadStatusTable.class);
        } catch (WrappedException ex) {
        }
        if (status != null) {
            return status;
        }
        return null;
    }
}
