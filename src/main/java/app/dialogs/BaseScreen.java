package app.dialogs;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.session.MenuSource;
import app.store.DataUtils;
import app.ui.download.DataDownloadPanel;
import app.ui.help.HelpForm;
import b.a.q.b0;
import b.a.q.e1.a_2;
import b.a.q.f;
import b.a.q.g0;
import b.a.q.m;
import b.a.q.n1.d_2;
import b.a.q.q;
import b.a.q.s;
import b.a.q.t;
import b.a.q.y;
import b.a.q.z0;

import java.util.List;

/**
 * Base form with the shared toolbar, side menu and status dialog.
 */
public abstract class BaseScreen extends y {
    /**
     * The form that was current when this screen was built; goHome returns to it.
     */
    private y previousScreen;
    protected d_2 iconLoader;
    private s dialog;
    private String title;
    private boolean showBack;
    /**
     * Set while a deferred refresh is queued so repeated events do not queue a second one.
     */
    private boolean refreshQueued;

    public BaseScreen(String title, boolean showMenu, boolean showBack) {
        this(title, showMenu, showBack, true);
    }

    public BaseScreen(String title, boolean showMenu, boolean showBack, boolean showSideMenu) {
        super(title);
        this.previousScreen = AppBootstrap.getCurrentForm();
        this.iconLoader = AppBootstrap.getThemeResources();
        this.title = title;
        this.showBack = showBack;

        this.l8(true);
        applyLayout();
        if (showSideMenu) {
            buildMenu(showMenu, showBack);
        }
        W7();
        Na();
        // Registering as current must happen after the menu is built, since buildMenu reads the
        // previous current form through previousScreen.
        AppBootstrap.setCurrentForm(this);
        // On the "win" platform an extra listener refreshes the view; the refresh is deferred and
        // only applied if this screen is still the current one.
        if ("win".equalsIgnoreCase(t.l0().p0())) {
            D8(new b.a.q.e1.b_2() {
                public void F(a_2 evt) {
                    if (!refreshQueued) {
                        refreshQueued = true;
                        t.l0().q(new Runnable() {
                            public void run() {
                                y current = AppBootstrap.getCurrentForm();
                                if (current == BaseScreen.this && BaseScreen.this.y3()) {
                                    BaseScreen.this.M7();
                                    BaseScreen.this.prepareView();
                                    BaseScreen.this.W7();
                                }
                                // Cleared even when the screen is no longer current, so later
                                // events can queue a refresh again.
                                refreshQueued = false;
                            }
                        });
                    }
                }
            });
        }
    }

    private void buildMenu(boolean showMenu, boolean showBack) {
        z0 sideMenu = new z0();
        Ia(sideMenu);
        sideMenu.w9(title);
        if (showMenu && getMenuSource() != null) {
            List<SideMenuItem> items;
            SideMenuItem item;
            // The logged-in flag chooses between admin and guest entries; common entries are
            // added in either case.
            if (AppSettings.isLoggedIn()) {
                if (getMenuSource().getAdminItems() != null) {
                    items = getMenuSource().getAdminItems();
                    for (SideMenuItem menuItem : items) {
                        sideMenu.S8(menuItem.createButton());
                    }
                }
            } else {
                if (getMenuSource().getGuestItems() != null) {
                    items = getMenuSource().getGuestItems();
                    for (SideMenuItem menuItem : items) {
                        sideMenu.S8(menuItem.createButton());
                    }
                }
            }

            if (getMenuSource().getCommonItems() != null) {
                items = getMenuSource().getCommonItems();
                for (SideMenuItem menuItem : items) {
                    sideMenu.S8(menuItem.createButton());
                }
            }

            // Download status, force sync and log out are only offered when the logged-in flag is
            // set.
            if (AppSettings.isLoggedIn()) {
                //check if downloading
                if (AppBootstrap.isRequiresDownload()) {
                    item = new SideMenuItem("Download Status") {
                        public void F(a_2 ev) {
                            new DataDownloadPanel();
                        }
                    };
                    sideMenu.S8(item.createButton());
                }

                if (AppBootstrap.isSyncEnabled() && AppBootstrap.getSyncMode() != 0) {
                    item = new SideMenuItem("Force Sync") {
                        public void F(a_2 ev) {
                            AppBootstrap.sync(false);
                        }
                    };
                    sideMenu.S8(item.createButton());
                }
                item = new SideMenuItem("Log Out") {
                    public void F(a_2 ev) {
                        AppBootstrap.syncAndLogOut();
                    }
                };
                sideMenu.S8(item.createButton());
            }
        }

        String helpFile = getHelpFile();
        if (!DataUtils.isBlank(helpFile)) {
            m helpBtn = new m(null) {

                public void F(a_2 ev) {
                    super.F(ev);
                    // The help file is read again on click, and the literal text "null" is treated
                    // as missing.
                    String helpContent = getHelpFile();
                    if (DataUtils.isBlank(helpContent) || "null".equals(helpContent)) {
                        Dialogs.showMessage("Help", "Help file not found.");
                    } else {
                        new HelpForm(helpContent);
                    }
                }

                public b0 e() {
                    int size;
                    if ("win".equalsIgnoreCase(t.l0().p0())) {
                        return iconLoader.m("question-mark.png").V(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25);
                    } else {
                        // On other platforms the icon is a tenth of the value from d0, for example
                        // 720 gives 72 by 72.
                        size = t.l0().d0() / 10;
                        return iconLoader.m("question-mark.png").V(size, size);
                    }
                }
            };
            sideMenu.P8(helpBtn);
        }

        // The menu button is shown on root screens, or when there is no earlier form to go back
        // to.
        if (!showBack || previousScreen == null) {
            m menuCommand = new m(null) {
                public void F(a_2 ev) {
                    showMainMenu();
                }

                public b0 e() {
                    int networkState = AppBootstrap.getNetworkState();
                    // Any non-zero network state shows the dot icon before the download check is
                    // made.
                    if (networkState != 0) {
                        return AppBootstrap.getDotIcon();
                    }

                    if (AppBootstrap.isRequiresDownload() && AppSettings.isLoggedIn() && !AppBootstrap.isDownloadComplete()) {
                        return iconLoader.m("downloading.png").V(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25);
                    }

                    return AppBootstrap.getDotIcon();
                }
            };

            sideMenu.P8(menuCommand);

            m spacer = new m("");
            ta(spacer);
        } else {
            m backBtn = new m("") {
                public void F(a_2 ev) {
                    goHome();
                }
            };
            if ("win".equalsIgnoreCase(t.l0().p0())) {
                backBtn.s(iconLoader.m("back.png").V(DataUtils.isSmallDevice() ? 25 : 50, !DataUtils.isSmallDevice() ? 50 : 25));
            } else {
                int size = t.l0().d0() / 10;
                backBtn.s(iconLoader.m("back.png").V(size, size));
            }
            sideMenu.P8(backBtn);
            // The icon is removed once it has been passed to the side menu, so the toolbar copy
            // shows no image.
            backBtn.s(null);
            ta(backBtn);
        }
    }

    private void applyLayout() {
        f8(new b.a.q.h1.b_2(2));
    }

    /**
     * Rebuilds the view on every show and then registers this form as current again.
     */
    public void Pa() {
        i9().M7();
        prepareView();
        super.Pa();
        W7();
        AppBootstrap.setCurrentForm(this);
    }

    public MenuSource getMenuSource() {
        return AppBootstrap.getMenuSource();
    }

    public m e9() {
        // Returns a back command only when the screen was created with showBack.
        if (showBack) {
            return new m("") {
                public void F(a_2 ev) {
                    goHome();
                }
            };
        }
        return null;
    }

    public void goHome() {
        if (previousScreen != null) {
            previousScreen.Pa();
        }
    }

    protected abstract void prepareView();

    /**
     * Shows the form again without calling prepareView.
     */
    public void refresh() {
        super.Pa();
        AppBootstrap.setCurrentForm(this);
    }

    protected void showMainMenu() {
        dialog = null;

        String status = "";
        // Any network state other than 0, 1 or 2 leaves the dialog title empty.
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

        q detailsPanel = new q(new b.a.q.h1.b_2(2));

        f viewMessages = new f("View Messages");
        viewMessages.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(a_2 evt) {
                AppBootstrap.showMessages();
            }
        });

        f btnBackup = new f("Backup Data");
        btnBackup.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(a_2 evt) {
                AppBootstrap.getDatabase().backup();
            }
        });

        detailsPanel.v6(new g0("App Version"));
        detailsPanel.v6(new g0(t.l0().r0("AppVersion", "Unkonwn")));
        detailsPanel.v6(new g0(" "));
        detailsPanel.v6(viewMessages);
        detailsPanel.v6(btnBackup);

        detailsPanel.v6(new g0("Download"));
        // The Download section shows the last sync date, and the Upload section shows the last
        // download date.
        if (AppBootstrap.getLastSyncDate() == null) {
            detailsPanel.v6(new g0("Awaiting Download"));
        } else {
            detailsPanel.v6(new g0(DataUtils.formatDate(AppBootstrap.getLastSyncDate())));
            detailsPanel.v6(new g0(DataUtils.formatTime(AppBootstrap.getLastSyncDate())));
        }
        detailsPanel.v6(new g0(" "));
        detailsPanel.v6(new g0("Upload"));
        if (AppBootstrap.getLastDownloadDate() == null) {
            detailsPanel.v6(new g0("Awaiting Upload"));
        } else {
            detailsPanel.v6(new g0(DataUtils.formatDate(AppBootstrap.getLastDownloadDate())));
            detailsPanel.v6(new g0(DataUtils.formatTime(AppBootstrap.getLastDownloadDate())));
        }

        q dialogContent = new q(new b.a.q.h1.a_2());
        dialogContent.w6("Center", detailsPanel);
        this.dialog = Dialogs.createPanelDialog(status, dialogContent);
        if ("win".equalsIgnoreCase(t.l0().p0())) {
            this.dialog.Na();
        } else {
            this.dialog.zb(0, 0, 0, 0);
        }
    }

    public String getHelpFile() {
        return null;
    }
}
