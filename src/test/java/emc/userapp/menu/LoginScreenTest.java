/*
 * Starts the app once and builds a new login screen before each test, so neither test depends on
 * where the other left off. One test checks the empty-email and wrong-password refusals and then a
 * login. The other checks the empty-name refusal and then a Forgot Password request. Both verify
 * the records Cn1.server() stored.
 */
package emc.userapp.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.AppSettings;
import app.session.AppBootstrap;
import emc.userapp.Cn1;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The login screen against the stand-in (company DEMO): Log In with its checks, and Forgot Password.
 */
public class LoginScreenTest {

    @BeforeClass
    public static void start() throws Exception {
        Cn1.startApp("DEMO");
        Cn1.await("Log In");
    }

    @Before
    public void loginScreen() throws Exception {
        // The login screen class comes from AppBootstrap and is instantiated reflectively on the
        // EDT.
        Cn1.onEdt(() -> AppBootstrap.getLoginClass().newInstance());
    }

    @Test
    public void logInRefusesAnEmptyEmailAndAWrongPasswordThenReachesHome() throws Exception {
        // Only the password is typed, so the empty email is what gets refused.
        Cn1.type("Password", "ben-pass");
        Cn1.tap("Log In");
        Cn1.await("Please enter your Email Address");
        assertEquals("Email Address", Cn1.ok());

        Cn1.type("Email Address", "ben.mechanic@demo.test");
        // A correct email with another user's password must fail with "Invalid email address or
        // password."
        Cn1.type("Password", "anna-pass");
        Cn1.tap("Log In");
        Cn1.await("Invalid email address or password.");
        assertEquals("Login Failed", Cn1.ok());
        assertEquals("Login", Cn1.title());

        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        assertEquals("Home", Cn1.title());
        assertTrue(AppSettings.isLoggedIn());
        assertEquals("E200", AppSettings.getEmployeeNumber());
        // The test expects exactly one APP_LOGIN record for this email after one refused and one
        // accepted attempt.
        assertEquals(1, Cn1.server().store().find("APP_LOGIN", "DEMO", r -> "ben.mechanic@demo.test".equals(r.optString("username"))).size());
    }

    @Test
    public void forgotPasswordRefusesAnEmptyNameThenHasTheDetailsEmailed() throws Exception {
        Cn1.tap("Forgot Password");
        Cn1.tap("Send Password");
        Cn1.await("Please enter your Username");
        assertEquals("Username", Cn1.ok());

        Cn1.type("Email Address", "anna.driver@demo.test");
        Cn1.tap("Send Password");
        Cn1.await("Your login details have been emailed to you.");
        assertEquals("Forgot Password", Cn1.ok());
        Cn1.await("Log In");
        // The record kind "FOTGOT_PASSWORD" is matched as spelled, by its emailedTo field.
        assertEquals(1, Cn1.server().store().find("FOTGOT_PASSWORD", "DEMO", r -> "anna.driver@demo.test".equals(r.optString("emailedTo"))).size());
    }
}
