package app.session;

import app.dialogs.SideMenuItem;

import java.util.List;

/**
 * Supplies the side menu entries shown by the screens.
 */
public abstract class MenuSource {
    public MenuSource() {
    }

    /**
     * A null return from any of these lists means no entries of that kind are added to the menu.
     */
    public abstract List<SideMenuItem> getCommonItems();

    public abstract List<SideMenuItem> getAdminItems();

    public abstract List<SideMenuItem> getGuestItems();
}
