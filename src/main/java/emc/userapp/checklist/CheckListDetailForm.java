/*
 * Steps an operator through the unfinished checks of one checklist section for one asset, one
 * check at a time, recording an outcome, remarks and a photo for each. The constructor loads the
 * section's open details in check order. loadOutcomes then fills the outcome map for the detail at
 * currentIndex, and prepareView builds the screen from that detail. Next and Back both go through
 * saveOutcome before moving on. currentIndex, currentDetail, outcomes and photoPath are shared
 * state that has to be updated before each rebuild, and leaving the screen always means
 * constructing ChecklistScreen2 with the same asset, master, group and mode.
 */
package emc.userapp.checklist;

import com.codename1.components.SpanLabel;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.ComboBox;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.list.DefaultListModel;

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

public class CheckListDetailForm extends BaseScreen {

    private CheckListMaster masterRecord;
    private CheckListLines sectionRecord;
    /**
     * The detail at currentIndex; set only by loadOutcomes and read by prepareView and
     * saveOutcome.
     */
    private CheckListDetails currentDetail;
    /**
     * Open details of the section for this asset, in check order; the constructor stops early when
     * this is empty, so later code can index into it.
     */
    private List<CheckListDetails> checkListDetails;
    private int currentIndex;
    private String assetNumber;
    private String groupId;
    /**
     * Path of the last photo loaded by setPhoto for the current detail; Next clears it so a photo
     * is not carried over to the next check.
     */
    private String photoPath;
    /**
     * Passed through unchanged to ChecklistScreen2 whenever the screen is left.
     */
    private boolean masterMode;

    /**
     * Maps each outcome description to its outcome ID for the current detail; the keys feed the
     * dropdown and the values are what get stored.
     */
    private Map<String, String> outcomes;

    private TextArea remarksField;
    private Label photoView;
    private Button photoButton;

    @SuppressWarnings("unchecked")
    public CheckListDetailForm(String inAssetNumber, CheckListMaster inMasterRecord,
            CheckListLines inSectionRecord, String inGroupId, boolean inMasterMode) {
        // The form title is the section description.
        super((String) inSectionRecord.description.getValue(), true, false);

        assetNumber = inAssetNumber;
        masterRecord = inMasterRecord;
        sectionRecord = inSectionRecord;
        groupId = inGroupId;
        masterMode = inMasterMode;
        currentIndex = 0;

        // Get all the check list details for this section
        checkListDetails = loadCheckListDetails();
        // With nothing left to check in this section, the section list is opened instead and the
        // form is not built.
        if (checkListDetails == null || checkListDetails.isEmpty()) {
            Dialogs.showMessage("Check List", "No Check List Details Found");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return;
        }

        // loadOutcomes already opens the section list on failure, so the constructor only needs to
        // stop here.
        if (!loadOutcomes()) {
            return;
        }

        prepareView();
        revalidate();
    }

    /**
     * Returns the details of this section that still have detailDone false for the asset, ordered
     * by checkOrder, or an empty list when the query fails or returns null. The joins link each
     * detail to its section line, its master and the asset's checklist rows by checklist, section
     * and check IDs. Grouping by the detail record ID keeps one row per detail even if several
     * asset rows match.
     */
    @SuppressWarnings("unchecked")
    private List<CheckListDetails> loadCheckListDetails() {
        DataUtils.showProgress();
        List<CheckListDetails> details = null;

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListDetails.class);
        query.addJoinCondition(CheckListDetails.class, "linesRecordId", CheckListLines.class, "recordID");
        query.addJoinCondition(CheckListLines.class, "masterRecordId", CheckListMaster.class, "recordID");
        query.addJoinCondition(CheckListMaster.class, "checkListId", AssetCheckList.class, "checkListId");
        query.addJoinCondition(CheckListLines.class, "sectionId", AssetCheckList.class, "sectionId");
        query.addJoinCondition(CheckListDetails.class, "checkId", AssetCheckList.class, "checkId");
        query.addCondition(CheckListLines.class, "recordID", ComparisonOperator.EQUALS, sectionRecord.recordId.getValue());
        query.addCondition(AssetCheckList.class, "assetNo", ComparisonOperator.EQUALS, assetNumber);
        query.addCondition(AssetCheckList.class, "detailDone", ComparisonOperator.EQUALS, false);
        query.addGroupBy(CheckListDetails.class, "recordID");
        query.addOrderBy(CheckListDetails.class, "checkOrder");

        // A failed query leaves details null, and that is turned into an empty list below.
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

        if (outcomeRecords == null || outcomeRecords.isEmpty()) {
            Dialogs.showMessage("Check List", "No outcomes found.");
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            return false;
        }

        // LinkedHashMap keeps the query order, so the dropdown lists outcomes as stored. Two
        // outcomes with the same description collapse into one entry, and the later ID wins.
        outcomes = new LinkedHashMap<>();
        for (CheckListOutcomes outcome : outcomeRecords) {
            outcomes.put((String) outcome.outcomeDesc.getValue(), (String) outcome.outcomeId.getValue());
        }
        return true;
    }

    /**
     * Loads the image at imagePath, shows it scaled to the display width and records the path in
     * photoPath. Blank paths are ignored, and a read failure leaves photoPath unchanged.
     */
    private void setPhoto(String imagePath) {
        if (imagePath == null || imagePath.trim().length() <= 0) {
            return;
        }

        Image img;
        try {
            img = Image.createImage(
                    FileSystemStorage.getInstance()
                            .openInputStream(imagePath));
        } catch (IOException e) {
            Dialogs.showMessage("Photo", "Failed to save the photo. Please try again.");
            return;
        }

        // Scale the photo to the display width
        double scale = (double) Integer.valueOf(Display.getInstance().getDisplayWidth()) / (double) Integer.valueOf(img.getWidth());
        // Set only after the image has loaded, so the path handed to saveOutcome is one that was
        // read successfully.
        photoPath = imagePath;

        photoView.setIcon(img.scaled(
                Double.valueOf(Integer.valueOf(img.getWidth()) * scale).intValue(),
                Double.valueOf(Integer.valueOf(img.getHeight()) * scale).intValue()));
        photoView.repaint();
        revalidate();
    }

    /**
     * Validates and stores the chosen outcome for inCurrentDetail, and returns true only when the
     * caller may go on to its own next step. false means that an error message was shown or that
     * the whole section was completed and ChecklistScreen2 was already opened, so the caller must
     * not navigate again. On Back, a blank or placeholder selection returns true without saving
     * anything.
     */
    @SuppressWarnings("unchecked")
    private boolean saveOutcome(CheckListDetails inCurrentDetail, String outcome, String remarks, String photo, boolean isBackPressed) {
        DataUtils.showProgress();

        // "Please Select..." is the placeholder that prepareView puts at index 0 of the dropdown.
        if (DataUtils.isBlank(outcome) || "Please Select...".equalsIgnoreCase(outcome)) {
            DataUtils.hideProgress();

            if (isBackPressed) {
                return true;
            }

            Dialogs.showMessage("Outcome", "Please select the check outcome from the dropdown.");
            return false;
        }

        QueryBuilder query = new QueryBuilder(StatementType.SELECT, CheckListOutcomes.class);
        // Looks up the outcome row by the current detail and by the ID mapped from the selected
        // description; that row's type decides what else is required.
        query.addCondition(CheckListOutcomes.class, "detailRecordID", ComparisonOperator.EQUALS, currentDetail.recordId.getValue());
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

        // Any type other than "In Order" needs remarks first and then a photo, and each missing
        // item is reported on its own. Example: a non-"In Order" outcome with remarks but no photo
        // stops at the photo message.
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

        // Finds this asset's checklist row for the current check, among rows whose master is not
        // yet done.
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

        // The outcome ID is stored, not its description; setting detailDone to true keeps the
        // detail out of loadCheckListDetails on the next load.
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

        // Re-reads every open row of the section, including the one just saved, to see whether
        // every check now has an outcome.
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

        // One blank outcome is enough to leave the section open, so the loop stops at the first
        // one.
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
                    DataUtils.hideProgress();
                    Dialogs.showMessage("Checklist", "Failed to save the asset checklist line.");
                    return false;
                }
            }

            DataUtils.hideProgress();
            new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
            // Returns false because the section screen is already open, so the Next and Back
            // handlers do nothing more.
            return false;
        }

        DataUtils.hideProgress();
        return true;
    }

    @Override
    public void goHome() {
        new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
    }

    /**
     * Builds the whole screen for currentDetail: its description, optional instructions, the
     * outcome dropdown, remarks, photo controls and the Back and Next buttons. It reads
     * currentDetail and outcomes, so loadOutcomes must have succeeded first. When called again
     * after removeAll, it replaces remarksField, photoView and photoButton with new components.
     */
    @Override
    protected void prepareView() {
        final Container parent = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        parent.setScrollableY(true);

        SpanLabel lblInstruction = new SpanLabel((String) currentDetail.description.getValue());
        lblInstruction.getAllStyles().setAlignment(Component.CENTER);
        parent.add(lblInstruction);

        if (!DataUtils.isBlank((String) sectionRecord.instructions.getValue())) {
            Button btnInstructions = new Button("Instructions");
            btnInstructions.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    Dialogs.showMessage("Instructions", (String) sectionRecord.instructions.getValue());
                }
            });
            parent.add(btnInstructions);
        }

        // Copies the map keys and inserts the placeholder at index 0, so no real outcome is
        // selected at first.
        List<String> outcomeNames = new ArrayList(outcomes.keySet());
        outcomeNames.add(0, "Please Select...");

        DefaultListModel model = new DefaultListModel(outcomeNames);
        final ComboBox<String> dropdown = new ComboBox<>(model);
        dropdown.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Returns early until the remarks field and photo button exist, since this
                // listener is added before they are created.
                if (remarksField == null || photoButton == null) {
                    return;
                }

                String outcome = (String) dropdown.getSelectedItem();
                boolean highlight = false;

                // Non-"In Order" outcomes turn the remarks field and photo button red, matching
                // the extra input saveOutcome will demand; the placeholder or an unknown outcome
                // sets them back to normal.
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
                        if (!"In Order".equals(record.outcomeType.getValue())) {
                            highlight = true;
                        }
                    }
                }

                if (highlight) {
                    remarksField.setUIID("TextAreaRed");
                    photoButton.setUIID("ButtonRed");
                } else {
                    remarksField.setUIID("TextArea");
                    photoButton.setUIID("Button");
                }

                parent.revalidate();
            }
        });

        remarksField = new TextArea();
        remarksField.setRows(2);
        remarksField.setGrowByContent(true);
        remarksField.setHint("Remarks");

        photoView = new Label();
        photoView.getAllStyles().setAlignment(Component.CENTER);

        photoButton = new Button("Photo");
        photoButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                String fileName = DataUtils.captureImage();
                if (!DataUtils.isBlank(fileName)) {
                    setPhoto(fileName);
                }
            }
        });

        // Restores whatever is already stored on this asset's row for the check, so a revisited
        // check shows its earlier remarks and photo.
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
                dropdown.setSelectedItem(record.outcome.getValue());
            }
            if (!DataUtils.isBlank((String) record.remarks.getValue())) {
                remarksField.setText((String) record.remarks.getValue());
            }
            if (!DataUtils.isBlank((String) record.photoPath.getValue())) {
                // setPhoto also sets photoPath, so a stored photo counts when the outcome is saved
                // again.
                setPhoto((String) record.photoPath.getValue());
            }
        }

        parent.add(dropdown);
        parent.add(remarksField);
        parent.add(photoButton);
        parent.add(photoView);

        Button btnNext = new Button("Next");
        btnNext.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                if (saveOutcome(
                        currentDetail,
                        (String) dropdown.getSelectedItem(),
                        remarksField.getText(),
                        photoPath,
                        false)) {
                    // Past the last detail the index wraps to 0 and the view is left unchanged;
                    // otherwise the screen is rebuilt for the next detail.
                    currentIndex++;
                    if (currentIndex >= checkListDetails.size()) {
                        currentIndex = 0;
                    } else {
                        removeAll();
                        // Cleared before rebuilding so the previous check's photo is not saved
                        // with the next one.
                        photoPath = null;
                        // loadOutcomes opens the section list itself on failure, so the view is
                        // rebuilt only on success.
                        if (loadOutcomes()) {
                            prepareView();
                            revalidate();
                        }
                    }
                }
            }
        });

        Button btnBack = new Button("Back");
        btnBack.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent event) {
                // Passing true lets the user leave with no outcome chosen; a chosen outcome is
                // still validated and saved first.
                if (saveOutcome(
                        currentDetail,
                        (String) dropdown.getSelectedItem(),
                        remarksField.getText(),
                        photoPath,
                        true)) {
                    // Skipped when saveOutcome returns false, either because validation failed or
                    // because it already opened this screen.
                    new ChecklistScreen2(assetNumber, masterRecord, groupId, masterMode);
                }
            }
        });

        Container buttonPanel = new Container(new GridLayout(1, 2));
        buttonPanel.add(btnBack);
        buttonPanel.add(btnNext);

        setLayout(new BorderLayout());
        add("Center", parent);
        add("South", buttonPanel);
    }
}
