package app.dialogs;

import b.a.q.b0;
import b.a.q.f;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import app.store.DataUtils;

/**
 * Item that handles onClick events on side menu commands
 */
public abstract class SideMenuItem implements b_2<a_2> {
    private b0 icon;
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
    public f createButton() {
        // The button gets label and icon, whichever one is present, or neither.
        f button = null;
        if (!DataUtils.isBlank(label) && icon != null) {
            button = new f(label, icon);
        } else if (!DataUtils.isBlank(label)) {
            button = new f(label);
        } else if (icon != null) {
            button = new f(icon);
        } else {
            button = new f();
        }

        // add this event listener
        button.e7(this);
        button.U5("SideMenuButton");
        return button;
    }

}
