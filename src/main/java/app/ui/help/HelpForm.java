package app.ui.help;

import app.dialogs.BaseScreen;

import java.io.IOException;

public class HelpForm extends BaseScreen {

    private String helpPath;

    public HelpForm(String path) {
        super("Help", false, true);
        helpPath = path;
        prepareView();
        W7();
    }

    @Override
    protected void prepareView() {
        b.a.q.e helpBrowser = new b.a.q.e();
        try {
            helpBrowser.O8("/" + helpPath);
        } catch (IOException e) {
        }
        f8(new b.a.q.h1.a_2());
        w6("Center", helpBrowser);
    }
}
