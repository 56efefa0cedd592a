/*
 * Shows a scaled splash image and, once a one-shot timer expires, builds the next screen by
 * reflection. When auto-login is enabled and the stored logged-in flag is set, it loads app
 * parameters, calls onLogin on the database if one exists, starts a data download, and then opens
 * the first-run, dashboard or home form. Otherwise it loads parameters and opens the login form,
 * or the home form when no login class is set. A form that fails to build is reported in a message
 * dialog instead of being thrown.
 */
package app.ui.splash;

import app.config.AppSettings;
import subscriptions.NavigationState;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import com.codename1.ui.Component;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.layouts.FlowLayout;
import com.codename1.ui.util.UITimer;

/* This class is used for create SplashForm for application */

public class SplashForm extends BaseScreen
{
    private Image splashImage;
    
    public SplashForm(Image splashImage, int timeoutSeconds)
    {
        super("", false, false, false);
        
        this.splashImage = splashImage;
        
        // After the timeout, open the next form
        new UITimer(new Runnable() {
            // Runs once, timeoutSeconds * 1000 ms after scheduling (for example, 3 gives 3000 ms),
            // because the timer is scheduled on this form with repeat set to false.
            public void run() {
                                        
                // The login screen is skipped only when both auto-login and the logged-in setting
                // are on.
                if( AppBootstrap.isAutoLoginEnabled() && AppSettings.isLoggedIn() )
                {
                    // If the user has check login and downloadOnWifi, then
                    // skip the login page and go directly to the main form
                    AppBootstrap.loadAppParameters(false);
                    
                    // onLogin is called only when a database object exists, so the download below
                    // can start without one.
                    if( AppBootstrap.getDatabase() != null )
                    {
                        // Close the database
                        AppBootstrap.getDatabase().onLogin();
                    }
                    
                    // The download starts before any form is built, so it begins whichever form
                    // ends up being opened.
                    AppBootstrap.startDataDownload(true);
                     
                    try
                    {
                        // The first-run form is chosen when one is configured and onboarding is
                        // not done. The dashboard comes next, only when one is configured and
                        // there is no active subscription. Every other case opens the home form.
                        if( AppBootstrap.getFirstRunClass() != null && !AppBootstrap.isOnboardingDone() )
                        {
                            AppBootstrap.getFirstRunClass().newInstance();
                        }
                        else if( AppBootstrap.getDashboardClass() != null && !NavigationState.hasActiveSubscription() )
                        {
                            // The logged-in flag is cleared and saved before the dashboard opens,
                            // so this dashboard branch runs once per time the flag is set.
                            AppSettings.setLoggedIn(false);
                            AppSettings.saveStore();
                            AppBootstrap.getDashboardClass().newInstance();
                        }
                        else
                        {
                            AppBootstrap.getHomeClass().newInstance();
                        }
                    }
                    catch(Exception e)
                    {
                        Dialogs.showMessage("Home Screen", "Failed to build form: " + e.getMessage());
                    }
                }
                else
                {
                    // Parameters are loaded on this branch too, so every path loads them before
                    // building a form.
                    AppBootstrap.loadAppParameters(false);
                    
                    if( AppBootstrap.getLoginClass() != null )
                    {
                        try
                        {
                            AppBootstrap.getLoginClass().newInstance();
                        }
                        catch(Exception error)
                        {
                            Dialogs.showMessage("Login", "Failed to build form: " + error.getMessage());
                        }
                    }
                    else
                    {

                        try
                        {
                            // With no login class configured, the splash goes straight to the home
                            // form.
                            AppBootstrap.getHomeClass().newInstance();
                        }
                        catch(Exception error)
                        {
                            // Only this path also prints the stack trace before showing the
                            // message.
                            error.printStackTrace();
                            Dialogs.showMessage("Home Screen", "Failed to build form: " + error.getMessage());
                        }
                    }
                }

            }
       }).schedule(timeoutSeconds * 1000, false, this);

        prepareView();
        revalidate();
    }

    @Override
    protected void prepareView()
    {
        setLayout( new FlowLayout() );

        setScrollable(false);

        Label imageLabel;
        int storageStatus = DataUtils.getStorageStatus();
        // A storage status of 0 scales the image to the display height with a final argument of 1;
        // any other status scales it to the display width with a final argument of 0.
        if( storageStatus == 0 )
        {
            imageLabel = new Label(DataUtils.scaleImage(splashImage, Display.getInstance().getDisplayHeight(), 1));
        }
        else
        {
            imageLabel = new Label(DataUtils.scaleImage(splashImage, Display.getInstance().getDisplayWidth(), 0));
        }
        imageLabel.setUIID("Splash");
        imageLabel.getAllStyles().setAlignment(Component.CENTER);
        add(imageLabel);
        
        // The form's own UIID is changed only after the label has been added.
        setUIID("NONE");
    }

}
