/*
 * Edit screen for a preventative job, showing its asset number, a date picker and its description,
 * with Notes, Voice and Photos buttons above Done and Back. Before leaving for notes, voice notes
 * or photos, each of those three buttons reloads the job with reloadJob, copies the picked date
 * into it and saves it. The date therefore survives when the sub-screen's Back rebuilds
 * PreventativeScreen from the stored job. Done re-reads the job itself, sets the date and status,
 * and saves it; both Done and Back go to PreventativeMenu. The sub-screens get
 * "PrevantativeMachineHoursForm" as their form name, which their Back buttons match in order to
 * return here.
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
import emc.userapp.tables.Jobs;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.spinner.Picker;

import java.util.Date;

public class PreventativeScreen extends BaseScreen{

	/**
	 * Holds the chosen date and is read by every button handler, so prepareView must have run
	 * before any tap.
	 */
	private Picker datePicker;
	/**
	 * Replaced by reloadJob with the stored row when one is found; otherwise it keeps the object
	 * passed in.
	 */
	private Jobs workOrder;

	public PreventativeScreen(final Jobs workOrder) {
		super("Preventative", true, false);

		// The title uses the caller's object, because it is read before reloadJob replaces the
		// field.
		setTitle((String) workOrder.jobDescription.value); 

		this.workOrder = workOrder;
		reloadJob();

		prepareView();
		revalidate();
	}
	
	/** Reads the job again before a save, so that what the sync stored meanwhile (the server's jobRecordId) stays. */
	private void reloadJob() {
		final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
		qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, workOrder.recordId.value);
		try {
			Jobs stored = AppBootstrap.getDatabase().queryFirst(qb, Jobs.class);
			if (stored != null) {
				workOrder = stored;
			}
		} catch (WrappedException e) {
		}
	}

	@Override
	protected void prepareView() {

		setLayout(new BorderLayout());

		final Container preventative = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		preventative.setScrollableY(true);
		datePicker = new Picker();
		datePicker.setType(1);;
		// A missing date, or one at epoch time 0, shows today instead; any other stored date is
		// shown as it is.
		if (this.workOrder.jobDate.value == null ||  ((Date) this.workOrder.jobDate.value).getTime() == 0) {
			datePicker.setDate(new Date());
		}else {
			datePicker.setDate((Date) this.workOrder.jobDate.value);
		}

		MultiButton descriptionButton=new MultiButton();
		descriptionButton.setTextLine1((String) this.workOrder.jobDescription.value);
		descriptionButton.setEnabled(false);


		MultiButton machineAssetId = new MultiButton();
		machineAssetId.setTextLine1((String) this.workOrder.assetNo.value);
		machineAssetId.setEnabled(false);

		MultiButton notesButton = new MultiButton();
		notesButton.setTextLine1("Notes");
		notesButton.setTextLine2("Manual"); 
		// Each of the three icons is scaled to one eighth of this screen's width.
		notesButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("notes_icon.png"), (getWidth() / 8), 0));
		notesButton.setIconPosition("North");
		notesButton.setUIID("MultiButtonBlackLeft");
		notesButton.setUIIDLine1("MultiLine1Black");
		notesButton.setUIIDLine2("MultiLine2Black");
		notesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Skipped when the picker has no date, but the notes list still opens. A failed
				// save is caught and ignored.
				if (datePicker.getDate() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.getDate());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				new NotesListForm(workOrder, "PrevantativeMachineHoursForm");
			}
		});	

		MultiButton photosButton = new MultiButton();
		photosButton.setTextLine1("Photos"); 
		photosButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("photo_icon.png"), (getWidth() / 8), 0));
		photosButton.setIconPosition("North");
		photosButton.setUIID("MultiButtonBlackRight");
		photosButton.setUIIDLine1("MultiLine1Black");
		photosButton.setUIIDLine2("MultiLine2Black");
		photosButton.setUIIDLine3("MultiLine3Black");
		photosButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Same reload, set and save sequence as Notes. Reloading first means the save
				// writes the picked date onto the latest stored row rather than onto this screen's
				// older copy.
				if (datePicker.getDate() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.getDate());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				new PhotoSourceScreen(workOrder, "PrevantativeMachineHoursForm");
			}
		});	

		MultiButton voiceButton=new MultiButton();
		voiceButton.setTextLine1("Voice"); 
		voiceButton.setTextLine2("Notes"); 
		voiceButton.setIcon(DataUtils.scaleImage(iconLoader.getImage("voice_note_icon.png"), (getWidth() / 8), 0));
		voiceButton.setIconPosition("North");
		voiceButton.setUIID("MultiButtonBlack");
		voiceButton.setUIIDLine1("MultiLine1Black");
		voiceButton.setUIIDLine2("MultiLine2Black");
		voiceButton.setUIIDLine3("MultiLine3Black");
		voiceButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				if (datePicker.getDate() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.getDate());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				new VoiceNoteCaptureScreen(workOrder, "PrevantativeMachineHoursForm");
			}
		});

		Button doneButton = new Button();
		doneButton.setText("Done");
		doneButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Jobs stored = null;
				final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
				qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, workOrder.recordId.value);

				try {
					// Reads the job again so Done saves the latest stored copy; if the lookup
					// fails or finds nothing, the failure is shown and nothing is saved.
					stored = AppBootstrap.getDatabase().queryFirst(qb, Jobs.class);
				} catch (WrappedException e) {
				}
				if (stored == null) {
					Dialogs.showMessage("Failed ", "Failed to save Job.");
					return;
				}
				
				// The picker's date replaces whatever date the stored row had.
				stored.jobDate.set(datePicker.getDate());
				// Completing a job here marks status "Completed".
				stored.jobStatus.set("Completed");
				try {
					AppBootstrap.getDatabase().saveEntity(stored);
					Dialogs.showMessage("Job Saved", "Preventative Job successfully saved.");
					// Reached only after a successful save; if the save fails, the user stays on
					// this screen.
					new PreventativeMenu();
				} catch (QueryException e) {
					Dialogs.showMessage("Failed ", "Failed to save Job.");
				}
			}
		});

		preventative.add(machineAssetId);
		preventative.add(datePicker);
		preventative.add(descriptionButton);

		// Notes, voice and photo buttons
		Container thirdRow = new Container(new BorderLayout());
		// Three equal columns hold Notes, Voice and Photos, in that order.
		Container buttons = new Container(new GridLayout(3));
		buttons.add(notesButton);
		buttons.add(voiceButton);
		buttons.add(photosButton);
		thirdRow.add("Center", buttons);
		add("Center", preventative);

		Container southButtons = new Container(new BorderLayout());
		final Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				new PreventativeMenu();
			}
		});
		// The row of three buttons sits above Done, and Back sits at the very bottom.
		southButtons.add("North", thirdRow);
		southButtons.add("Center", doneButton);
		southButtons.add("South", backButton);
		add("South", southButtons);
	}
	
}
