package emc.userapp.checklist;

import b.a.f.g;
import b.a.f.i;
import b.a.q.f;
import b.a.q.i0;
import b.a.q.q;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import emc.userapp.tables.Assets;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListUtilization;
import emc.userapp.main.screens.assets.AssetDropdowns;
import emc.userapp.delivery.RouteScreen;
import emc.userapp.checklist2.ChecklistService;

import app.config.AppSettings;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.soap.SoapRequest;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.dialogs.SelectionField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen for picking an asset and adding one of its checklists, marking those required for today.
 */
public class NewCheckListForm extends BaseScreen {

    private List<Assets> assets;
    private Map<String, List<String>> checkListsByAsset;
    private q detailPanel;
    private SelectionField assetSelector;
    private boolean fromAsset = false;

    @SuppressWarnings("unchecked")
    public NewCheckListForm(String inAssetNumber) {
        super("New Checklist", true, false);

        // This constructor fetches the required checklists per asset from the server for the
        // current employee.
        fromAsset = true;
        checkListsByAsset = new HashMap<String, List<String>>();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("employeeNumber", AppSettings.getEmployeeNumber());
        SoapRequest request = SoapRequest.createVisible();

        List<Map<String, Object>> response = request.requestWithFlag("getRequiredCheckLists", false, parameters);
        // Only a result code of 1 with rows and no "status" key counts as data; otherwise no
        // checklist is flagged as required.
        if (request.getResultCode() == 1 && response != null && !response.isEmpty() && !response.get(0).containsKey("status")) {
            for (Map<String, Object> item : response) {
                List<String> list = checkListsByAsset.get((String) item.get("asset"));

                if (list == null) {
                    list = new ArrayList<String>();
                    checkListsByAsset.put((String) item.get("asset"), list);
                }

                list.add((String) item.get("checkList"));
            }
        }

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, Assets.class);

        try {
            assets = AppBootstrap.getDatabase().selectList(query, Assets.class);
        } catch (WrappedException e) {
        }

        prepareView();
        W7();

        // Preselects the given asset and lists its checklists straight away.
        if (assetSelector != null) {
            assetSelector.z7(inAssetNumber);
            loadChecklists(inAssetNumber);
        }
    }

    @SuppressWarnings("unchecked")
    public NewCheckListForm(Map<String, List<String>> inCheckLists) {
        super("New Checklist", true, false);

        fromAsset = false;
        checkListsByAsset = inCheckLists;

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, Assets.class);

        try {
            assets = AppBootstrap.getDatabase().selectList(query, Assets.class);
        } catch (WrappedException e) {
        }

        prepareView();
        W7();
    }

    private void loadChecklists(final String inAssetNumber) {
        DataUtils.showProgress();
        // Clears earlier results so switching assets does not stack lists.
        detailPanel.M7();

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
        query.addJoinCondition(CheckListMaster.class, "checkListId", CheckListUtilization.class, "checkListId");
        query.addCondition(CheckListUtilization.class, "assetNumber", ComparisonOperator.EQUALS, inAssetNumber);

        @SuppressWarnings("unchecked")
        List<CheckListMaster> masters = null;
        try {
            masters = AppBootstrap.getDatabase().selectList(query, CheckListMaster.class);
        } catch (WrappedException e) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Failed to read the checklists of the asset.");
            return;
        }

        if (masters != null && !masters.isEmpty()) {
            detailPanel.v6(new i("Please select the checklist you want to add"));

            List<String> checkListsForAsset = checkListsByAsset.get(inAssetNumber);

            if (checkListsForAsset == null) {
                checkListsForAsset = new ArrayList<String>();
            }

            List<String> pendingChecks = new ArrayList<>();

            for (String checkList : checkListsForAsset) {
                // Only required checklists still pending get the red "Required For Today" flag.
                if (ChecklistService.getChecklistStatus(inAssetNumber, checkList) == ChecklistService.STATUS_PENDING) {
                    pendingChecks.add(checkList);
                }
            }

            if (!pendingChecks.isEmpty()) {
                detailPanel.v6(new i("Please note that all checklists flagged as Required For Today must be completed."));
            }

            for (final CheckListMaster master : masters) {
                g item = new g();
                item.x8((String) master.description.getValue());
                item.y8((String) master.operatorInterval.getValue());
                item.z8((String) master.requiredType.getValue());

                if (pendingChecks.contains((String) master.checkListId.getValue())) {
                    item.A8("Required For Today");
                    item.E8("MultiLineRed");
                }

                item.r8(new b_2() {
                    @Override
                    public void F(a_2 event) {
                        boolean yes = Dialogs.askYesNo("Add Checklist", "Do you want to add the new checklist " + master.description.getValue());

                        if (yes) {
                            // A checklist whose status is open for this asset is refused, with a
                            // message asking the user to complete it first.
                            if (ChecklistService.getChecklistStatus(inAssetNumber, (String) master.checkListId.getValue()) == ChecklistService.STATUS_OPEN) {
                                Dialogs.showMessage("Checklist", "The selected checklist already exists. Please complete it before adding a new one.");
                                return;
                            }

                            ChecklistService.createChecklist(inAssetNumber, master, true, fromAsset);
                        }
                    }
                });

                detailPanel.v6(item);
            }
        } else {
            detailPanel.v6(new i("No Checklists found for Asset"));
        }

        detailPanel.W7();
        W7();

        DataUtils.hideProgress();
    }

    @Override
    public void goHome() {
        // Opened from an asset it returns to the route screen, otherwise to the checklist list.
        if (fromAsset) {
            new RouteScreen();
        } else {
            new ChecklistScreen(fromAsset);
        }
    }

    @Override
    protected void prepareView() {
        q parent = new q(new b.a.q.h1.b_2(2));

        detailPanel = new q(new b.a.q.h1.b_2(2));
        detailPanel.l8(true);

        assetSelector = AssetDropdowns.buildDropdown(assets);
        assetSelector.z8(new b_2() {
            @Override
            public void F(a_2 event) {
                i0 source = (i0) event.d();
                String name = (String) source.I6();

                if (!DataUtils.isBlank(name)) {
                    // The selection text starts with the asset number, followed by ":"
                    List<String> tokens = b.a.r.l.d(name, ":");
                    // Only the asset number before the first ":" is used to load checklists.
                    loadChecklists((String) tokens.get(0));
                }
            }
        });

        parent.v6(new i("Please select an Asset"));
        parent.v6(assetSelector);
        parent.v6(detailPanel);

        f btnCancel = new f("Back");
        btnCancel.e7(new b_2() {
            @Override
            public void F(a_2 event) {
                new ChecklistScreen(fromAsset);
            }
        });

        f8(new b.a.q.h1.a_2());
        w6("Center", parent);
        w6("South", btnCancel);
    }
}
