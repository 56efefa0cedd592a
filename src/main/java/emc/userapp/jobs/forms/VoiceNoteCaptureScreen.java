/*
 * Offers to record a new voice note for a job or to open the list of its existing ones. The
 * constructor reloads the job by recordId, falling back to the passed object, and prepareView
 * builds the Capture, Select and Back buttons. A recording is stored at once as an Attachments row
 * of type "VN", linked through jobRecordId, which is the type VoiceNotesListScreen queries for.
 * The list screen opens after that save.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

public class VoiceNoteCaptureScreen extends BaseScreen{

	private Jobs workOrder;
	/**
	 * Passed through to the list screen, and used by Back to choose the screen it returns to.
	 */
	private String formName;

	public VoiceNoteCaptureScreen(final Jobs workOrder, String formName) {
		super("Voice Notes", true, false);
		Jobs stored = null;
	
		final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
		qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, workOrder.recordId.value);

		try {
			stored = AppBootstrap.getDatabase().queryFirst(qb, Jobs.class);
		} catch (WrappedException e) {
		}
		
		if (stored != null) {
			this.workOrder = stored;
		} else {
			this.workOrder = workOrder;
		}
		
		this.formName = formName;

		prepareView();
		revalidate();
	}
	
	@Override
	protected void prepareView() {

		setLayout(new BorderLayout());

		Container vnButtons = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		vnButtons.setScrollableY(true);


		MultiButton captureButton = new MultiButton();
		captureButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("voice_note_icon_black.png"), (getWidth() / 8), 0));
		captureButton.setTextLine1("Capture");
		captureButton.setTextLine2("Voice Note");
		captureButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				String fileName = DataUtils.recordVoiceNote();
				// When recordVoiceNote returns null, no row is saved and the screen stays as it
				// is.
				if (fileName != null) {
					Attachments voiceNote = new Attachments();
					voiceNote.jobRecordId.set(workOrder.recordId.value);
					voiceNote.attachmentFilePath.set(fileName);
					voiceNote.type.set("VN");
					try {
						AppBootstrap.getDatabase().saveEntity(voiceNote);
						// The list opens only after the save, so the new note is already stored
						// when the list screen runs its query.
						new VoiceNotesListScreen(workOrder, formName);
					} catch (QueryException e) {
						// When the save fails, the recorded file is left untouched and the user
						// stays on this screen.
						Dialogs.showMessage("Voice Note", "Failed to create voice note");
					}
				}
			}
		});

		MultiButton selectButton = new MultiButton();
		selectButton.setTextLine1("Select");
		selectButton.setTextLine2("Voice Note");
		selectButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("voice_note_icon_black.png"), (getWidth() / 8), 0));
		selectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				new VoiceNotesListScreen(workOrder, formName);
			}
		});

		vnButtons.add(captureButton);
		vnButtons.add(selectButton);
		add("Center", vnButtons);

		Container southButtons = new Container(new BorderLayout());
		final Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Returns only for "PrevantativeMachineHoursForm", compared ignoring case; for any
				// other form name Back does nothing.
				if (formName.equalsIgnoreCase("PrevantativeMachineHoursForm")) {
					new PreventativeScreen(workOrder);
				} 
			}
		});
		add("South", backButton);
	}

}
