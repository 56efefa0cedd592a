/*
 * Lists the checklists that can be added for a chosen asset and starts a new one through
 * ChecklistService. The asset-number constructor first asks the server in a SOAP call for the
 * checklists required of the employee, grouped by asset, while the map constructor takes that
 * grouping from its caller. Both then load the local assets and build the view. Picking an asset
 * calls loadChecklists, which lists the asset's checklist masters and flags those still pending as
 * required for today. fromAsset records which constructor was used; it decides where goHome leads
 * and is passed to createChecklist.
 */
package emc.userapp.checklist;

import com.codename1.components.MultiButton;
import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.util.StringUtil;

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

public class NewCheckListForm extends BaseScreen {

    private List<Assets> assets;
    /**
     * Maps each asset number to the checklist IDs required for it, either filled from the server
     * reply or supplied by the caller.
     */
    private Map<String, List<String>> checkListsByAsset;
    /**
     * Cleared and refilled by loadChecklists each time an asset is picked.
     */
    private Container detailPanel;
    private SelectionField assetSelector;
    private boolean fromAsset = false;

    @SuppressWarnings("unchecked")
    public NewCheckListForm(String inAssetNumber) {
        super("New Checklist", true, false);

        fromAsset = true;
        checkListsByAsset = new HashMap<String, List<String>>();

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("employeeNumber", AppSettings.getEmployeeNumber());
        SoapRequest request = SoapRequest.createVisible();

        // The reply is used only when the call reports result code 1 and its first item has no
        // "status" key; any other reply leaves the map empty, so no checklist is flagged as
        // required.
        List<Map<String, Object>> response = request.requestWithFlag("getRequiredCheckLists", false, parameters);
        if (request.getResultCode() == 1 && response != null && !response.isEmpty() && !response.get(0).containsKey("status")) {
            // Groups the flat reply rows by their "asset" value, keeping each row's "checkList" ID
            // in reply order.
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
            // On failure assets stays null and is passed as it is to the dropdown builder.
            assets = AppBootstrap.getDatabase().selectList(query, Assets.class);
        } catch (WrappedException e) {
        }

        prepareView();
        revalidate();

        // Preselects the given asset and lists its checklists straight away, without waiting for a
        // selection.
        if (assetSelector != null) {
            assetSelector.setText(inAssetNumber);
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
        revalidate();
    }

    /**
     * Fills the detail panel with the checklist masters linked to inAssetNumber through the
     * utilization table, one tappable item each. A failed query shows a message and leaves the
     * panel empty, and finding no masters shows a notice instead.
     */
    private void loadChecklists(final String inAssetNumber) {
        DataUtils.showProgress();
        detailPanel.removeAll();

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
            detailPanel.add(new SpanLabel("Please select the checklist you want to add"));

            // An asset missing from the required map gets an empty list, so none of its items is
            // flagged.
            List<String> checkListsForAsset = checkListsByAsset.get(inAssetNumber);

            if (checkListsForAsset == null) {
                checkListsForAsset = new ArrayList<String>();
            }

            List<String> pendingChecks = new ArrayList<>();

            // Only required checklists whose status is pending are flagged, and the reminder is
            // shown only when there is at least one.
            for (String checkList : checkListsForAsset) {
                if (ChecklistService.getChecklistStatus(inAssetNumber, checkList) == ChecklistService.STATUS_PENDING) {
                    pendingChecks.add(checkList);
                }
            }

            if (!pendingChecks.isEmpty()) {
                detailPanel.add(new SpanLabel("Please note that all checklists flagged as Required For Today must be completed."));
            }

            for (final CheckListMaster master : masters) {
                MultiButton item = new MultiButton();
                item.setTextLine1((String) master.description.getValue());
                item.setTextLine2((String) master.operatorInterval.getValue());
                item.setTextLine3((String) master.requiredType.getValue());

                // Matched by checklist ID, since the required lists hold IDs.
                if (pendingChecks.contains((String) master.checkListId.getValue())) {
                    item.setTextLine4("Required For Today");
                    item.setUIIDLine4("MultiLineRed");
                }

                item.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent event) {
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

                detailPanel.add(item);
            }
        } else {
            detailPanel.add(new SpanLabel("No Checklists found for Asset"));
        }

        detailPanel.revalidate();
        revalidate();

        DataUtils.hideProgress();
    }

    /**
     * Goes to the route screen when the form was built from an asset number, otherwise back to the
     * checklist list.
     */
    @Override
    public void goHome() {
        if (fromAsset) {
            new RouteScreen();
        } else {
            new ChecklistScreen(fromAsset);
        }
    }

    @Override
    protected void prepareView() {
        Container parent = new Container(new BoxLayout(BoxLayout.Y_AXIS));

        detailPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        detailPanel.setScrollableY(true);

        assetSelector = AssetDropdowns.buildDropdown(assets);
        assetSelector.addListListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                com.codename1.ui.List source = (com.codename1.ui.List) event.getComponent();
                String name = (String) source.getSelectedItem();

                if (!DataUtils.isBlank(name)) {
                    // The selection text starts with the asset number, followed by ":"
                    List<String> tokens = StringUtil.tokenize(name, ":");
                    // Only the part before the first ":" is used as the asset number.
                    loadChecklists((String) tokens.get(0));
                }
            }
        });

        parent.add(new SpanLabel("Please select an Asset"));
        parent.add(assetSelector);
        parent.add(detailPanel);

        Button btnCancel = new Button("Back");
        btnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Unlike goHome, Back always opens ChecklistScreen and passes fromAsset along.
                new ChecklistScreen(fromAsset);
            }
        });

        setLayout(new BorderLayout());
        add("Center", parent);
        add("South", btnCancel);
    }
}
