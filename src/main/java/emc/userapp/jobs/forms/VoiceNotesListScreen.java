package emc.userapp.jobs.forms;

import b.a.q.q;

import app.dialogs.BaseScreen;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

import java.util.Date;
import java.util.List;

/**
 * Lists a job's VN attachments as buttons, skipping entries whose file path is null or whose file
 * is missing from storage.
 */
public class VoiceNotesListScreen extends BaseScreen {

	private Jobs workOrder;
	private String formName;

	public VoiceNotesListScreen(final Jobs workOrder, String formName) {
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

		q vNotesCollection = new q(new b.a.q.h1.b_2(2));
		vNotesCollection.l8(true);

		final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Attachments.class);
		qb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, workOrder.recordId.value);
		// "VN" is the type VoiceNoteCaptureScreen stores on each recording.
		qb.addCondition(Attachments.class, "type", ComparisonOperator.EQUALS, "VN");

		List<Attachments> voiceNotes = null;
		try {
			voiceNotes = AppBootstrap.getDatabase().queryList(qb, Attachments.class);
		} catch (WrappedException e) {
		}

		// If the query fails, the list, the centre area and the Back button are all left out.
		if (voiceNotes != null) {
			for (Attachments vNote : voiceNotes) {
				if (vNote.attachmentFilePath.value != null) {
					final b.a.i.j storage = b.a.i.j.f();
					String fileName = (String) vNote.attachmentFilePath.value;
					if (fileName != null) {
						// Only list voice notes whose file still exists
						if (storage.b(fileName)) {
							// The label combines the attachment record id and its formatted
							// creation time; the button is given the file name.
							vNotesCollection.v6(new ActionButton("Voice" + vNote.recordId.value + ":" + DataUtils.formatTime((Date) vNote.createdTime.value), fileName));
						}
					}
				}
			}

			w6("Center", vNotesCollection);
			final b.a.q.f backButton = new b.a.q.f("Back");
			backButton.e7(new b.a.q.e1.b_2() {
				@Override
				public void F(b.a.q.e1.a_2 ev) {
					// Back goes to the capture screen, which keeps the same form name for its own
					// Back.
					new VoiceNoteCaptureScreen(workOrder, formName);
				}
			});
			w6("South", backButton);
		}
	}

}
