/*
 * Checks the exact SQL text QueryBuilder builds for each StatementType over the program's table
 * classes, so its spacing, such as the two spaces after DELETE and before NOT, is part of what is
 * asserted. A row given to the constructor supplies the values for INSERT, UPDATE and DELETE;
 * conditions, joins, selections, grouping and ordering are added before build. Text is quoted with
 * doubled apostrophes, null becomes NULL or IS NULL, and Date and Boolean values are written as
 * numbers.
 */
package app.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.emc.tables.GeneratorTable;
import app.tables.DataDownloadStatusTable;
import app.tables.LocalReceiptTable;
import app.tables.LocationTrackingLogTable;
import app.tables.MessagesTable;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.SortOrder;
import c.a.a.i.e.sql.StatementType;
import java.util.Date;
import org.junit.Test;

/**
 * The SQL QueryBuilder builds for the program's own tables.
 */
public class QueryBuilderTest {

    /**
     * The fourteen audit columns the builder lists ahead of a table's own columns; the INSERT test
     * puts a space before each comma to match that statement's separator.
     */
    private static final String AUDIT = "recordID, version, createdBy, createdDate, createdTime, modifiedBy, modifiedDate, "
            + "modifiedTime, downloadedBy, downloadedDate, downloadedTime, uploadedBy, uploadedDate, uploadedTime";

    @Test
    public void createTableListsAuditThenOwnColumnsWithSqlTypes() {
        // The SQL table name differs from the Java class name, and the table's own
        // generatedRecordID column follows the audit columns.
        assertEquals("CREATE TABLE IF NOT EXISTS EMCGeneratorTable(recordID INTEGER, version INTEGER, createdBy TEXT, "
                + "createdDate INTEGER, createdTime INTEGER, modifiedBy TEXT, modifiedDate INTEGER, modifiedTime INTEGER, "
                + "downloadedBy TEXT, downloadedDate INTEGER, downloadedTime INTEGER, uploadedBy TEXT, uploadedDate INTEGER, "
                + "uploadedTime INTEGER, generatedRecordID INTEGER);",
                new QueryBuilder(StatementType.CREATE_TABLE, GeneratorTable.class).build());
    }

    @Test
    public void insertWritesEachValueAsItsTypesLiteral() {
        LocationTrackingLogTable row = new LocationTrackingLogTable();
        row.recordId.setValue(5);
        row.logDate.setValue(new Date(1000L));
        row.latitude.setValue(1.5);
        String sql = new QueryBuilder(StatementType.INSERT, LocationTrackingLogTable.class, row).build();
        // Unset fields become NULL: after recordID's 5 come thirteen audit NULLs, then logDate as
        // its milliseconds 1000, logTime NULL, latitude 1.5 and longitude NULL; the latitude field
        // maps to the column lat.
        assertEquals("INSERT INTO EMCLocationTrackingLog(" + AUDIT.replace(",", " ,")
                + " , logDate , logTime , lat , lon ) VALUES (5 , NULL , NULL , NULL , NULL , NULL , NULL , NULL , NULL , "
                + "NULL , NULL , NULL , NULL , NULL , 1000 , NULL , 1.5 , NULL );", sql);
    }

    @Test
    public void updateSetsEveryColumnByRecordIdAndKeepsQuotesInText() {
        LocalReceiptTable row = new LocalReceiptTable();
        row.recordId.setValue(7);
        row.userName.setValue("O'Brien");
        row.uploaded.setValue(Boolean.TRUE);
        String sql = new QueryBuilder(StatementType.UPDATE, LocalReceiptTable.class, row).build();
        // Every column is set, unset ones to NULL, and the row is found by its recordID; the case
        // of Update and Set is part of the asserted text.
        assertTrue(sql, sql.startsWith("Update LocalReceipt Set recordID = 7, version = NULL, "));
        // The apostrophe is doubled inside the single quotes.
        assertTrue(sql, sql.contains(", userName = 'O''Brien', "));
        // Boolean TRUE is written as 1.
        assertTrue(sql, sql.contains(", uploaded = 1, "));
        assertTrue(sql, sql.endsWith(" WHERE recordID = 7;"));
    }

    @Test
    public void deleteTargetsTheRecordIdElseTheConditions() {
        LocalReceiptTable row = new LocalReceiptTable();
        row.recordId.setValue(7);
        row.sku.setValue("ignored");
        // With a recordID set, only that key goes into WHERE, so the sku set above is left out.
        assertEquals("DELETE  FROM LocalReceipt WHERE recordID = 7;",
                new QueryBuilder(StatementType.DELETE, LocalReceiptTable.class, row).build());

        QueryBuilder byCondition = new QueryBuilder(StatementType.DELETE, MessagesTable.class);
        byCondition.addCondition(MessagesTable.class, "messageKey", ComparisonOperator.EQUALS, "k'1");
        // A null value turns EQUALS into IS NULL rather than = NULL.
        byCondition.addCondition(MessagesTable.class, "message", ComparisonOperator.EQUALS, null);
        // NOT with a value is written <> here, yet as a NOT prefix in the SELECT below.
        byCondition.addCondition(MessagesTable.class, "messageType", ComparisonOperator.NOT, 3L);
        // On DELETE a join condition compares the two columns with IS and no table alias.
        byCondition.addJoinCondition(MessagesTable.class, "messageKey", MessagesTable.class, "message");
        assertEquals("DELETE  FROM EMCMessages WHERE messageKey = 'k''1' AND message IS NULL AND messageType <> 3"
                + " AND messageKey IS message;", byCondition.build());
    }

    @Test
    public void selectWithConditionsAndOrdering() {
        QueryBuilder all = new QueryBuilder(StatementType.SELECT, MessagesTable.class);
        // With no selection added, SELECT reads every column of the first table under the alias
        // t1.
        assertEquals("SELECT t1.* FROM EMCMessages t1", all.build());

        QueryBuilder q = new QueryBuilder(StatementType.SELECT, MessagesTable.class);
        q.addCondition(MessagesTable.class, "messageType", ComparisonOperator.EQUALS, 0);
        q.addCondition(MessagesTable.class, "messageKey", ComparisonOperator.NOT, "x");
        q.addCondition(MessagesTable.class, "message", ComparisonOperator.NOT, null);
        q.addCondition(MessagesTable.class, "createdDate", ComparisonOperator.EQUALS, new Date(1000L));
        q.addOrderBy(MessagesTable.class, "createdDate");
        // addOrderBy gives ASC; addOrderByDirection names the direction.
        q.addOrderByDirection(MessagesTable.class, "createdTime", SortOrder.DESC);
        assertEquals("SELECT t1.* FROM EMCMessages t1 WHERE t1.messageType = 0 AND  NOT t1.messageKey = 'x'"
                + " AND t1.message IS NOT NULL AND t1.createdDate = 1000 ORDER BY t1.createdDate ASC, t1.createdTime DESC",
                q.build());
    }

    @Test
    public void selectionsJoinAndGroupUseTheTableAliases() {
        QueryBuilder q = new QueryBuilder(StatementType.SELECT, DataDownloadStatusTable.class);
        q.addSelection(DataDownloadStatusTable.class, "label");
        q.addSelection(MessagesTable.class, "message");
        // The second table named gets the alias t2, and the join condition goes into WHERE.
        q.addJoinCondition(DataDownloadStatusTable.class, "id", MessagesTable.class, "messageKey");
        q.addGroupBy(DataDownloadStatusTable.class, "label");
        String sql = q.build();
        assertTrue(sql, sql.startsWith("SELECT t1.label, t2.message FROM "));
        assertTrue(sql, sql.contains("EMCDataDownloadStatus t1") && sql.contains("EMCMessages t2"));
        assertTrue(sql, sql.endsWith(" WHERE t1.id = t2.messageKey GROUP BY t1.label"));
    }
}
