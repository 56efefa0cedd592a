package emc.userapp.jobs.forms;

import b.a.q.q;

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

import java.util.Date;

/**
 * Edit screen for a preventative job: date, asset number and description, with links to notes,
 * photos and voice notes.
 */
public class PreventativeScreen extends BaseScreen{

	private b.a.q.l1.k datePicker;
	private Jobs workOrder;

	public PreventativeScreen(final Jobs workOrder) {
		super("Preventative", true, false);

		Ga((String) workOrder.jobDescription.value); 

		this.workOrder = workOrder;
		reloadJob();

		prepareView();
		W7();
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

		f8(new b.a.q.h1.a_2());

		final q preventative = new q(new b.a.q.h1.b_2(2));
		preventative.l8(true);
		datePicker = new b.a.q.l1.k();
		datePicker.q8(1);;
		// A null date or one at epoch zero counts as unset and shows today instead.
		if (this.workOrder.jobDate.value == null ||  ((Date) this.workOrder.jobDate.value).getTime() == 0) {
			datePicker.n8(new Date());
		}else {
			datePicker.n8((Date) this.workOrder.jobDate.value);
		}

		b.a.f.g descriptionButton=new b.a.f.g();
		descriptionButton.x8((String) this.workOrder.jobDescription.value);
		descriptionButton.h5(false);


		b.a.f.g machineAssetId = new b.a.f.g();
		machineAssetId.x8((String) this.workOrder.assetNo.value);
		machineAssetId.h5(false);

		b.a.f.g notesButton = new b.a.f.g();
		notesButton.x8("Notes");
		notesButton.y8("Manual"); 
		notesButton.r(DataUtils.scaleImage(iconLoader.m("notes_icon.png"), (q2() / 8), 0));
		notesButton.w8("North");
		notesButton.U5("MultiButtonBlackLeft");
		notesButton.B8("MultiLine1Black");
		notesButton.C8("MultiLine2Black");
		notesButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				// Each side button first saves the picked date so it is not lost when the user
				// comes back, since every screen reloads the job from the database.
				if (datePicker.d8() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.d8());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				// The form name passed on is the key the notes, photo and voice screens compare
				// against to return here on Back.
				new NotesListForm(workOrder, "PrevantativeMachineHoursForm");
			}
		});	

		b.a.f.g photosButton = new b.a.f.g();
		photosButton.x8("Photos"); 
		photosButton.r(DataUtils.scaleImage(iconLoader.m("photo_icon.png"), (q2() / 8), 0));
		photosButton.w8("North");
		photosButton.U5("MultiButtonBlackRight");
		photosButton.B8("MultiLine1Black");
		photosButton.C8("MultiLine2Black");
		photosButton.D8("MultiLine3Black");
		photosButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				if (datePicker.d8() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.d8());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				new PhotoSourceScreen(workOrder, "PrevantativeMachineHoursForm");
			}
		});	

		b.a.f.g voiceButton=new b.a.f.g();
		voiceButton.x8("Voice"); 
		voiceButton.y8("Notes"); 
		voiceButton.r(DataUtils.scaleImage(iconLoader.m("voice_note_icon.png"), (q2() / 8), 0));
		voiceButton.w8("North");
		voiceButton.U5("MultiButtonBlack");
		voiceButton.B8("MultiLine1Black");
		voiceButton.C8("MultiLine2Black");
		voiceButton.D8("MultiLine3Black");
		voiceButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				if (datePicker.d8() != null) {
					reloadJob();
					workOrder.jobDate.set(datePicker.d8());
					try {
						AppBootstrap.getDatabase().saveEntity(workOrder);
					} catch (QueryException e) {
					}
				}
				new VoiceNoteCaptureScreen(workOrder, "PrevantativeMachineHoursForm");
			}
		});

		b.a.q.f doneButton = new b.a.q.f();
		doneButton.z7("Done");
		doneButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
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
				
				stored.jobDate.set(datePicker.d8());
				// Completing a job here marks status "Completed".
				stored.jobStatus.set("Completed");
				try {
					AppBootstrap.getDatabase().saveEntity(stored);
					Dialogs.showMessage("Job Saved", "Preventative Job successfully saved.");
					new PreventativeMenu();
				} catch (QueryException e) {
					Dialogs.showMessage("Failed ", "Failed to save Job.");
				}
			}
		});

		preventative.v6(machineAssetId);
		preventative.v6(datePicker);
		preventative.v6(descriptionButton);

		// Notes, voice and photo buttons
		q thirdRow = new q(new b.a.q.h1.a_2());
		// Notes, voice and photo buttons share one row of three.
		q buttons = new q(new b.a.q.h1.g(3));
		buttons.v6(notesButton);
		buttons.v6(voiceButton);
		buttons.v6(photosButton);
		thirdRow.w6("Center", buttons);
		w6("Center", preventative);

		q southButtons = new q(new b.a.q.h1.a_2());
		final b.a.q.f backButton = new b.a.q.f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				new PreventativeMenu();
			}
		});
		// The button row sits above Done and Back at the bottom, not in the scrolling centre area.
		southButtons.w6("North", thirdRow);
		southButtons.w6("Center", doneButton);
		southButtons.w6("South", backButton);
		w6("South", southButtons);
	}
	
}
