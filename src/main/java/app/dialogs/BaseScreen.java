/*
 * Abstract Codename One form that screens extend to get a toolbar title, a side menu chosen by
 * login state, an optional help button, and either a back button or a status button. The
 * constructor records the form that was current, builds the toolbar, shows itself and then
 * registers as the current form in AppBootstrap. Subclasses supply their content through
 * prepareView, which showBack and the Windows resize handler call after clearing the form. The
 * status button opens a dialog with the network state, app version, message and backup actions,
 * and the last transfer times.
 */
package app.dialogs;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.session.MenuSource;
import app.store.DataUtils;
import app.ui.download.DataDownloadPanel;
import app.ui.help.HelpForm;

import com.codename1.ui.Button;
import com.codename1.ui.Command;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.Toolbar;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.util.Resources;

import java.util.List;

/**
 * Base form with the shared toolbar, side menu and status dialog.
 */
public abstract class BaseScreen extends Form {
    /**
     * The form that was current when this one was constructed. goHome returns to it, and when it
     * is null buildMenu shows the status button instead of a back button.
     */
    private Form previousScreen;
    protected Resources iconLoader;
    private Dialog dialog;
    private String title;
    private boolean showBack;
    /**
     * Set while a resize rebuild is queued, so a burst of size-change events schedules only one
     * rebuild.
     */
    private boolean refreshQueued;

    public BaseScreen(String title, boolean showMenu, boolean showBack) {
        this(title, showMenu, showBack, true);
    }

    /**
     * With showSideMenu false, buildMenu is skipped entirely, so the form gets no custom toolbar,
     * help button or back command. showMenu only controls whether side menu entries are added.
     */
    public BaseScreen(String title, boolean showMenu, boolean showBack, boolean showSideMenu) {
        super(title);
        this.previousScreen = AppBootstrap.getCurrentForm();
        this.iconLoader = AppBootstrap.getThemeResources();
        this.title = title;
        this.showBack = showBack;

        // Content is stacked top to bottom and scrolls vertically when it is taller than the
        // screen.
        this.setScrollableY(true);
        applyLayout();
        if (showSideMenu) {
            buildMenu(showMenu, showBack);
        }
        revalidate();
        show();
        // Registering as current must happen after the menu is built, since buildMenu reads the
        // previous current form through previousScreen.
        AppBootstrap.setCurrentForm(this);
        // On the Windows platform, a window resize rebuilds the content. The work is deferred with
        // callSeriallyOnIdle and runs only if this form is still current and visible, and the flag
        // is cleared either way so later resizes can queue again.
        if ("win".equalsIgnoreCase(Display.getInstance().getPlatformName())) {
            addSizeChangedListener(new ActionListener() {
                public void actionPerformed(ActionEvent evt) {
                    if (!refreshQueued) {
                        refreshQueued = true;
                        Display.getInstance().callSeriallyOnIdle(new Runnable() {
                            public void run() {
                                Form current = AppBootstrap.getCurrentForm();
                                if (current == BaseScreen.this && BaseScreen.this.isVisible()) {
                                    BaseScreen.this.removeAll();
                                    BaseScreen.this.prepareView();
                                    BaseScreen.this.revalidate();
                                }
                                refreshQueued = false;
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Reads the login flag and the AppBootstrap download and sync state once, at construction, so
     * the entries stay fixed until a new screen is built. Entries from MenuSource are added in
     * this order: the admin or guest list, then the common list, then the session entries.
     */
    private void buildMenu(boolean showMenu, boolean showBack) {
        Toolbar sideMenu = new Toolbar();
        setToolbar(sideMenu);
        sideMenu.setTitle(title);
        if (showMenu && getMenuSource() != null) {
            List<SideMenuItem> items;
            SideMenuItem item;
            // The logged-in flag chooses between admin and guest entries; common entries are
            // added in either case.
            if (AppSettings.isLoggedIn()) {
                if (getMenuSource().getAdminItems() != null) {
                    items = getMenuSource().getAdminItems();
                    for (SideMenuItem menuItem : items) {
                        sideMenu.addComponentToSideMenu(menuItem.createButton());
                    }
                }
            } else {
                if (getMenuSource().getGuestItems() != null) {
                    items = getMenuSource().getGuestItems();
                    for (SideMenuItem menuItem : items) {
                        sideMenu.addComponentToSideMenu(menuItem.createButton());
                    }
                }
            }

            if (getMenuSource().getCommonItems() != null) {
                items = getMenuSource().getCommonItems();
                for (SideMenuItem menuItem : items) {
                    sideMenu.addComponentToSideMenu(menuItem.createButton());
                }
            }

            // Download status, force sync and log out are only offered when the logged-in flag is
            // set.
            if (AppSettings.isLoggedIn()) {
                //check if downloading
                if (AppBootstrap.isRequiresDownload()) {
                    item = new SideMenuItem("Download Status") {
                        public void actionPerformed(ActionEvent ev) {
                            new DataDownloadPanel();
                        }
                    };
                    sideMenu.addComponentToSideMenu(item.createButton());
                }

                // Force Sync needs both sync enabled and a nonzero sync mode, and it calls sync
                // with false.
                if (AppBootstrap.isSyncEnabled() && AppBootstrap.getSyncMode() != 0) {
                    item = new SideMenuItem("Force Sync") {
                        public void actionPerformed(ActionEvent ev) {
                            AppBootstrap.sync(false);
                        }
                    };
                    sideMenu.addComponentToSideMenu(item.createButton());
                }
                item = new SideMenuItem("Log Out") {
                    public void actionPerformed(ActionEvent ev) {
                        AppBootstrap.syncAndLogOut();
                    }
                };
                sideMenu.addComponentToSideMenu(item.createButton());
            }
        }

        // The help command is added only when getHelpFile gives non-blank text at this point. The
        // click handler reads it again and shows a message instead of the help form when it is
        // blank or the literal text null.
        String helpFile = getHelpFile();
        if (!DataUtils.isBlank(helpFile)) {
            Command helpBtn = new Command(null) {

                public void actionPerformed(ActionEvent ev) {
                    super.actionPerformed(ev);
                    String helpContent = getHelpFile();
                    if (DataUtils.isBlank(helpContent) || "null".equals(helpContent)) {
                        Dialogs.showMessage("Help", "Help file not found.");
                    } else {
                        new HelpForm(helpContent);
                    }
                }

                public Image getIcon() {
                    int size;
                    if ("win".equalsIgnoreCase(Display.getInstance().getPlatformName())) {
                        // On Windows both scale arguments come out equal: 25 by 25 on a small
                        // device and 50 by 50 otherwise.
                        return iconLoader.getImage("question-mark.png").scaled(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25);
                    } else {
                        // On other platforms the icon is a tenth of the value from getDisplayWidth, for example
                        // 720 gives 72 by 72.
                        size = Display.getInstance().getDisplayWidth() / 10;
                        return iconLoader.getImage("question-mark.png").scaled(size, size);
                    }
                }
            };
            sideMenu.addCommandToRightBar(helpBtn);
        }

        // The status button takes the place of the back button when back is not wanted or there is
        // no earlier form, and the empty spacer command is set as the form's back command in that
        // case.
        if (!showBack || previousScreen == null) {
            Command menuCommand = new Command(null) {
                public void actionPerformed(ActionEvent ev) {
                    showMainMenu();
                }

                // Gives the downloading image only when the network state is 0, a download is
                // required, the user is logged in and the download is not complete; every other
                // case gives the dot icon from AppBootstrap.
                public Image getIcon() {
                    int networkState = AppBootstrap.getNetworkState();
                    if (networkState != 0) {
                        return AppBootstrap.getDotIcon();
                    }

                    if (AppBootstrap.isRequiresDownload() && AppSettings.isLoggedIn() && !AppBootstrap.isDownloadComplete()) {
                        return iconLoader.getImage("downloading.png").scaled(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25);
                    }

                    return AppBootstrap.getDotIcon();
                }
            };

            sideMenu.addCommandToRightBar(menuCommand);

            Command spacer = new Command("");
            setBackCommand(spacer);
        } else {
            // Both the toolbar button and the form's back command call goHome, which returns to
            // previousScreen.
            Command backBtn = new Command("") {
                public void actionPerformed(ActionEvent ev) {
                    goHome();
                }
            };
            if ("win".equalsIgnoreCase(Display.getInstance().getPlatformName())) {
                backBtn.setIcon(iconLoader.getImage("back.png").scaled(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25));
            } else {
                int size = Display.getInstance().getDisplayWidth() / 10;
                backBtn.setIcon(iconLoader.getImage("back.png").scaled(size, size));
            }
            sideMenu.addCommandToRightBar(backBtn);
            backBtn.setIcon(null);
            setBackCommand(backBtn);
        }
    }

    private void applyLayout() {
        setLayout(new BoxLayout(BoxLayout.Y_AXIS));
    }

    /**
     * Each return to this form clears the content pane and has the subclass rebuild it, so
     * prepareView must build the whole view from scratch. The form then registers as current in
     * AppBootstrap.
     */
    public void showBack() {
        getContentPane().removeAll();
        prepareView();
        super.showBack();
        revalidate();
        AppBootstrap.setCurrentForm(this);
    }

    public MenuSource getMenuSource() {
        return AppBootstrap.getMenuSource();
    }

    /**
     * When back is enabled, returns a new command on every call, each one leading to goHome; with
     * back disabled it returns null.
     */
    public Command getBackCommand() {
        if (showBack) {
            return new Command("") {
                public void actionPerformed(ActionEvent ev) {
                    goHome();
                }
            };
        }
        return null;
    }

    /**
     * Does nothing when there is no previous form. Otherwise it runs that form's showBack, which
     * for a BaseScreen rebuilds its content.
     */
    public void goHome() {
        if (previousScreen != null) {
            previousScreen.showBack();
        }
    }

    protected abstract void prepareView();

    /**
     * Shows the form again with the back transition but, unlike showBack, keeps the current
     * content and does not call prepareView.
     */
    public void refresh() {
        super.showBack();
        AppBootstrap.setCurrentForm(this);
    }

    /**
     * Builds a new dialog on every call and keeps it in the dialog field. The dialog title comes
     * from the network state: 0, 1 and 2 map to the three labels, and any other value leaves the
     * title empty.
     */
    protected void showMainMenu() {
        dialog = null;

        String status = "";
        switch (AppBootstrap.getNetworkState()) {
            case 0:
                status = "Online";
                break;
            case 1:
                status = "Bussy";
                break;
            case 2:
                status = "Offline";
                break;
        }

        Container detailsPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        Button viewMessages = new Button("View Messages");
        viewMessages.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                AppBootstrap.showMessages();
            }
        });

        Button btnBackup = new Button("Backup Data");
        btnBackup.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                AppBootstrap.getDatabase().backup();
            }
        });

        detailsPanel.add(new Label("App Version"));
        // The version is read from the AppVersion display property, with a fixed text used when
        // that property is not set.
        detailsPanel.add(new Label(Display.getInstance().getProperty("AppVersion", "Unkonwn")));
        detailsPanel.add(new Label(" "));
        detailsPanel.add(viewMessages);
        detailsPanel.add(btnBackup);

        detailsPanel.add(new Label("Download"));
        // Each block shows a waiting text while its date is null; otherwise it shows the date and
        // the time on separate labels.
        if (AppBootstrap.getLastSyncDate() == null) {
            detailsPanel.add(new Label("Awaiting Download"));
        } else {
            detailsPanel.add(new Label(DataUtils.formatDate(AppBootstrap.getLastSyncDate())));
            detailsPanel.add(new Label(DataUtils.formatTime(AppBootstrap.getLastSyncDate())));
        }
        detailsPanel.add(new Label(" "));
        detailsPanel.add(new Label("Upload"));
        if (AppBootstrap.getLastDownloadDate() == null) {
            detailsPanel.add(new Label("Awaiting Upload"));
        } else {
            detailsPanel.add(new Label(DataUtils.formatDate(AppBootstrap.getLastDownloadDate())));
            detailsPanel.add(new Label(DataUtils.formatTime(AppBootstrap.getLastDownloadDate())));
        }

        Container dialogContent = new Container(new BorderLayout());
        dialogContent.add("Center", detailsPanel);
        this.dialog = Dialogs.createPanelDialog(status, dialogContent);
        // On Windows the dialog uses its default placement; elsewhere, showing it with four zero
        // margins stretches it to the screen edges.
        if ("win".equalsIgnoreCase(Display.getInstance().getPlatformName())) {
            this.dialog.show();
        } else {
            this.dialog.show(0, 0, 0, 0);
        }
    }

    /**
     * The default gives no help file, so no help command is added; screens override this to
     * provide the content passed to HelpForm.
     */
    public String getHelpFile() {
        return null;
    }
}
