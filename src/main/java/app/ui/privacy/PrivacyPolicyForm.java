package app.ui.privacy;

import app.config.AppSettings;
import app.dialogs.SanitizedTextArea;

import b.a.q.q;
import b.a.q.s;
import b.a.q.t;

// This class is used to create the PrivacyPolicy form

public class PrivacyPolicyForm extends s
{
    private b.a.q.k dontShowAgainCheckbox;
    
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
        
        // Zero padding on all four sides so the dialog content fills its area.
        zb(0, 0, 0, 0);
    }

    private void buildLayout()
    {
        // Main panel
        f8(new b.a.q.h1.a_2());
        
        // Text area
        SanitizedTextArea bodyArea = new SanitizedTextArea(bodyText, 3, 30);
        // The style names here follow the dialog theme so this form looks like the other dialogs.
        bodyArea.U5("DialogBody");
        bodyArea.t7(false);
        z6("Center", bodyArea);
        
        q commandArea = new q( new b.a.q.h1.b_2(0b10) );
        commandArea.U5("DialogCommandArea");
        
        dontShowAgainCheckbox = new b.a.q.k("Don't show again");
        // The checkbox starts from the stored don't-show setting, and OK writes the checkbox
        // state straight back to that same setting.
        dontShowAgainCheckbox.G7(AppSettings.isDontShowPrivacyPolicy());
        dontShowAgainCheckbox.U5("DialogButton");
        commandArea.v6(dontShowAgainCheckbox);
        
        b.a.q.f termsButton = new b.a.q.f("Terms & Conditions");
        termsButton.U5("DialogButton");
        termsButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                t.l0().H(termsUrl);
            }
        });
        commandArea.v6(termsButton);

        b.a.q.f privacyButton = new b.a.q.f("Privacy Policy");
        privacyButton.U5("DialogButton");
        privacyButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                t.l0().H(privacyUrl);
            }
        });
        commandArea.v6(privacyButton);

        // OK
        b.a.q.f okBtn = new b.a.q.f("OK");
        okBtn.U5("DialogButton");
        okBtn.e7(new b.a.q.e1.b_2()
        {
            public void F(b.a.q.e1.a_2 ev)
            {
                // The setting is saved before the form is closed, so the choice persists even if
                // the app exits right after.
                AppSettings.setDontShowPrivacyPolicy(dontShowAgainCheckbox.s7());
                AppSettings.saveStore();
                N8();
            }
        });
        // OK goes through a different add call than the other buttons, so it is placed apart from
        // them in the command area.
        commandArea.y6(okBtn);
        
        z6("South", commandArea);
    }

    
}
