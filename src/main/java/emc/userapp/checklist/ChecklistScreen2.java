/*
 * Shows the sections of one checklist for one asset and group, and completes the checklist once
 * every check has an outcome. The constructor first loads the group's photo record. prepareView
 * then loads the sections, sorts each into open or completed with a per-section query, and lays
 * out buttons: open sections lead to CheckListDetailForm, completed ones only show a message, and
 * the photo button leads to ChecklistPhotoScreen. Done checks the photo and every outcome, marks
 * all the asset's pending checks done, and saves a completion record before returning to
 * ChecklistScreen. assetNo, checklist, groupId and masterMode are passed along so that later
 * screens can rebuild this one.
 */
package emc.userapp.checklist;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CompletedCheckLists;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ChecklistScreen2 extends BaseScreen {

  private String assetNo;
  private CheckListMaster checklist;
  private String groupId;
  /**
   * Photo record for this asset, checklist and group. It stays null when the lookup fails; while
   * it is null no photo button is shown and Done does not ask for a photo.
   */
  private AssetCheckListPhoto photo;
  private boolean masterMode;

  public ChecklistScreen2(String assetNo, CheckListMaster checklist, String groupId, boolean masterMode) {
    super("Checklists", true, false);
    this.assetNo = assetNo;
    this.checklist = checklist;
    this.groupId = groupId;
    this.masterMode = masterMode;
    // The photo is loaded before prepareView because both the layout and the Done handler read it.
    @SuppressWarnings("unchecked")
    QueryBuilder query = new QueryBuilder(StatementType.SELECT, AssetCheckListPhoto.class);
    query.addCondition(AssetCheckListPhoto.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
    query.addCondition(AssetCheckListPhoto.class, "checkListId", ComparisonOperator.EQUALS, this.checklist.checkListId.getValue());
    query.addCondition(AssetCheckListPhoto.class, "groupId", ComparisonOperator.EQUALS, groupId);
    try {
      photo = AppBootstrap.getDatabase().selectOne(query, AssetCheckListPhoto.class);
    } catch (WrappedException ex) {
      ;
    }
    prepareView();
    revalidate();
  } // constructor

  /**
   * Loads the lines of this master record that join to a not-yet-master-done asset check through
   * both the checklist id and the section id. The group by gives one row per line, and the rows
   * are ordered by checkOrder. A failed query gives an empty list rather than null.
   */
  private List<CheckListLines> loadSections() {
    DataUtils.showProgress();
    @SuppressWarnings("unchecked")
    QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListLines.class);
    query.addJoinCondition(CheckListLines.class, "masterRecordId", CheckListMaster.class, "recordID");
    query.addJoinCondition(CheckListMaster.class, "checkListId", AssetCheckList.class, "checkListId");
    query.addJoinCondition(CheckListLines.class, "sectionId", AssetCheckList.class, "sectionId");
    query.addCondition(CheckListMaster.class, "recordID", ComparisonOperator.EQUALS, checklist.recordId.getValue());
    query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);
    query.addGroupBy(CheckListLines.class, "recordID");
    query.addOrderBy(CheckListLines.class, "checkOrder");
    List<CheckListLines> lines = null;
    try {
      lines = AppBootstrap.getDatabase().selectList(query, CheckListLines.class);
    } catch (WrappedException ex) {
      ;
    }
    // hideProgress runs on both paths, so the progress opened by showProgress is always closed before
    // returning.
    if (lines == null) {
      DataUtils.hideProgress();
      lines = new ArrayList<CheckListLines>();
      return lines;
    } else {
      DataUtils.hideProgress();
      return lines;
    } // else
  } // loadSections

  @Override
  public void goHome() {
    // goHome goes back one level to the checklist list, while the Back button below goes to
    // ChecklistScreen.
    new ChecklistListScreen(assetNo, this.masterMode);
  } // goHome

  @Override
  protected void prepareView() {
    // Each new ChecklistScreen2 queries the sections again, so the open/completed split reflects
    // the database at construction time.
    List<CheckListLines> lines = loadSections();
    List<CheckListLines> completedLines = new ArrayList<CheckListLines>();
    List<CheckListLines> openLines = new ArrayList<CheckListLines>();
    MultiButton photoButton = new MultiButton();
    photoButton.setTextLine1("Photo");
    // The photo button is only added when photo is non-null, so ChecklistPhotoScreen always
    // receives a record.
    photoButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        new ChecklistPhotoScreen(assetNo, checklist, photo, masterMode);
      } // actionPerformed
    });
    // A line whose section still has an open check (lineDone false) is put in openLines and
    // opens the detail form. A line with no open check goes to completedLines and is shown as
    // completed. A failed query counts as no open check.
    for (CheckListLines line : lines) {
      @SuppressWarnings("unchecked")
      QueryBuilder query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
      query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
      query.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, checklist.checkListId.getValue());
      query.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, line.sectionId.getValue());
      query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);
      query.addCondition(AssetCheckList.class, "lineDone", ComparisonOperator.EQUALS, false);
      // Only recordID is selected, because the result is used just to tell whether any row exists.
      query.addSelection(AssetCheckList.class, "recordID");
      List<Object[]> values = null;
      try {
        values = AppBootstrap.getDatabase().selectRows(query);
      } catch (WrappedException ex) {
        ;
      }
      if (values == null || values.isEmpty())
        completedLines.add(line);
      else
        openLines.add(line);
    } // for
    Container centerLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    centerLayout.setScrollableY(true);
    // A photo record with no path yet puts the photo button at the top, before the open lines.
    // Once a path is stored, the same button is added lower, in green, before the completed lines.
    // The two conditions exclude each other, so the button is added at most once.
    if (photo != null && DataUtils.isBlank((String) photo.photoPath.getValue()))
      centerLayout.add(photoButton);
    for (CheckListLines openLine : openLines) {
      MultiButton openButton = new MultiButton();
      openButton.setTextLine1((String) openLine.description.getValue());
      openButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          // openLine is the variable of an enhanced for loop, so each listener keeps its own line.
          new CheckListDetailForm(assetNo, checklist, openLine, groupId, masterMode);
        } // actionPerformed
      });
      centerLayout.add(openButton);
    } // for
    if (photo != null && !DataUtils.isBlank((String) photo.photoPath.getValue())) {
      photoButton.setUIID("MultiButtonGreen");
      centerLayout.add(photoButton);
    } // if
    for (CheckListLines completedLine : completedLines) {
      MultiButton completedButton = new MultiButton();
      completedButton.setTextLine1((String) completedLine.description.getValue());
      completedButton.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
          Dialogs.showMessage("Checklist", "The selected line has already been completed.");
        } // actionPerformed
      });
      completedButton.setUIID("MultiButtonGreen");
      centerLayout.add(completedButton);
    } // for
    Button doneButton = new Button("Done");
    doneButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        // Every return from this handler closes the progress indicator first.
        DataUtils.showProgress();
        if (photo != null && DataUtils.isBlank((String) photo.photoPath.getValue())) {
          DataUtils.hideProgress();
          Dialogs.showMessage("Photo", "Please take a photo of the assets reading.");
          return;
        }
        // All pending checks of this asset and checklist are loaded, across every section and
        // without a group filter, because Done completes the whole checklist.
        @SuppressWarnings("unchecked")
        QueryBuilder query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNo);
        query.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, checklist.checkListId.getValue());
        query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);
        List<AssetCheckList> checks = null;
        try {
          checks = AppBootstrap.getDatabase().selectList(query, AssetCheckList.class);
        } catch (WrappedException ex) {
          ;
        }
        if (checks == null || checks.isEmpty()) {
          DataUtils.hideProgress();
          Dialogs.showMessage("Checklist", "Failed to find the asset checklist record.");
          return;
        } // if
        // The first check with a blank outcome stops the handler before anything is saved. Its
        // message uses the check and section descriptions when found. It falls back to the raw
        // checkId and sectionId when a lookup fails, so a missing detail row still gives a
        // readable message.
        for (AssetCheckList check : checks) {
          if (DataUtils.isBlank((String) check.outcome.getValue())) {
            @SuppressWarnings("unchecked")
            QueryBuilder checkQuery = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
            checkQuery.addCondition(CheckListDetails.class, "checkId", ComparisonOperator.EQUALS, check.checkId.getValue());
            CheckListDetails listDetails = null;
            try {
              listDetails = AppBootstrap.getDatabase().selectOne(checkQuery, CheckListDetails.class);
            } catch (WrappedException ex) {
              ;
            }
            @SuppressWarnings("unchecked")
            QueryBuilder sectionQuery = new QueryBuilder(StatementType.SELECT, CheckListLines.class);
            sectionQuery.addCondition(CheckListLines.class, "sectionId", ComparisonOperator.EQUALS, check.sectionId.getValue());
            CheckListLines section = null;
            try {
              section = AppBootstrap.getDatabase().selectOne(sectionQuery, CheckListLines.class);
            } catch (WrappedException ex) {
              ;
            }
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Check " + (listDetails == null ? check.checkId.getValue() : listDetails.description.getValue()) + " in section " + (section == null ? check.sectionId.getValue() : section.description.getValue()) + " has not been done yet.");
            return;
          } // if
        } // for
        // Reached only when every pending check has an outcome. Setting masterDone removes these
        // rows from the masterDone=false queries, so afterwards the checklist drops out of
        // ChecklistListScreen.
        for (AssetCheckList check : checks) {
          try {
            check.lineDone.setValue(true);
            check.masterDone.setValue(true);
            AppBootstrap.getDatabase().save(check);
          } catch (QueryException ex) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Failed to save the asset checklist line.");
            return;
          } // catch
        } // for
        // One completion row is written per Done, holding the asset, the checklist id, and the
        // current date and time as formatted by DataUtils.
        Date currentDate = new Date();
        CompletedCheckLists completed = new CompletedCheckLists();
        completed.assetNo.setValue(assetNo);
        completed.checkListId.setValue(checklist.checkListId.getValue());
        completed.checkedDate.setValue(DataUtils.formatDate(currentDate));
        completed.checkedTime.setValue(DataUtils.formatTime(currentDate));
        try {
          AppBootstrap.getDatabase().save(completed);
        } catch (QueryException ex) {
          DataUtils.hideProgress();
          return;
        } // catch
        DataUtils.hideProgress();
        new ChecklistScreen(masterMode);
      } // actionPerformed
    });
    Button backButton = new Button("Back");
    backButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        new ChecklistScreen(masterMode);
      } // actionPerformed
    });
    Container southLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    southLayout.add(doneButton);
    southLayout.add(backButton);
    setLayout(new BorderLayout());
    add("Center", centerLayout);
    add("South", southLayout);
  } // prepareView

} // ChecklistScreen2
