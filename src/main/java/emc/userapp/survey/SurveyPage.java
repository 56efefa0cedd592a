/*
 * Shows one survey question for a trip line, takes an answer or a decline, saves it and returns to
 * VisitActionsForm. The constructor calls loadSurvey. loadSurvey reuses the question of a response
 * already stored for the trip and customer, or else picks a question at random. It then calls
 * prepareView, which builds controls for the question's response type and pre-fills them from any
 * stored response. The Submit and Decline handlers save the response and then the trip line, and
 * they leave the page only when both saves succeed. The response, question and control fields are
 * shared between these steps.
 */
package emc.userapp.survey;

import com.codename1.components.SpanLabel;
import com.codename1.io.Util;
import com.codename1.ui.Button;
import com.codename1.ui.ButtonGroup;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Container;
import com.codename1.ui.Label;
import com.codename1.ui.RadioButton;
import com.codename1.ui.TextArea;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.SanitizedTextArea;
import app.dialogs.SanitizedTextField;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.model.TripLines;
import emc.userapp.delivery.VisitActionsForm;
import emc.userapp.data.tables.survey.SurveyAnswers;
import emc.userapp.data.tables.survey.SurveyQuestions;
import emc.userapp.data.tables.survey.SurveyResponse;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class SurveyPage extends BaseScreen {
    
    /**
     * Stays null until loadSurvey finds a stored response or a Submit or Decline handler creates
     * one; after that, repeated saves reuse the same object.
     */
    private SurveyResponse response = null;
    private SurveyQuestions question;
    private TripLines tripLine;
    /**
     * Filled in the same loop order as the answers list, so index i here matches answers.get(i) in
     * the change listeners.
     */
    private List<RadioButton> selectOneChoices;
    private List<CheckBox> selectMultipleChoices;
    private TextField textField;
    private TextArea textArea;
    /**
     * One comment field is shared by all response types; the selection listeners add it to the
     * choices container and remove it again.
     */
    private TextArea comments;
    
    public SurveyPage(TripLines tripLine) {
        super("Survey", true, true);
        this.tripLine = tripLine;
        this.loadSurvey();
    }
    
    /**
     * Requires question to be set. Returns the question's answers ordered by lineNo, or an empty
     * list if the query fails, so callers never get null.
     */
    private List<SurveyAnswers> loadChoices() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, SurveyAnswers.class);
        qb.addCondition(SurveyAnswers.class, "questionId", ComparisonOperator.EQUALS, question.questionId.getValue());
        qb.addOrderBy(SurveyAnswers.class, "lineNo");
        
        List<SurveyAnswers> answers = null;
        try {
            answers = AppBootstrap.getDatabase().findAll(qb, SurveyAnswers.class);
        } catch (WrappedException e) {
        }
        // case of unforeseen error
        if (answers == null)
            answers = new ArrayList();
        return answers;
    }
    
    /**
     * Both the response lookup and the question lookup swallow query errors and leave their field
     * null, which ends in the "No Survey Questions" path below.
     */
    private void loadSurvey() {
        QueryBuilder qb = new QueryBuilder(StatementType.SELECT, SurveyResponse.class);
        qb.addCondition(SurveyResponse.class, "masterId", ComparisonOperator.EQUALS, tripLine.tripId.getValue());
        qb.addCondition(SurveyResponse.class, "customerId", ComparisonOperator.EQUALS, tripLine.customerId.getValue());
        try {
            response = AppBootstrap.getDatabase().findFirst(qb, SurveyResponse.class);
        } catch (WrappedException e) {
        }
        
        // reuse the question of an earlier response
        if (response != null) {
            qb = new QueryBuilder(StatementType.SELECT, SurveyQuestions.class);
            qb.addCondition(SurveyQuestions.class, "questionId", ComparisonOperator.EQUALS, response.questionId.getValue());
            try {
                question = AppBootstrap.getDatabase().findFirst(qb, SurveyQuestions.class);
            } catch (WrappedException e) {
            }
            
        } else {
            qb = new QueryBuilder(StatementType.SELECT, SurveyQuestions.class);
            List<SurveyQuestions> questions = null;
            try {
                questions = AppBootstrap.getDatabase().findAll(qb, SurveyQuestions.class);
            } catch (WrappedException e) {
            }
            if (questions != null && !questions.isEmpty()) {
                // With several questions, nextInt(size) gives an index from 0 to size-1; for
                // example, 3 questions give 0, 1 or 2, and each pick is independent.
                if (questions.size() == 1)
                    question = questions.get(0);
                else
                    question = questions.get(new Random().nextInt(questions.size()));
            }
        }
        
        // This is also reached when the stored response names a question that cannot be found. The
        // user is sent back, and prepareView is not called.
        if (question == null) {
            Dialogs.showMessage("Survey", "No Survey Questions found.");
            // move back
            new VisitActionsForm(tripLine);
            return;
        }
        
        this.prepareView();
        this.revalidate();
    }
    
    @Override
    protected void prepareView() {
        // Guards any call made without a question.
        if (question == null)
            return;
        final Container canvas = new Container(new BorderLayout());
        
        // north
        canvas.add("North", new SpanLabel((String) question.question.getValue()));
        
        // center
        // layout the answers
        final Container choices = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        final Label commentsLabel = new Label("Comments:");
        comments = new SanitizedTextArea();
        comments.setRows(3);
        if (response != null)
            comments.setText((String) response.comment.getValue());
        
        // the question type
        // get the possible answers
        final List<SurveyAnswers> answers;
        // Set during preselection, so a stored answer that allows comments shows the comment field
        // at once, without waiting for a change event.
        boolean showComments = false;
        // Any other responseType adds no controls; Submit then finds a blank answer and asks
        // again, while Decline still works.
        switch((String) question.responseType.getValue()) {
            case "Select One":
                // select from a default button group
                selectOneChoices = new ArrayList();
                answers = loadChoices();
                
                ButtonGroup buttonGroup = new ButtonGroup();
                for (SurveyAnswers answer : answers) {
                    RadioButton radioButton = new RadioButton((String) answer.answer.getValue());
                    // Scans every radio button to find the selected one and uses its index to read
                    // allowComment from the matching answer.
                    radioButton.addChangeListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            // show comments if specific radio button selected
                            for (int i = 0; i < selectOneChoices.size(); i++) {
                                RadioButton cur = selectOneChoices.get(i);
                                if (!cur.isSelected())
                                    continue;
                                
                                if ((Boolean) answers.get(i).allowComment.getValue()) {
                                    // The contains check keeps the label and field from being
                                    // added twice when the selection changes between choices that
                                    // both allow comments.
                                    if (!choices.contains(commentsLabel)) {
                                        choices.add(commentsLabel);
                                        choices.add(comments);
                                        revalidate();
                                    }
                                } else if (choices.contains(commentsLabel)) {
                                    // clear the comment field
                                    comments.setText(null);
                                    choices.removeComponent(commentsLabel);
                                    choices.removeComponent(comments);
                                    revalidate();
                                }
                                // The ButtonGroup allows at most one selected radio button, so the
                                // scan stops at the first one.
                                break;
                            }
                        }
                    });
                    
                    // Preselect choice
                    if (response != null && !DataUtils.isBlank((String) response.answer.getValue())
                        && answer.answer.getValue().equals(response.answer.getValue())) {
                        radioButton.setSelected(true);
                        
                        if ((Boolean) answer.allowComment.getValue())
                            showComments = true;
                    }
                    selectOneChoices.add(radioButton);
                    buttonGroup.add(radioButton);
                    choices.add(radioButton);
                }
                break;
                
            case "Select Multiple":
                selectMultipleChoices = new ArrayList();
                answers = loadChoices();
                
                for (SurveyAnswers answer : answers) {
                    CheckBox checkBox = new CheckBox((String) answer.answer.getValue());
                    checkBox.addChangeListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            // show comments if specific check box selected
                            boolean commentVisible = false;
                            // The comment field is shown if any selected check box's answer allows
                            // comments; for example, ticking one that allows them and one that
                            // does not still shows it.
                            for (int i = 0; i < selectMultipleChoices.size(); i++) {
                                CheckBox cur = selectMultipleChoices.get(i);
                                if (!cur.isSelected())
                                    continue;
                                
                                if ((Boolean) answers.get(i).allowComment.getValue()) {
                                    commentVisible = true;
                                    break;
                                }
                            }
                            
                            if (commentVisible) {
                                if (!choices.contains(commentsLabel)) {
                                    choices.add(commentsLabel);
                                    choices.add(comments);
                                    revalidate();
                                }
                            } else if (choices.contains(commentsLabel)) {
                                // clear the comment field
                                comments.setText(null);
                                choices.removeComponent(commentsLabel);
                                choices.removeComponent(comments);
                                revalidate();
                            }
                        }
                    });
                    
                    // Preselect each choice that is one of the stored answer's ", "-joined parts
                    if (response != null && !DataUtils.isBlank((String) response.answer.getValue())
                        && Arrays.asList(Util.split(response.answer.getValue().toString(), ", ")).contains(answer.answer.getValue().toString())) {
                        checkBox.setSelected(true);
                        
                        if ((Boolean) answer.allowComment.getValue())
                            showComments = true;
                    }
                    selectMultipleChoices.add(checkBox);
                    choices.add(checkBox);
                }
                break;
                
            case "Text Field":
                textField = new SanitizedTextField();
                if (response != null && !DataUtils.isBlank((String) response.answer.getValue()))
                    textField.setText((String) response.answer.getValue());
                choices.add(textField);
                break;
                
            case "Text Area":
                textArea = new SanitizedTextArea();
                textArea.setRows(3);
                if (response != null && !DataUtils.isBlank((String) response.answer.getValue()))
                    textArea.setText((String) response.answer.getValue());
                choices.add(textArea);
                break;
                
            default:
        }
        // Added only here on first build; after that, the listeners add or remove the field.
        if (showComments) {
            choices.add(commentsLabel);
            choices.add(comments);
        }
        choices.setScrollableY(true);
        canvas.add("Center", choices);
        
        // south
        // submit
        Button submit = new Button("Submit");
        submit.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Always true on Submit; only Decline stores false.
                boolean answered = true;
                String ans = "";
                switch ((String) question.responseType.getValue()) {
                    case "Select One":
                        // get selected value
                        for (RadioButton choice : selectOneChoices) {
                            if (choice.isSelected()) {
                                // NB: only select one allowed
                                if (!DataUtils.isBlank(ans))
                                    ans += ", ";
                                ans += choice.getText();
                            }
                        }
                        
                        break;
                    case "Select Multiple":
                        // get the selected answers
                        for (CheckBox choice : selectMultipleChoices) {
                            // Selected texts are joined with ", ": ticking "A" then "C" gives "A,
                            // C", the same format that preselection splits apart.
                            if (choice.isSelected()) {
                                if (!DataUtils.isBlank(ans))
                                    ans += ", ";
                                ans += choice.getText();
                            }
                        }
                        
                        break;
                    case "Text Field":
                        // textField and textArea are only created for their own response type, and
                        // this switch reads the one that matches.
                        ans = textField.getText();
                        break;
                    case "Text Area":
                        ans = textArea.getText();
                        break;
                }
                
                // This catches no selection, empty text and an unknown response type.
                if (DataUtils.isBlank(ans)) {
                    Dialogs.showMessage("Survey",
                        "Please provide an answer to the question or select Decline To Answer.");
                    return;
                }
                
                // A new response gets the trip, customer and question ids, so loadSurvey finds it
                // again by masterId and customerId and reuses its question.
                if (response == null) {
                    response = new SurveyResponse();
                    response.masterId.setValue(tripLine.tripId.getValue());
                    response.customerId.setValue(tripLine.customerId.getValue());
                    response.questionId.setValue(question.questionId.getValue());
                }
                response.answer.setValue(ans);
                // The comment is saved whatever the answer type; hiding the field has already
                // emptied it.
                response.comment.setValue(comments.getText());
                response.answered.setValue(answered);
                try {
                    // A failed save (shown by the database) keeps the page, so the answer can be
                    // submitted again; the survey is marked completed only once it is stored.
                    AppBootstrap.getDatabase().save(response);
                } catch (QueryException e) {
                    return;
                }
                // This runs only after the response save succeeds. If the trip-line save fails,
                // the response is already stored but the page stays open.
                tripLine.surveyCompleted.setValue(true);
                try {
                    AppBootstrap.getDatabase().save(tripLine);
                } catch (QueryException e) {
                    return;
                }
                
                // The page is left only after both saves succeed.
                new VisitActionsForm(tripLine);
            }
        });
        
        // decline
        Button decline = new Button("Decline To Answer");
        decline.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Built the same way as in Submit, so a decline is stored against the same trip,
                // customer and question.
                if (response == null) {
                    response = new SurveyResponse();
                    response.masterId.setValue(tripLine.tripId.getValue());
                    response.customerId.setValue(tripLine.customerId.getValue());
                    response.questionId.setValue(question.questionId.getValue());
                }
                // A decline stores no answer or comment and sets answered to false, but it still
                // marks the survey completed on the trip line.
                response.answer.setValue(null);
                response.comment.setValue(null);
                response.answered.setValue(Boolean.FALSE);
                try {
                    AppBootstrap.getDatabase().save(response);
                } catch (QueryException e) {
                    return;
                }
                tripLine.surveyCompleted.setValue(Boolean.TRUE);
                try {
                    AppBootstrap.getDatabase().save(tripLine);
                } catch (QueryException e) {
                    return;
                }
                
                new VisitActionsForm(tripLine);
            }
        });
        
        // Submit is placed above Decline, in the bottom region of the canvas.
        Container buttonPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        buttonPanel.add(submit);
        buttonPanel.add(decline);
        
        canvas.add("South", buttonPanel);
        
        // The layout is set after the canvas is built, and the whole canvas fills the centre of
        // the screen.
        setLayout(new BorderLayout());
        add("Center", canvas);
    }

}
