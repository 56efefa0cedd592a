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
        f c = null;
        if (!DataUtils.isBlank(label) && icon != null) {
            c = new f(label, icon);
        } else if (!DataUtils.isBlank(label)) {
            c = new f(label);
        } else if (icon != null) {
            c = new f(icon);
        } else {
            c = new f();
        }

        // add this event listener
        c.e7(this);
        c.U5("SideMenuButton");
        return c;
    }

}
