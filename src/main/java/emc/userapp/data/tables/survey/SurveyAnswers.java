/*
 * Defines the SurveyAnswers table, answer lines keyed to an integer question id. Each row holds a
 * line number, the answer text and an allowComment flag. createColumns builds the columns,
 * addColumns registers them in that order, and finalizeColumns passes the list through.
 */
package emc.userapp.data.tables.survey;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class SurveyAnswers extends EmcTable {

    public Column questionId;
    public Column lineNo;
    public Column answer;
    public Column allowComment;

    /**
     * Create the SurveyAnswers table.
     */
    public SurveyAnswers() {
    	super("SurveyAnswers");
    }

    @Override
    protected void addColumns(final List<Column> columns) {
        // Requires createColumns to have run first, or the four entries added here are null.
        columns.add(this.questionId);
        columns.add(this.lineNo);
        columns.add(this.answer);
        columns.add(this.allowComment);
    }

    @Override
    public RecordPersister createRecord() {
        return new RecordPersister(this);
    }

    @Override
    public void createColumns() {
        this.questionId = new Column(ColumnType.INTEGER, "questionId", Integer.valueOf(0));
        this.lineNo = new Column(ColumnType.DOUBLE, "lineNo", Integer.valueOf(0));
        this.answer = new Column(ColumnType.STRING, "answer", null);
        this.allowComment = new Column(ColumnType.BOOLEAN, "allowComment", Boolean.FALSE);
    }

    @Override
    protected List<Column> finalizeColumns(final List<Column> columns) {
        return columns;
    }

}
