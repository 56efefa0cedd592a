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
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

/**
 * Record a new voice note or open the list of saved ones for the job.
 */
public class VoiceNoteCaptureScreen extends BaseScreen{

	private Jobs workOrder;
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
		W7();
	}
	
	@Override
	protected void prepareView() {

		f8(new b.a.q.h1.a_2());

		q vnButtons = new q(new b.a.q.h1.b_2(2));
		vnButtons.l8(true);


		b.a.f.g captureButton = new b.a.f.g();
		captureButton.r(DataUtils.scaleImage(iconLoader.m("voice_note_icon_black.png"), (q2() / 8), 0));
		captureButton.x8("Capture");
		captureButton.y8("Voice Note");
		captureButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				// A null file name means nothing was recorded, so no attachment is made.
				String fileName = DataUtils.recordVoiceNote();
				if (fileName != null) {
					Attachments voiceNote = new Attachments();
					voiceNote.jobRecordId.set(workOrder.recordId.value);
					voiceNote.attachmentFilePath.set(fileName);
					voiceNote.type.set("VN");
					try {
						// The list only opens after the save succeeds, so it includes the new
						// note; on failure the user stays here with a message.
						AppBootstrap.getDatabase().saveEntity(voiceNote);
						new VoiceNotesListScreen(workOrder, formName);
					} catch (QueryException e) {
						Dialogs.showMessage("Voice Note", "Failed to create voice note");
					}
				}
			}
		});

		b.a.f.g selectButton = new b.a.f.g();
		selectButton.x8("Select");
		selectButton.y8("Voice Note");
		selectButton.r(DataUtils.scaleImage(iconLoader.m("voice_note_icon_black.png"), (q2() / 8), 0));
		selectButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				new VoiceNotesListScreen(workOrder, formName);
			}
		});

		vnButtons.v6(captureButton);
		vnButtons.v6(selectButton);
		w6("Center", vnButtons);

		q southButtons = new q(new b.a.q.h1.a_2());
		final b.a.q.f backButton = new b.a.q.f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				// Back only leads out for the preventative form name; for any other name it does
				// nothing.
				if (formName.equalsIgnoreCase("PrevantativeMachineHoursForm")) {
					new PreventativeScreen(workOrder);
				} 
			}
		});
		w6("South", backButton);
	}

}
