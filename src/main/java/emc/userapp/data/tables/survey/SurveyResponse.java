/*
 * Defines the SurveyResponse table. Its rows hold a string master id, an integer question id, an
 * answered flag, answer and comment text, and a customer id. createColumns must run before
 * addColumns, which copies the six fields into the column list in declaration order.
 * finalizeColumns returns that list unchanged.
 */
package emc.userapp.data.tables.survey;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class SurveyResponse extends EmcTable {

    public Column masterId;
    public Column questionId;
    public Column answered;
    public Column answer;
    public Column comment;

    public Column customerId;

    /**
     * Create the SurveyResponse table.
     */
    public SurveyResponse() {
        super("SurveyResponse");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        columns.add(this.masterId);
        columns.add(this.questionId);
        columns.add(this.answered);
        columns.add(this.answer);
        columns.add(this.comment);
        columns.add(this.customerId);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        // masterId is a STRING column, unlike the INTEGER record ids the check list tables use to
        // point at parent rows.
        this.masterId = new Column(ColumnType.STRING, "masterId", null);
        this.questionId = new Column(ColumnType.INTEGER, "questionId", Integer.valueOf(0));
        this.answered = new Column(ColumnType.BOOLEAN, "answered", Boolean.FALSE);
        this.answer = new Column(ColumnType.STRING, "answer", null);
        this.comment = new Column(ColumnType.STRING, "comment", null);
        this.customerId = new Column(ColumnType.STRING, "customerId", null);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
