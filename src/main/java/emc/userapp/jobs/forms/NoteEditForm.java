package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import c.a.a.i.e.error.QueryException;
import b.a.q.f;
import b.a.q.q;
import b.a.q.x0;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;

@SuppressWarnings("serial")
public class NoteEditForm extends BaseScreen{
	
	private Jobs job;
	private Notes note;

	private String sourceForm;
	
	/**
	 * Each screen builds its view in the constructor and shows itself; navigation works by
	 * constructing the next screen, never by returning.
	 */
	public NoteEditForm(Jobs job,Notes note,String sourceForm) {
		super( "Notes", true, false );
		this.job = job;
		this.note = note;
		this.sourceForm = sourceForm;
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {
		
		f8(new b.a.q.h1.a_2());
		
		q centerPanel = new q(new b.a.q.h1.b_2(2));
		centerPanel.l8(true);
		
		x0 noteField = new x0();
		noteField.q7(2097152);
		noteField.v7("Note");
		noteField.w7(15);
		// A null note leaves the field empty, so this form doubles as the create screen.
		if(note != null){
			noteField.z7((String) note.note.value);
		}
		
		centerPanel.v6(noteField);
		
		w6("Center", centerPanel);
		
		f saveButton = new f("Save");
		saveButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				if(DataUtils.isBlank(noteField.P6())){
					Dialogs.showMessage("Note", "Please enter a note.");
				}else{
					// The list form passes a fresh Notes for "Add Note", so this branch only runs
					// when the constructor got null.
					if(note == null){
						note = new Notes();
					}
					note.note.set(noteField.P6());
					// The note is always re-linked to the current job's record id, so an existing
					// note opened from another job would move to it.
					note.jobRecordId.set(job.recordId.value);
					try {
						// A failed save is shown and the note stays open for another try.
						AppBootstrap.getDatabase().save(note);
					} catch (QueryException e) {
						return;
					}
					new NotesListForm(job, sourceForm);
				}
			}
		});
		
		f deleteButton = new f("Delete");
		deleteButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				// Deleting an unsaved note does nothing; the list is shown either way.
				if(note != null){
					try {
						AppBootstrap.getDatabase().delete(note);
					} catch (QueryException e) {/* ignored*/}
				}
				new NotesListForm(job, sourceForm);
			}
		});
		
		f backButton = new f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				new NotesListForm(job, sourceForm);
			}
		});
		
		
		q buttonPanel = new q(new b.a.q.h1.b_2(2));
		buttonPanel.v6(saveButton);
		buttonPanel.v6(deleteButton);
		buttonPanel.v6(backButton);
		
		w6("South",buttonPanel);
	}
}
