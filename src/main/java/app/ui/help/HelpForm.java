/*
 * Shows a help page full-screen: the constructor stores the page path, then prepareView loads it
 * into a browser that fills the centre of a border layout.
 */
package app.ui.help;

import app.dialogs.BaseScreen;

import com.codename1.ui.BrowserComponent;
import com.codename1.ui.layouts.BorderLayout;

import java.io.IOException;

public class HelpForm extends BaseScreen {

    private String helpPath;

    public HelpForm(String path) {
        super("Help", false, true);
        // helpPath must be set before prepareView runs, because that method reads it.
        helpPath = path;
        prepareView();
        revalidate();
    }

    @Override
    protected void prepareView() {
        BrowserComponent helpBrowser = new BrowserComponent();
        try {
            helpBrowser.setURLHierarchy("/" + helpPath);
        } catch (IOException e) {
        }
        setLayout(new BorderLayout());
        add("Center", helpBrowser);
    }
}
