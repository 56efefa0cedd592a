/*
 * Edits one note of a job, or creates it when the note passed in is null, and returns to
 * NotesListForm after Save, Delete or Back. Save writes the text and the job's record id onto the
 * note and saves it. Delete removes the note only when one was given. sourceForm is not used here
 * and is passed back unchanged so that NotesListForm's Back can still choose where to go.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import c.a.a.i.e.error.QueryException;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;

import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.TextArea;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

@SuppressWarnings("serial")
public class NoteEditForm extends BaseScreen{
	
	private Jobs job;
	private Notes note;

	/**
	 * Passed through to every NotesListForm this form opens.
	 */
	private String sourceForm;
	
	public NoteEditForm(Jobs job,Notes note,String sourceForm) {
		super( "Notes", true, false );
		this.job = job;
		this.note = note;
		this.sourceForm = sourceForm;
		prepareView();
		revalidate();
	}

	@Override
	protected void prepareView() {
		
		setLayout(new BorderLayout());
		
		Container centerPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centerPanel.setScrollableY(true);
		
		TextArea noteField = new TextArea();
		noteField.setConstraint(TextArea.INITIAL_CAPS_SENTENCE);
		noteField.setHint("Note");
		noteField.setRows(15);
		// With no note the field starts empty and only its hint shows.
		if(note != null){
			noteField.setText((String) note.note.value);
		}
		
		centerPanel.add(noteField);
		
		add("Center", centerPanel);
		
		Button saveButton = new Button("Save");
		saveButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				if(DataUtils.isBlank(noteField.getText())){
					Dialogs.showMessage("Note", "Please enter a note.");
				}else{
					// The new note is kept in the field, so a second Save after a failure reuses
					// the same instance.
					if(note == null){
						note = new Notes();
					}
					note.note.set(noteField.getText());
					// Ties the note to the job by its record id, which is the key NotesListForm
					// uses to load notes.
					note.jobRecordId.set(job.recordId.value);
					try {
						// A failed save is shown and the note stays open for another try.
						AppBootstrap.getDatabase().save(note);
					} catch (QueryException e) {
						// Returning here skips the navigation below, so the user stays on this
						// form.
						return;
					}
					new NotesListForm(job, sourceForm);
				}
			}
		});
		
		Button deleteButton = new Button("Delete");
		deleteButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// With no note there is nothing in the database to delete; a failed delete is
				// ignored and the list opens anyway.
				if(note != null){
					try {
						AppBootstrap.getDatabase().delete(note);
					} catch (QueryException e) {/* ignored*/}
				}
				new NotesListForm(job, sourceForm);
			}
		});
		
		Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Goes back without saving, so any edits in the text area are dropped.
				new NotesListForm(job, sourceForm);
			}
		});
		
		
		Container buttonPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		buttonPanel.add(saveButton);
		buttonPanel.add(deleteButton);
		buttonPanel.add(backButton);
		
		add("South",buttonPanel);
	}
}
