/*
 * Lists the checklists still pending for one asset and sends the user on to the sections of the
 * chosen one. The constructor stores the asset number and mode, then calls prepareView, which
 * loads the checklists through loadChecklists and builds one button per checklist. Pressing a
 * button runs a second query for that checklist's group id and opens ChecklistScreen2 with it.
 * Back and goHome both return to ChecklistScreen with the masterMode flag unchanged.
 */
package emc.userapp.checklist;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.CheckListMaster;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.ArrayList;
import java.util.List;

public class ChecklistListScreen extends BaseScreen {

  private String assetNo;
  /**
   * Not read on this screen; it is only passed on to the screens opened from here.
   */
  private boolean masterMode;

  public ChecklistListScreen(String assetNo, boolean masterMode) {
    super("Checklists", true, false);
    this.assetNo = assetNo;
    this.masterMode = masterMode;
    // The fields must be set before prepareView runs, since the query it triggers filters on
    // assetNo.
    prepareView();
    revalidate();
  } // constructor

  /**
   * Returns master rows joined to this asset's checklist rows that are not yet master-done.
   * Grouping by the master recordID gives one row per checklist even when several asset rows join
   * to it. A failed or null query gives an empty list, so callers never get null.
   */
  private List<CheckListMaster> loadChecklists() {
    DataUtils.showProgress();
    @SuppressWarnings("unchecked")
    QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
    query.addJoinCondition(CheckListMaster.class, "checkListId", AssetCheckList.class, "checkListId");
    query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
    query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);
    query.addGroupBy(CheckListMaster.class, "recordID");
    List<CheckListMaster> checklists = null;
    try {
      checklists = AppBootstrap.getDatabase().selectList(query, CheckListMaster.class);
    } catch (WrappedException ex) {
      ;
    }
    // The progress indicator opened above is closed on both branches.
    if (checklists == null) {
      DataUtils.hideProgress();
      checklists = new ArrayList<CheckListMaster>();
      return checklists;
    } else {
      DataUtils.hideProgress();
      return checklists;
    } // else
  } // loadChecklists

  @Override
  public void goHome() {
    new ChecklistScreen(masterMode);
  } // goHome

  @Override
  protected void prepareView() {
    List<CheckListMaster> checklists = loadChecklists();
    Container centerLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    centerLayout.setScrollableY(true);
    for (CheckListMaster checklist : checklists) {
      MultiButton button = new MultiButton();
      button.setTextLine1((String) checklist.description.getValue());
      button.setTextLine2((String) checklist.operatorInterval.getValue());
      button.setTextLine3((String) checklist.requiredType.getValue());
      button.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          @SuppressWarnings("unchecked")
          QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListMaster.class);
          query.addJoinCondition(CheckListMaster.class, "checkListId", AssetCheckList.class, "checkListId");
          query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
          // The lookup is narrowed to this asset and this checklist. Grouping by groupId and
          // selecting only groupId yields one value per distinct group.
          query.addCondition(CheckListMaster.class, "checkListId", ComparisonOperator.EQUALS, checklist.checkListId.getValue());
          query.addGroupBy(AssetCheckList.class, "groupId");
          query.addSelection(AssetCheckList.class, "groupId");
          Object[] values = null;
          try {
            values = AppBootstrap.getDatabase().selectValues(query, AssetCheckList.class);
          } catch (WrappedException ex) {
            ;
          }
          // Only the first returned group id is used. A failed query, no rows or a blank first
          // value stops here with a message, and the section screen is not opened.
          if (values == null || values.length == 0 || DataUtils.isBlank((String) values[0])) {
            Dialogs.showMessage("Checklist", "Failed to find the Group Id for the checklist.");
            return;
          } // if
          new ChecklistScreen2(assetNo, checklist, (String) values[0], masterMode);
        } // actionPerformed
      });
      centerLayout.add(button);
    } // for
    Button backButton = new Button("Back");
    backButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        new ChecklistScreen(masterMode);
      } // actionPerformed
    });
    setLayout(new BorderLayout());
    add("Center", centerLayout);
    add("South", backButton);
  } // prepareView

} // ChecklistListScreen
