/*
 * Lifecycle class of the app: Codename One's init, start and stop are forwarded to AppBootstrap's
 * onCreate, onStart and onPause. initSubsystems supplies the configuration AppBootstrap works
 * from: the database, server credentials, login, home and splash screens, menu, sync and download
 * settings, geofencing and the table classes. The push callbacks either write to the message log
 * or start the session.
 */
package emc.userapp;

import app.session.AppBootstrap;
import c.a.a.i.e.error.WrappedException;
import emc.userapp.checklist2.MechanicSync;
import emc.userapp.data.model.TripCheckList;
import emc.userapp.data.model.TripDetails;
import emc.userapp.data.model.TripLines;
import emc.userapp.data.model.TripMaster;
import emc.userapp.data.model.TripScrap;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListOutcomes;
import emc.userapp.data.tables.checklist.CheckListUtilization;
import emc.userapp.data.tables.checklist.CompletedCheckLists;
import emc.userapp.data.tables.survey.SurveyAnswers;
import emc.userapp.data.tables.survey.SurveyQuestions;
import emc.userapp.data.tables.survey.SurveyResponse;
import emc.userapp.menu.HomeScreen;
import emc.userapp.menu.LoginScreen;
import emc.userapp.menu.MainMenu;
import emc.userapp.menu.PreviewScreen;
import emc.userapp.tables.AssetTeams;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.AvailableSerialNumbers;
import emc.userapp.tables.Customers;
import emc.userapp.tables.Items;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.MachineHours;
import emc.userapp.tables.Notes;
import emc.userapp.tables.Parameters;

/**
 * The app's lifecycle class: Codename One calls init, start, stop and destroy; AppBootstrap does the work.
 * As the PushTarget the Android stub hands to PushReceiver, it takes Codename One's push callbacks.
 */
public class EMCDriverApp extends AppBootstrap implements PushTarget {

    public void init(Object context) {
        onCreate(context);
    }

    public void start() {
        onStart();
    }

    public void stop() {
        // The current form is captured before onPause runs, while the app is not yet paused.
        captureCurrentForm();
        onPause();
    }

    public void destroy() {
    }

    /** push: kept with the app's messages (View Messages). */
    public void push(String message) {
        // Saved under the name Push, which View Messages shows along with the message text.
        saveLogEntry(0, "Push", message);
    }

    /** registeredForPush: the key is stored and, when logged in, sent to the server (registerDevice). */
    public void registeredForPush(String key) {
        startSession();
    }

    /** pushRegistrationError */
    public void pushRegistrationError(String error, int code) {
        // A failed registration is logged the same way as a push, with the error text under Push.
        saveLogEntry(0, "Push", error);
    }

    @Override
    public void initSubsystems() {
        try {
            // The database is set first, before the settings and registrations below; its
            // WrappedException is rethrown unchecked, so a failure here is not swallowed.
            setDatabase(new MechanicSync());
        } catch (WrappedException ex) {
            throw new RuntimeException(ex);
        }
        // The app id starts the names of backups sent from the status dialog, for example EMCUser_
        // followed by the user's login and more.
        setAppId("EMCUser");
        setServerUser("emc");
        setServerKey("app");
        // The screens AppBootstrap opens; tests open the login and home screens by creating new
        // instances of these classes.
        setLoginClass(LoginScreen.class);
        setHomeClass(HomeScreen.class);
        setSplashClass(PreviewScreen.class);
        setMenuSource(new MainMenu());
        setSyncMode(1);
        setAutoLoginEnabled(true);
        configureDownload(true, "APP_DOWNLOAD_STATUS", true);
        // the geofence log looks customers up by the key, latitude and longitude the route's geofences are registered with
        configureGeofencing(Customers.class, "customerId", "gpsLat", "gpsLon");

        // Every entity class is registered after the configuration above: ten base tables, then
        // eight checklist, three survey and five trip tables.
        registerEntity(AssetTeams.class);
        registerEntity(Assets.class);
        registerEntity(Attachments.class);
        registerEntity(AvailableSerialNumbers.class);
        registerEntity(Customers.class);
        registerEntity(Items.class);
        registerEntity(Jobs.class);
        registerEntity(MachineHours.class);
        registerEntity(Notes.class);
        registerEntity(Parameters.class);
        registerEntity(AssetCheckList.class);
        registerEntity(AssetCheckListPhoto.class);
        registerEntity(CheckListDetails.class);
        registerEntity(CheckListLines.class);
        registerEntity(CheckListMaster.class);
        registerEntity(CheckListOutcomes.class);
        registerEntity(CheckListUtilization.class);
        registerEntity(CompletedCheckLists.class);
        registerEntity(SurveyAnswers.class);
        registerEntity(SurveyQuestions.class);
        registerEntity(SurveyResponse.class);
        registerEntity(TripCheckList.class);
        registerEntity(TripDetails.class);
        registerEntity(TripLines.class);
        registerEntity(TripMaster.class);
        registerEntity(TripScrap.class);
    }
}
