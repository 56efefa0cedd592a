package app.dialogs;

import com.codename1.ui.Button;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

import app.store.DataUtils;

/**
 * Item that handles onClick events on side menu commands
 */
public abstract class SideMenuItem implements ActionListener<ActionEvent> {
    private Image icon;
    private String label;

    public SideMenuItem(String label) {
        super();
        this.label = label;
    }

    /**
     * Creates the button, registers this menu item as its listener and returns the
     * button component
     * 
     * @return a button
     */
    public Button createButton() {
        // The button gets label and icon, whichever one is present, or neither.
        Button button = null;
        if (!DataUtils.isBlank(label) && icon != null) {
            button = new Button(label, icon);
        } else if (!DataUtils.isBlank(label)) {
            button = new Button(label);
        } else if (icon != null) {
            button = new Button(icon);
        } else {
            button = new Button();
        }

        // add this event listener
        button.addActionListener(this);
        button.setUIID("SideMenuButton");
        return button;
    }

}
