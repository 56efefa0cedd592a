package emc.userapp.checklist;

import b.a.f.i;
import b.a.q.b0;
import b.a.q.f;
import b.a.q.g0;
import b.a.q.l;
import b.a.q.q;
import b.a.q.t;
import b.a.q.x0;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import emc.userapp.data.tables.checklist.AssetCheckList;
import emc.userapp.data.tables.checklist.CheckListDetails;
import emc.userapp.data.tables.checklist.CheckListLines;
import emc.userapp.data.tables.checklist.CheckListMaster;
import emc.userapp.data.tables.checklist.CheckListOutcomes;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen that steps one check at a time through the open checks of one section of an asset
 * checklist, collecting outcome, remarks and photo for each.
 */
public class CheckListDetailForm extends BaseScreen {

    private CheckListMaster masterRecord;
    private CheckListLines sectionRecord;
    private CheckListDetails currentDetail;
    private List<CheckListDetails> checkListDetails;
    private int currentIndex;
    private String assetNumber;
    private String groupId;
    private String photoPath;
    private boolean masterMode;

    private Map<String, String> outcomes;

    private x0 remarksField;
    private g0 photoView;
    private f photoButton;

    @SuppressWarnings("unchecked")
    public CheckListDetailForm(String inAssetNumber, CheckListMaster inMasterRecord,
            CheckListLines inSectionRecord, String inGroupId, boolean inMasterMode) {
        // The section description is read before any field is set, so a null section record fails
        // here.
        super((String) inSectionRecord.description.getValue(), true, false);

        assetNumber = inAssetNumber;
        masterRecord = inMasterRecord;
        sectionRecord = inSectionRecord;
        groupId = inGroupId;
        masterMode = inMasterMode;
        currentIndex = 0;

        // Get all the check list details for this section
        checkListDetails = loadCheckListDetails();
        // With nothing left to answer, the section screen is opened instead; the return leaves
        // this form without a view.
        if (checkListDetails == null || checkListDetails.isEmpty()) {
            Dialogs.showMessage("Check List", "No Check List Details Found");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return;
        }

        if (!loadOutcomes()) {
            return;
        }

        prepareView();
        W7();
    }

    @SuppressWarnings("unchecked")
    private List<CheckListDetails> loadCheckListDetails() {
        DataUtils.showProgress();
        List<CheckListDetails> details = null;

        // Selects the details of this section whose asset checklist row is not yet marked
        // detailDone, so a reopened section shows only unanswered checks, in checkOrder.
        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
        query.addJoinCondition(CheckListDetails.class, "linesRecordId", CheckListLines.class, "recordID");
        query.addJoinCondition(CheckListLines.class, "masterRecordId", CheckListMaster.class, "recordID");
        query.addJoinCondition(CheckListMaster.class, "checkListId", AssetCheckList.class, "checkListId");
        query.addJoinCondition(CheckListLines.class, "sectionId", AssetCheckList.class, "sectionId");
        query.addJoinCondition(CheckListDetails.class, "checkId", AssetCheckList.class, "checkId");
        query.addCondition(CheckListLines.class, "recordID", ComparisonOperator.EQUALS, sectionRecord.recordId.getValue());
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNumber);
        query.addCondition(AssetCheckList.class, "detailDone", ComparisonOperator.EQUALS, false);
        // Grouping by the detail record id keeps one row per detail when the joins match several
        // asset checklist rows.
        query.addGroupBy(CheckListDetails.class, "recordID");
        query.addOrderBy(CheckListDetails.class, "checkOrder");

        // A failed select is swallowed and treated like an empty result.
        try {
            details = AppBootstrap.getDatabase().selectList(query, CheckListDetails.class);
        } catch (WrappedException e) {
        }

        if (details == null) {
            DataUtils.hideProgress();
            return new ArrayList<CheckListDetails>();
        }

        DataUtils.hideProgress();
        return details;
    }

    @SuppressWarnings("unchecked")
    private boolean loadOutcomes() {
        // The index must point inside the loaded details; otherwise the section screen is opened
        // and false is returned.
        if (currentIndex < 0 || currentIndex >= checkListDetails.size()) {
            Dialogs.showMessage("Check List", "Invalid check list detail index");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return false;
        }

        currentDetail = checkListDetails.get(currentIndex);
        if (currentDetail == null) {
            Dialogs.showMessage("Check List", "Invalid check list detail index");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return false;
        }

        List<CheckListOutcomes> outcomeRecords = null;

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
        query.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS,
                currentDetail.recordId.getValue());

        try {
            outcomeRecords = AppBootstrap.getDatabase().selectList(query, CheckListOutcomes.class);
        } catch (WrappedException e) {
        }

        // A detail without outcomes cannot be answered, so the form hands back to the section
        // screen.
        if (outcomeRecords == null || outcomeRecords.isEmpty()) {
            Dialogs.showMessage("Check List", "No outcomes found.");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return false;
        }

        // LinkedHashMap keeps the database order, which becomes the dropdown order; a repeated
        // description keeps only the last outcome id.
        outcomes = new LinkedHashMap<>();
        for (CheckListOutcomes outcome : outcomeRecords) {
            outcomes.put((String) outcome.outcomeDesc.getValue(), (String) outcome.outcomeId.getValue());
        }
        return true;
    }

    private void setPhoto(String imagePath) {
        if (imagePath == null || imagePath.trim().length() <= 0) {
            return;
        }

        b0 img;
        try {
            img = b0.i(
                    b.a.i.j.f()
                            .l(imagePath));
        } catch (IOException e) {
            Dialogs.showMessage("Photo", "Failed to save the photo. Please try again.");
            return;
        }

        // Scale the photo to the display width
        double scale = (double) Integer.valueOf(t.l0().d0()) / (double) Integer.valueOf(img.G());
        // The path is stored only after the image loaded, so a failed load keeps the previous
        // photo path.
        photoPath = imagePath;

        photoView.r(img.V(
                Double.valueOf(Integer.valueOf(img.G()) * scale).intValue(),
                Double.valueOf(Integer.valueOf(img.x()) * scale).intValue()));
        photoView.O4();
        W7();
    }

    @SuppressWarnings("unchecked")
    private boolean saveOutcome(CheckListDetails inCurrentDetail, String outcome, String remarks, String photo, boolean isBackPressed) {
        DataUtils.showProgress();

        // No choice made: Back leaves without saving, Next is refused with a prompt.
        if (DataUtils.isBlank(outcome) || "Please Select...".equalsIgnoreCase(outcome)) {
            DataUtils.hideProgress();

            if (isBackPressed) {
                return true;
            }

            Dialogs.showMessage("Outcome", "Please select the check outcome from the dropdown.");
            return false;
        }

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
        // The lookup uses the field currentDetail, not the inCurrentDetail argument; callers pass
        // the same object.
        query.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, currentDetail.recordId.getValue());
        // The selected description is mapped back to its outcome id through the outcomes map.
        query.addCondition(CheckListOutcomes.class, "outcomeId", ComparisonOperator.EQUALS, outcomes.get(outcome));

        CheckListOutcomes record = null;
        try {
            record = AppBootstrap.getDatabase().selectOne(query, CheckListOutcomes.class);
        } catch (WrappedException e) {
        }

        if (record == null) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Outcome", "Failed to find the selected outcome.");
            return false;
        }

        // Any outcome type other than "In Order" needs both remarks and a photo, checked in that
        // order.
        if (!"In Order".equals((String) record.outcomeType.getValue())) {
            if (DataUtils.isBlank(remarks)) {
                DataUtils.hideProgress();
                Dialogs.showMessage("Outcome", "The selected outcome is of a " + (String) record.outcomeType.getValue() + " type. Please enter a remarks.");
                return false;
            } else if (DataUtils.isBlank(photo)) {
                DataUtils.hideProgress();
                Dialogs.showMessage("Outcome", "The selected outcome is of a " + (String) record.outcomeType.getValue() + " type. Please add a photo.");
                return false;
            }
        }

        // Finds the one open asset checklist row for this asset, checklist, section and check;
        // masterDone false skips rows of finished checklists.
        query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNumber);
        query.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, masterRecord.checkListId.getValue());
        query.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, sectionRecord.sectionId.getValue());
        query.addCondition(AssetCheckList.class, "checkId", ComparisonOperator.EQUALS, inCurrentDetail.checkId.getValue());
        query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);

        AssetCheckList checkRecord = null;
        try {
            checkRecord = AppBootstrap.getDatabase().selectOne(query, AssetCheckList.class);
        } catch (WrappedException e) {
        }

        if (checkRecord == null) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Failed to save the asset checklist record.");
            return false;
        }

        // The outcome id is stored, not its description.
        checkRecord.outcome.setValue(outcomes.get(outcome));
        checkRecord.remarks.setValue(remarks);
        checkRecord.photoPath.setValue(photo);
        checkRecord.detailDone.setValue(true);

        try {
            AppBootstrap.getDatabase().save(checkRecord);
        } catch (QueryException e) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Failed to save the asset checklist record.");
            return false;
        }

        // Reloads every open row of the section to see whether all checks now have an outcome.
        query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNumber);
        query.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, masterRecord.checkListId.getValue());
        query.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, sectionRecord.sectionId.getValue());
        query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);

        List<AssetCheckList> lines = null;
        try {
            lines = AppBootstrap.getDatabase().selectList(query, AssetCheckList.class);
        } catch (WrappedException e) {
        }

        if (lines == null || lines.isEmpty()) {
            DataUtils.hideProgress();
            Dialogs.showMessage("Checklist", "Failed to find the asset checklist record.");
            return false;
        }

        boolean allDone = true;

        for (AssetCheckList line : lines) {
            if (DataUtils.isBlank((String) line.outcome.getValue())) {
                allDone = false;
                break;
            }
        }

        // Once every check in the section has an outcome, the section lines are marked done
        if (allDone) {
            for (AssetCheckList line : lines) {
                try {
                    line.lineDone.setValue(true);
                    AppBootstrap.getDatabase().save(line);
                } catch (QueryException e) {
                    // A failure part way leaves the earlier lines already saved with lineDone.
                    DataUtils.hideProgress();
                    Dialogs.showMessage("Checklist", "Failed to save the asset checklist line.");
                    return false;
                }
            }

            DataUtils.hideProgress();
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return false;
        }

        // True means the check was saved and the section still has unanswered checks.
        DataUtils.hideProgress();
        return true;
    }

    @Override
    public void goHome() {
        new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
    }

    @Override
    protected void prepareView() {
        // The view is rebuilt for each check; the Next handler clears the screen before calling
        // this again.
        final q parent = new q(new b.a.q.h1.b_2(2));
        parent.l8(true);

        i lblInstruction = new i((String) currentDetail.description.getValue());
        lblInstruction.c1().f0(4);
        parent.v6(lblInstruction);

        if (!DataUtils.isBlank((String) sectionRecord.instructions.getValue())) {
            f btnInstructions = new f("Instructions");
            btnInstructions.e7(new b_2() {
                @Override
                public void F(a_2 e) {
                    Dialogs.showMessage("Instructions", (String) sectionRecord.instructions.getValue());
                }
            });
            parent.v6(btnInstructions);
        }

        List<String> outcomeNames = new ArrayList(outcomes.keySet());
        // The placeholder at index 0 is what saveOutcome rejects as no selection.
        outcomeNames.add(0, "Please Select...");

        b.a.q.i1.b_2 model = new b.a.q.i1.b_2(outcomeNames);
        final l<String> dropdown = new l<>(model);
        dropdown.o6(new b_2() {
            @Override
            public void F(a_2 event) {
                // Changes can fire while the dropdown is built, before the remarks field and photo
                // button exist.
                if (remarksField == null || photoButton == null) {
                    return;
                }

                String outcome = (String) dropdown.I6();
                boolean highlight = false;

                if (!DataUtils.isBlank(outcome) && !"Please Select...".equals(outcome)) {
                    QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
                    query.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, currentDetail.recordId.getValue());
                    query.addCondition(CheckListOutcomes.class, "outcomeId", ComparisonOperator.EQUALS, outcomes.get(outcome));

                    CheckListOutcomes record = null;
                    try {
                        record = AppBootstrap.getDatabase().selectOne(query, CheckListOutcomes.class);
                    } catch (WrappedException e) {
                    }

                    if (record != null) {
                        // Outcomes that are not "In Order" mark remarks and photo in red because
                        // saving will require them.
                        if (!"In Order".equals(record.outcomeType.getValue())) {
                            highlight = true;
                        }
                    }
                }

                if (highlight) {
                    remarksField.U5("TextAreaRed");
                    photoButton.U5("ButtonRed");
                } else {
                    remarksField.U5("TextArea");
                    photoButton.U5("Button");
                }

                parent.W7();
            }
        });

        remarksField = new x0();
        remarksField.w7(2);
        remarksField.u7(true);
        remarksField.v7("Remarks");

        photoView = new g0();
        photoView.c1().f0(4);

        photoButton = new f("Photo");
        photoButton.e7(new b_2() {
            @Override
            public void F(a_2 event) {
                String fileName = DataUtils.captureImage();
                if (!DataUtils.isBlank(fileName)) {
                    setPhoto(fileName);
                }
            }
        });

        // Prefills the fields from a previous answer to this check, if one is still open.
        QueryBuilder query = new QueryBuilder(StatementType.SELECT, AssetCheckList.class);
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNumber);
        query.addCondition(AssetCheckList.class, "checkListId", ComparisonOperator.EQUALS, masterRecord.checkListId.getValue());
        query.addCondition(AssetCheckList.class, "sectionId", ComparisonOperator.EQUALS, sectionRecord.sectionId.getValue());
        query.addCondition(AssetCheckList.class, "checkId", ComparisonOperator.EQUALS, currentDetail.checkId.getValue());
        query.addCondition(AssetCheckList.class, "masterDone", ComparisonOperator.EQUALS, false);

        AssetCheckList record = null;
        try {
            record = AppBootstrap.getDatabase().selectOne(query, AssetCheckList.class);
        } catch (WrappedException e) {
        }

        if (record != null) {
            if (!DataUtils.isBlank((String) record.outcome.getValue())) {
                // The stored value is the outcome id, while the dropdown lists descriptions.
                dropdown.q7(record.outcome.getValue());
            }
            if (!DataUtils.isBlank((String) record.remarks.getValue())) {
                remarksField.z7((String) record.remarks.getValue());
            }
            if (!DataUtils.isBlank((String) record.photoPath.getValue())) {
                setPhoto((String) record.photoPath.getValue());
            }
        }

        parent.v6(dropdown);
        parent.v6(remarksField);
        parent.v6(photoButton);
        parent.v6(photoView);

        f btnNext = new f("Next");
        btnNext.e7(new b_2() {
            @Override
            public void F(a_2 event) {
                if (saveOutcome(
                        currentDetail,
                        (String) dropdown.I6(),
                        remarksField.P6(),
                        photoPath,
                        false)) {
                    // After the last check the index wraps to 0 and the screen stays unchanged.
                    currentIndex++;
                    if (currentIndex >= checkListDetails.size()) {
                        currentIndex = 0;
                    } else {
                        M7();
                        photoPath = null;
                        if (loadOutcomes()) {
                            prepareView();
                            W7();
                        }
                    }
                }
            }
        });

        f btnBack = new f("Back");
        btnBack.e7(new b_2() {
            @Override
            public void F(a_2 event) {
                // Back saves too, but an empty choice still lets the user leave.
                if (saveOutcome(
                        currentDetail,
                        (String) dropdown.I6(),
                        remarksField.P6(),
                        photoPath,
                        true)) {
                    new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
                }
            }
        });

        q buttonPanel = new q(new b.a.q.h1.g(1, 2));
        buttonPanel.v6(btnBack);
        buttonPanel.v6(btnNext);

        f8(new b.a.q.h1.a_2());
        w6("Center", parent);
        w6("South", buttonPanel);
    }
}
