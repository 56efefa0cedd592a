/*
 * Lists the voice notes of one job as buttons, one for each stored "VN" attachment whose file is
 * still present, with a Back button to the capture screen. The constructor reloads the job by
 * recordId, falling back to the passed object. prepareView runs the attachment query each time the
 * screen is built, so a note saved just before opening shows up.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.Date;
import java.util.List;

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
		revalidate();
	}

	@Override
	protected void prepareView() {

		setLayout(new BorderLayout());

		Container vNotesCollection = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		vNotesCollection.setScrollableY(true);

		final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Attachments.class);
		qb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, workOrder.recordId.value);
		qb.addCondition(Attachments.class, "type", ComparisonOperator.EQUALS, "VN");

		// Stays null when the query throws; in that case neither the list nor the Back button is
		// added.
		List<Attachments> voiceNotes = null;
		try {
			voiceNotes = AppBootstrap.getDatabase().queryList(qb, Attachments.class);
		} catch (WrappedException e) {
		}

		if (voiceNotes != null) {
			for (Attachments vNote : voiceNotes) {
				if (vNote.attachmentFilePath.value != null) {
					final FileSystemStorage storage = FileSystemStorage.getInstance();
					String fileName = (String) vNote.attachmentFilePath.value;
					if (fileName != null) {
						// Only list voice notes whose file still exists
						if (storage.exists(fileName)) {
							// The label joins "Voice", the attachment's recordId, a colon and its
							// formatted creation time, so a note with recordId 12 starts
							// "Voice12:". The file path is passed to ActionButton as its second
							// argument.
							vNotesCollection.add(new ActionButton("Voice" + vNote.recordId.value + ":" + DataUtils.formatTime((Date) vNote.createdTime.value), fileName));
						}
					}
				}
			}

			add("Center", vNotesCollection);
			final Button backButton = new Button("Back");
			backButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					// Back rebuilds the capture screen with the same job and form name, so that
					// screen's own Back can still reach PreventativeScreen.
					new VoiceNoteCaptureScreen(workOrder, formName);
				}
			});
			add("South", backButton);
		}
	}

}
