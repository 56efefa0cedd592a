package emc.userapp.survey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.tables.survey.SurveyResponse;
import java.util.List;
import org.junit.Test;

import com.codename1.ui.CheckBox;

/**
 * The customer survey of a route's visit (SurveyPage, from the visit's "Survey" button) as dan.driver of VER
 * answers it, against the server stand-in.
 */
public class SurveyPageTest {

    @Test
    public void answerAndCommentAreStoredForTheVisit() throws Throwable {
        // route R300 downloaded and started; the visit to Hill Motors, whose location flag is off
        Cn1.visit("VER", "dan.driver@ver.test", "dan-pass", "R300", "Hill Motors");
        Cn1.tap("Survey");

        // the page asks one of the route's questions, picked at random: answered with the choice that takes a comment
        String answer = Cn1.find("Was the delivery on time?") != null ? "No" : "Fair";
        // Submitting with no choice is refused first.
        Cn1.tap("Submit");
        Cn1.await("Please provide an answer to the question or select Decline To Answer.");
        Cn1.ok();
        Cn1.tap(answer);
        Cn1.await("Comments:");
        Cn1.type("", "Gate was locked");
        Cn1.tap("Submit");
        Cn1.await("Complete Visit");

        QueryBuilder q = new QueryBuilder(StatementType.SELECT, SurveyResponse.class);
        // Filtered by customer, so only this visit's response is counted.
        q.addCondition(SurveyResponse.class, "customerId", ComparisonOperator.EQUALS, "C002");
        List<SurveyResponse> responses = AppBootstrap.getDatabase().selectList(q, SurveyResponse.class);
        assertEquals(1, responses.size());
        assertEquals("R300", responses.get(0).masterId.value);
        assertEquals(answer, responses.get(0).answer.value);
        assertEquals("Gate was locked", responses.get(0).comment.value);
        assertEquals(true, responses.get(0).answered.value);
        QueryBuilder line = new QueryBuilder(StatementType.SELECT, TripLines.class);
        line.addCondition(TripLines.class, "customerId", ComparisonOperator.EQUALS, "C002");
        // The visit's trip line is flagged as surveyed.
        assertEquals(true, ((TripLines) AppBootstrap.getDatabase().selectOne(line, TripLines.class)).surveyCompleted.value);

        // Harbour Tyres' survey on the question of several choices (picked at random), "Very Good" ticked, opened
        // again: "Good", a part of it, is not ticked
        TripLines harbour = Cn1.rows(TripLines.class, "customerId", "C001").get(0);
        // The page is opened again until its random pick is the several-choice question, for at
        // most 30 tries.
        for (int i = 0; i < 30 && Cn1.find("Which describe the driver today?") == null; i++) {
            Cn1.onEdt(() -> new SurveyPage(harbour));
        }
        Cn1.tap("Very Good");
        Cn1.tap("Submit");
        // After Submit the app is back at Harbour Tyres' visit.
        Cn1.await("Start Customer Visit");
        Cn1.onEdt(() -> new SurveyPage(harbour));
        // "Good" is found as its own box, so the check shows a stored "Very Good" does not tick
        // it.
        CheckBox veryGood = (CheckBox) Cn1.await("Very Good"), good = (CheckBox) Cn1.find("Good");
        assertTrue(Cn1.get(veryGood::isSelected));
        assertFalse(Cn1.get(good::isSelected));
    }
}
