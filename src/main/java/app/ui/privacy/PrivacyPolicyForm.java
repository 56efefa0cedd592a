/*
 * Shows a dialog with read-only policy text, a don't-show-again checkbox, two buttons that pass
 * the terms and privacy links to the platform, and an OK button that stores the checkbox state and
 * closes the dialog. The constructor stores the three strings first, then builds the layout, and
 * only then shows the dialog.
 */
package app.ui.privacy;

import app.config.AppSettings;
import app.dialogs.SanitizedTextArea;

import com.codename1.ui.Button;
import com.codename1.ui.CheckBox;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

// This class is used to create the PrivacyPolicy form

public class PrivacyPolicyForm extends Dialog
{
    private CheckBox dontShowAgainCheckbox;
    
    /**
     * Stored before buildLayout runs; the body text is read while the layout is built, and the two
     * links are read only when their buttons are tapped.
     */
    private String bodyText;
    private String termsUrl;
    private String privacyUrl;
    
    public PrivacyPolicyForm(String bodyText, String termsUrl, String privacyUrl)
    {
        super("Privacy Policy");
        
        this.bodyText = bodyText;
        this.termsUrl = termsUrl;
        this.privacyUrl = privacyUrl;
        
        buildLayout();
        
        // Shows the dialog with top, bottom, left and right margins of 0.
        show(0, 0, 0, 0);
    }

    private void buildLayout()
    {
        // Main panel
        setLayout(new BorderLayout());
        
        // Text area
        SanitizedTextArea bodyArea = new SanitizedTextArea(bodyText, 3, 30);
        bodyArea.setUIID("DialogBody");
        // The area is read-only, so the text shown is the bodyText passed in.
        bodyArea.setEditable(false);
        addComponent("Center", bodyArea);
        
        Container commandArea = new Container( new BoxLayout(BoxLayout.Y_AXIS) );
        commandArea.setUIID("DialogCommandArea");
        
        dontShowAgainCheckbox = new CheckBox("Don't show again");
        // The checkbox starts from the stored don't-show setting, and OK writes the checkbox
        // state straight back to that same setting.
        dontShowAgainCheckbox.setSelected(AppSettings.isDontShowPrivacyPolicy());
        dontShowAgainCheckbox.setUIID("DialogButton");
        commandArea.add(dontShowAgainCheckbox);
        
        Button termsButton = new Button("Terms & Conditions");
        termsButton.setUIID("DialogButton");
        termsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Display.execute hands the link to the platform to open outside the app.
                Display.getInstance().execute(termsUrl);
            }
        });
        commandArea.add(termsButton);

        Button privacyButton = new Button("Privacy Policy");
        privacyButton.setUIID("DialogButton");
        privacyButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                Display.getInstance().execute(privacyUrl);
            }
        });
        commandArea.add(privacyButton);

        // OK
        Button okBtn = new Button("OK");
        okBtn.setUIID("DialogButton");
        okBtn.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent ev)
            {
                AppSettings.setDontShowPrivacyPolicy(dontShowAgainCheckbox.isSelected());
                // The setting is saved before dispose, so the choice is kept even if the app stops
                // right after the dialog closes.
                AppSettings.saveStore();
                dispose();
            }
        });
        commandArea.addComponent(okBtn);
        
        addComponent("South", commandArea);
    }

    
}
