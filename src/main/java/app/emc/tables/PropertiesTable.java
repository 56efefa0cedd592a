/*
 * Defines the "EMCProperties" table, which adds 17 columns after the base columns. createColumns()
 * passes 0 as the third constructor argument for the four integer columns and null for the eight
 * string columns. The five boolean columns get false, except askPhysicalScanner, which gets true.
 * addColumns() then sets their order for getColumns().
 */
package app.emc.tables;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import java.util.List;

public class PropertiesTable extends BaseTable {
    public Column surname;
    public Column loggedIn;
    public Column sessionId;
    public Column ranBefore;
    public Column pushRegKey;
    public Column askPhysicalScanner;
    public Column physicalScanner;
    public Column dontShowPrivacyPolicy;
    public Column wsTimeOut;
    public Column refreshTimer1;
    public Column refreshTimer2;
    public Column geofencingRadius;
    public Column appUserName;
    public Column appPassword;
    public Column userName;
    public Column employeeNumber;
    public Column name;

    public PropertiesTable() {
        super("EMCProperties");
    }

    @Override
    protected void addColumns(List<Column> list) {
        // List order, not field declaration order, decides column positions. wsTimeOut lands at
        // position 15, right after the 14 base columns, and physicalScanner comes before
        // askPhysicalScanner, although the fields are declared the other way round.
        list.add(wsTimeOut);
        list.add(refreshTimer1);
        list.add(refreshTimer2);
        list.add(geofencingRadius);
        list.add(appUserName);
        list.add(appPassword);
        list.add(userName);
        list.add(employeeNumber);
        list.add(name);
        list.add(surname);
        list.add(loggedIn);
        list.add(sessionId);
        list.add(ranBefore);
        list.add(pushRegKey);
        list.add(physicalScanner);
        list.add(askPhysicalScanner);
        list.add(dontShowPrivacyPolicy);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // A column added here must also be added in addColumns(), otherwise getColumn() returns
        // null for its name.
        wsTimeOut = new Column(ColumnType.INTEGER, "WS_TIME_OUT", 0);
        refreshTimer1 = new Column(ColumnType.INTEGER, "REFRESH_TIMER_1", 0);
        refreshTimer2 = new Column(ColumnType.INTEGER, "REFRESH_TIMER_2", 0);
        geofencingRadius = new Column(ColumnType.INTEGER, "GEOFENCING_RADIUS", 0);
        appUserName = new Column(ColumnType.STRING, "appUserName", null);
        appPassword = new Column(ColumnType.STRING, "appPassword", null);
        userName = new Column(ColumnType.STRING, "userName", null);
        employeeNumber = new Column(ColumnType.STRING, "employeeNumber", null);
        name = new Column(ColumnType.STRING, "name", null);
        surname = new Column(ColumnType.STRING, "surname", null);
        loggedIn = new Column(ColumnType.BOOLEAN, "loggedIn", false);
        sessionId = new Column(ColumnType.STRING, "sessionId", null);
        ranBefore = new Column(ColumnType.BOOLEAN, "ranBefore", false);
        pushRegKey = new Column(ColumnType.STRING, "pushRegKey", null);
        askPhysicalScanner = new Column(ColumnType.BOOLEAN, "askPhysicalScanner", true);
        physicalScanner = new Column(ColumnType.BOOLEAN, "physicalScanner", false);
        dontShowPrivacyPolicy = new Column(ColumnType.BOOLEAN, "dontShowPrivacyPolicy", false);
    }

    @Override
    protected List<Column> finalizeColumns(List<Column> list) {
        return list;
    }
}
