/*
 * Defines the SurveyQuestions table: an integer question id, the question text and a response type
 * string. The question id column matches the name and INTEGER type of the questionId columns in
 * SurveyAnswers and SurveyResponse. createColumns creates the fields, addColumns lists them, and
 * finalizeColumns returns the list unchanged.
 */
package emc.userapp.data.tables.survey;

import app.schema.Column;
import app.schema.ColumnType;
import app.schema.RecordPersister;
import app.emc.tables.EmcTable;
import java.util.List;

public class SurveyQuestions
extends EmcTable
{

    public Column questionId;
    public Column question;
    public Column responseType;

    /**
     * Create the SurveyQuestions table.
     */
    public SurveyQuestions()
    {
        super( "SurveyQuestions" );
    }

    @Override
    protected void addColumns( final List<Column> columns )
    {
        columns.add( this.questionId );
        columns.add( this.question );
        columns.add( this.responseType );
    }

    @Override
    public RecordPersister createRecord()
    {
        return new RecordPersister( this );
    }

    @Override
    public void createColumns()
    {
        this.questionId = new Column( ColumnType.INTEGER, "questionId", Integer.valueOf( 0 ) );
        this.question = new Column( ColumnType.STRING, "question", null );
        this.responseType = new Column( ColumnType.STRING, "responseType", null );
    }

    @Override
    protected List<Column> finalizeColumns( final List<Column> columns )
    {
        return columns;
    }

}
