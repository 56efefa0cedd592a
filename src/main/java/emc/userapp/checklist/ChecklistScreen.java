/*
 * Builds the checklist screen. On construction it sends the stored employee number to the
 * getRequiredCheckLists SOAP call and groups the returned checklist ids by asset. When exactly one
 * asset comes back, it creates a default entry from the local master record for each of that
 * asset's checklists that is still pending. It then lists, from the local database, each asset
 * with checklist rows whose masterDone is false; each button opens that asset's checklist list.
 * The asset map is handed to the New Checklist form, and masterMode decides whether leaving goes
 * to the route screen or the home screen.
 */
package emc.userapp.checklist;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import emc.userapp.checklist2.ChecklistService;
import emc.userapp.delivery.RouteScreen;
import emc.userapp.menu.HomeScreen;
import emc.userapp.tables.Assets;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.CheckListMaster;
import app.config.AppSettings;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.soap.SoapRequest;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChecklistScreen extends BaseScreen {
	
	/**
	 * Maps each asset number to the checklist ids the server requires for it. It stays empty when
	 * the call fails, returns no rows, or answers with a status row, and it stays null when the
	 * constructor returns early.
	 */
	private Map<String, List<String>> checklistsByAsset;
	
	/**
	 * When true the screen was opened from the route screen, and Back returns there
	 */
	private boolean masterMode;

	public ChecklistScreen(boolean masterMode) {
		super("Checklist", true, false);
		this.masterMode = masterMode;
		// While the download is unfinished, the home screen opens and construction stops, so no
		// view is built and checklistsByAsset stays null.
		if (!AppBootstrap.isDownloadComplete()) {
			Dialogs.showMessage("Download", "Data download still in progress. Please wait for the download to complete. ");
			@SuppressWarnings("unused")
			HomeScreen home = new HomeScreen();
			return;
		}
		checklistsByAsset = new HashMap<>();
		
		Map<String, Object> params = new HashMap<>();
		params.put("employeeNumber", AppSettings.getEmployeeNumber());
		
		SoapRequest request = SoapRequest.createVisible();
		List<Map<String, Object>> requiredRows = request.requestWithFlag("getRequiredCheckLists", false, params);
		// Rows are read only when the result code is 1. A first row carrying a "status" key is
		// treated as a status reply rather than data, so no rows are read.
		if (request.getResultCode() == 1) {
			if (requiredRows != null && !requiredRows.isEmpty()) {
				if (!requiredRows.get(0).containsKey("status")) {
					for (Map<String, Object> row : requiredRows) {
						// Rows for one asset build up in a single list. For example, rows (A1,
						// C1), (A1, C2), (A2, C1) give A1 → [C1, C2] and A2 → [C1]. Repeated pairs
						// are kept.
						List<String> checklistIds = checklistsByAsset.get((String)row.get("asset"));
						if (checklistIds == null) {
							checklistIds = new ArrayList<>();
							checklistsByAsset.put((String)row.get("asset"), checklistIds);
						}
						
						checklistIds.add((String)row.get("checkList"));
					}
				}
			}
		}
		
		boolean createdDefaults = false;
		// Defaults are created only when exactly one asset is required. With none or several,
		// nothing is generated and the user works from the list.
		if (checklistsByAsset.size() == 1) {
			for (Map.Entry<String, List<String>> entry : checklistsByAsset.entrySet()) {
				for (String checklistId : entry.getValue()) {
					if (ChecklistService.getChecklistStatus(entry.getKey(), checklistId) == ChecklistService.STATUS_PENDING) {
						QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
						query.addCondition(CheckListMaster.class, "checkListId", ComparisonOperator.EQUALS, checklistId);
						CheckListMaster checkList = null;
						try {
							checkList = AppBootstrap.getDatabase().fetchOne(query, CheckListMaster.class);
						} catch (WrappedException e) {
							// a failed lookup leaves the record null
						}

						// A pending checklist with no master record, or whose lookup failed, is
						// skipped without a message.
						if (checkList != null) {
							//Create default checklist entry using the default from the master
							ChecklistService.createChecklist(entry.getKey(), checkList, false, masterMode);
							createdDefaults = true;
						}
					}
				}
			}
		}
		
		// The view is built after the defaults are created, so the asset list already reflects
		// them.
		prepareView();
		revalidate();
		// The message is shown after revalidate so it appears over the finished screen.
		if (createdDefaults) {
			Dialogs.showMessage("Checklist", "We have generated the required checklists for you.");
		}
	}

	/**
	 * Returns each distinct asset number that has AssetCheckList rows with masterDone false;
	 * grouping by assetNo removes repeats. It returns an empty list if the lookup fails.
	 */
	private List<String> loadAssetNumbers() {
		// Every exit from here calls hideProgress, paired with showProgress, including the
		// failed-lookup path.
		DataUtils.showProgress();
		QueryBuilder query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
		query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, Boolean.FALSE);
		query.addSelection(AssetCheckList.class, "assetNo");
		query.addGroupBy(AssetCheckList.class, "assetNo");

		List<?> results = null;
		try {
			results = AppBootstrap.getDatabase().fetchList(query);
		} catch (WrappedException error) {
			// a failed lookup leaves the results null
		}

		if (results == null)			 {
			DataUtils.hideProgress();
			return new ArrayList<>();		
		}
		
		List<String> records = new ArrayList<>();
		for (Object value : results) {
			// Each result row is an Object array of the selected columns. Only assetNo is
			// selected, so it sits at index 0.
			Object[] asset = (Object[]) value;
			records.add((String) asset[0]);
		}
		DataUtils.hideProgress();
		return records;
	}

	/**
	 * Goes to the same screen as the Back button built in prepareView.
	 */
	@Override
	public void goHome() {
		if (masterMode) {
			@SuppressWarnings("unused")
			RouteScreen route = new RouteScreen();
		} else {
			@SuppressWarnings("unused")
			HomeScreen home = new HomeScreen();
		}
	}

	@SuppressWarnings("unused")
	@Override
	protected void prepareView() {
		List<String> records = loadAssetNumbers();
		
		Container assets = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		assets.setScrollableY(true);
		
		Button newChecklist = new Button("New Checklist");
		newChecklist.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				@SuppressWarnings("unused")
				NewCheckListForm newForm = new NewCheckListForm(checklistsByAsset);
			}		
		});
		assets.add(newChecklist);
		
		for (String assetNo : records) {
			QueryBuilder query = new QueryBuilder(StatementType.SELECT, Assets.class);
			query.addCondition(Assets.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
			Assets asset = null;
			try {
				asset = AppBootstrap.getDatabase().fetchOne(query, Assets.class);
			} catch (WrappedException error) {
				// a failed lookup leaves the asset null
			}
			
			// Assets with no matching Assets record get no button.
			if (asset != null) {
				final MultiButton btn = new MultiButton();
				btn.setTextLine1(asset.assetNo.get());
				btn.setTextLine2(asset.assetName.get());

				btn.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						@SuppressWarnings("unused")
						ChecklistListScreen screen = new ChecklistListScreen(assetNo, masterMode);
					}
				});

				assets.add(btn);
			}
		}

		Button backBtn = new Button("Back");
		backBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (masterMode) {
					@SuppressWarnings("unused")
					RouteScreen route = new RouteScreen();
				} else {
					@SuppressWarnings("unused")
					HomeScreen home = new HomeScreen();
				}
			}
		});

		setLayout(new BorderLayout());

		add("Center", assets);
		add("South", backBtn);
	}

}
