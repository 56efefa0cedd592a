package emc.userapp.survey;

import b.a.i.v;
import b.a.q.f;
import b.a.q.g;
import b.a.q.g0;
import b.a.q.k;
import b.a.q.p0;
import b.a.q.q;
import b.a.q.x0;
import b.a.q.y0;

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

/**
 * Shows one survey question for a trip line, prefilled from an earlier response for the same trip
 * and customer if one exists, and saves an answer or a decline.
 */
public class SurveyPage extends BaseScreen {
    
    private SurveyResponse response = null;
    private SurveyQuestions question;
    private TripLines tripLine;
    private List<p0> selectOneChoices;
    private List<k> selectMultipleChoices;
    private y0 textField;
    private x0 textArea;
    private x0 comments;
    
    public SurveyPage(TripLines tripLine) {
        super("Survey", true, true);
        this.tripLine = tripLine;
        this.loadSurvey();
    }
    
    /**
     * Returns the answers of the current question in lineNo order, or an empty list when the query
     * fails, so callers can loop without a null check.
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
     * An existing response pins its question, so revisiting keeps the same question. Without one,
     * a question is picked at random from all questions.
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
                // A single question is taken directly; otherwise nextInt(size) gives an index from
                // 0 to size-1.
                if (questions.size() == 1)
                    question = questions.get(0);
                else
                    question = questions.get(new Random().nextInt(questions.size()));
            }
        }
        
        // With no question, the user is sent back to the visit actions and no view is built.
        if (question == null) {
            Dialogs.showMessage("Survey", "No Survey Questions found.");
            // move back
            new VisitActionsForm(tripLine);
            return;
        }
        
        this.prepareView();
        this.W7();
    }
    
    @Override
    protected void prepareView() {
        // Guard for calls made after loadSurvey found no question.
        if (question == null)
            return;
        final q canvas = new q(new b.a.q.h1.a_2());
        
        // north
        canvas.w6("North", new b.a.f.i((String) question.question.getValue()));
        
        // center
        // layout the answers
        final q choices = new q(new b.a.q.h1.b_2(2));
        final g0 commentsLabel = new g0("Comments:");
        comments = new SanitizedTextArea();
        comments.w7(3);
        if (response != null)
            comments.z7((String) response.comment.getValue());
        
        // the question type
        // get the possible answers
        final List<SurveyAnswers> answers;
        boolean showComments = false;
        // Only the four listed type strings build input controls; any other value leaves the
        // center with no choices, and Submit then always reports a missing answer.
        switch((String) question.responseType.getValue()) {
            case "Select One":
                // select from a default button group
                selectOneChoices = new ArrayList();
                answers = loadChoices();
                
                g buttonGroup = new g();
                for (SurveyAnswers answer : answers) {
                    p0 radioButton = new p0((String) answer.answer.getValue());
                    radioButton.E7(new b.a.q.e1.b_2() {
                        @Override
                        public void F(b.a.q.e1.a_2 evt) {
                            // show comments if specific radio button selected
                            for (int i = 0; i < selectOneChoices.size(); i++) {
                                // Index i matches answers.get(i) because selectOneChoices is
                                // filled in the same order as answers.
                                p0 cur = selectOneChoices.get(i);
                                if (!cur.s7())
                                    continue;
                                
                                // Only the first selected button is checked, which is enough since
                                // the button group allows one selection.
                                if ((Boolean) answers.get(i).allowComment.getValue()) {
                                    if (!choices.P6(commentsLabel)) {
                                        choices.v6(commentsLabel);
                                        choices.v6(comments);
                                        W7();
                                    }
                                } else if (choices.P6(commentsLabel)) {
                                    // clear the comment field
                                    comments.z7(null);
                                    choices.N7(commentsLabel);
                                    choices.N7(comments);
                                    W7();
                                }
                                break;
                            }
                        }
                    });
                    
                    // Preselect choice
                    if (response != null && !DataUtils.isBlank((String) response.answer.getValue())
                        && answer.answer.getValue().equals(response.answer.getValue())) {
                        radioButton.J7(true);
                        
                        if ((Boolean) answer.allowComment.getValue())
                            showComments = true;
                    }
                    selectOneChoices.add(radioButton);
                    buttonGroup.a(radioButton);
                    choices.v6(radioButton);
                }
                break;
                
            case "Select Multiple":
                selectMultipleChoices = new ArrayList();
                answers = loadChoices();
                
                for (SurveyAnswers answer : answers) {
                    k checkBox = new k((String) answer.answer.getValue());
                    checkBox.E7(new b.a.q.e1.b_2() {
                        @Override
                        public void F(b.a.q.e1.a_2 evt) {
                            // show comments if specific check box selected
                            boolean commentVisible = false;
                            // The box stays visible while any checked box allows a comment; it is
                            // removed only when none do.
                            for (int i = 0; i < selectMultipleChoices.size(); i++) {
                                k cur = selectMultipleChoices.get(i);
                                if (!cur.s7())
                                    continue;
                                
                                if ((Boolean) answers.get(i).allowComment.getValue()) {
                                    commentVisible = true;
                                    break;
                                }
                            }
                            
                            if (commentVisible) {
                                if (!choices.P6(commentsLabel)) {
                                    choices.v6(commentsLabel);
                                    choices.v6(comments);
                                    W7();
                                }
                            } else if (choices.P6(commentsLabel)) {
                                // clear the comment field
                                comments.z7(null);
                                choices.N7(commentsLabel);
                                choices.N7(comments);
                                W7();
                            }
                        }
                    });
                    
                    // Preselect each choice that is one of the stored answer's ", "-joined parts
                    if (response != null && !DataUtils.isBlank((String) response.answer.getValue())
                        && Arrays.asList(v.J(response.answer.getValue().toString(), ", ")).contains(answer.answer.getValue().toString())) {
                        checkBox.G7(true);
                        
                        if ((Boolean) answer.allowComment.getValue())
                            showComments = true;
                    }
                    selectMultipleChoices.add(checkBox);
                    choices.v6(checkBox);
                }
                break;
                
            case "Text Field":
                textField = new SanitizedTextField();
                if (response != null && !DataUtils.isBlank((String) response.answer.getValue()))
                    textField.z7((String) response.answer.getValue());
                choices.v6(textField);
                break;
                
            case "Text Area":
                textArea = new SanitizedTextArea();
                textArea.w7(3);
                if (response != null && !DataUtils.isBlank((String) response.answer.getValue()))
                    textArea.z7((String) response.answer.getValue());
                choices.v6(textArea);
                break;
                
            default:
        }
        if (showComments) {
            choices.v6(commentsLabel);
            choices.v6(comments);
        }
        choices.l8(true);
        canvas.w6("Center", choices);
        
        // south
        // submit
        f submit = new f("Submit");
        submit.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                boolean answered = true;
                // Selections are joined with ", " in list order; for example, checking "A" and "C"
                // stores "A, C".
                String ans = "";
                switch ((String) question.responseType.getValue()) {
                    case "Select One":
                        // get selected value
                        for (p0 choice : selectOneChoices) {
                            if (choice.s7()) {
                                // NB: only select one allowed
                                if (!DataUtils.isBlank(ans))
                                    ans += ", ";
                                ans += choice.P6();
                            }
                        }
                        
                        break;
                    case "Select Multiple":
                        // get the selected answers
                        for (k choice : selectMultipleChoices) {
                            if (choice.s7()) {
                                if (!DataUtils.isBlank(ans))
                                    ans += ", ";
                                ans += choice.P6();
                            }
                        }
                        
                        break;
                    case "Text Field":
                        ans = textField.P6();
                        break;
                    case "Text Area":
                        ans = textArea.P6();
                        break;
                }
                
                // A blank answer is refused, so an answered response always has text; declining is
                // the only way to finish without one.
                if (DataUtils.isBlank(ans)) {
                    Dialogs.showMessage("Survey",
                        "Please provide an answer to the question or select Decline To Answer.");
                    return;
                }
                
                // The response is created only on the first save; later saves update the same
                // object, keeping the question it was made for.
                if (response == null) {
                    response = new SurveyResponse();
                    response.masterId.setValue(tripLine.tripId.getValue());
                    response.customerId.setValue(tripLine.customerId.getValue());
                    response.questionId.setValue(question.questionId.getValue());
                }
                response.answer.setValue(ans);
                // The comment is saved even when the comment box is hidden; hiding it clears it
                // first, so the value is then null.
                response.comment.setValue(comments.P6());
                response.answered.setValue(answered);
                try {
                    // A failed save (shown by the database) keeps the page, so the answer can be
                    // submitted again; the survey is marked completed only once it is stored.
                    AppBootstrap.getDatabase().save(response);
                } catch (QueryException e) {
                    return;
                }
                tripLine.surveyCompleted.setValue(true);
                try {
                    AppBootstrap.getDatabase().save(tripLine);
                } catch (QueryException e) {
                    return;
                }
                
                new VisitActionsForm(tripLine);
            }
        });
        
        // decline
        f decline = new f("Decline To Answer");
        decline.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                if (response == null) {
                    response = new SurveyResponse();
                    response.masterId.setValue(tripLine.tripId.getValue());
                    response.customerId.setValue(tripLine.customerId.getValue());
                    response.questionId.setValue(question.questionId.getValue());
                }
                // A decline clears any earlier answer and comment, and answered is false so it can
                // be told apart from a real answer.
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
        
        q buttonPanel = new q(new b.a.q.h1.b_2(2));
        buttonPanel.v6(submit);
        buttonPanel.v6(decline);
        
        canvas.w6("South", buttonPanel);
        
        f8(new b.a.q.h1.a_2());
        w6("Center", canvas);
    }

}
