/*
 * Lists the notes of one job and leads to note editing and to the asset's manual. The constructor
 * reloads the job by record id, falling back to the job passed in, then loads its notes before
 * prepareView builds the screen. Each note becomes a button that opens NoteEditForm, and Add Note
 * opens it with a fresh Notes. View Manual looks up the job's asset, downloads its manual into the
 * app's folder when needed, records the download on the asset row and opens the file. Back only
 * navigates for one known source form.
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
import app.soap.SoapRequest;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;

import com.codename1.components.SpanButton;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class NotesListForm extends BaseScreen{
	
	
	private Jobs job;
	private List<Notes> notes;
	/**
	 * Name of the screen that opened the notes, kept so that Back can return there and passed on
	 * to NoteEditForm.
	 */
	private String sourceForm;
	
	public NotesListForm(Jobs job,String sourceForm) {
		super( "Notes", true, false );
		
		
		//Retrieve the job from the DB, just incase it has changed whilst navigating the app
		Jobs dbJob = null;
		QueryBuilder jobBuilder = new QueryBuilder(StatementType.SELECT, Jobs.class);
		jobBuilder.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
		try {
			dbJob = AppBootstrap.getDatabase().selectOne(jobBuilder, Jobs.class);
		} catch (WrappedException e) { /* ignore */}
		// Falls back to the passed-in job when the reload finds no row or throws.
		if(dbJob != null){
			this.job = dbJob;
		}else{
			this.job = job;
		}
		//retrieve notes from db
		List<Notes> notesList = null; 
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Notes.class);
		// Uses the passed-in job's record id, which is the same id used to reload the job; the
		// cast needs that value to be an Integer.
		builder.addCondition(Notes.class,"jobRecordId",ComparisonOperator.EQUALS,(Integer) job.recordId.value);
		try {
			notesList = AppBootstrap.getDatabase().selectList(builder,Notes.class);
		} catch (WrappedException e) {
			Dialogs.showMessage("Notes", "Failed to read the notes of the job.");
			// After the message the screen still opens, with no note buttons.
			notesList = new ArrayList<Notes>();
		}
		
		this.sourceForm = sourceForm;
		// Empty if the query failed.
		this.notes = notesList;
		prepareView();
		revalidate();
	}

	@Override
	protected void prepareView() {
		
		setLayout(new BorderLayout());
		
		// Header from the reloaded job, so an updated description shows here.
		Component titleLbl = new Label((String) job.jobNumber.value);
		Component descriptionLbl = new Label((String) job.jobDescription.value);
		titleLbl.getAllStyles().setFgColor(0xFF6600);
		descriptionLbl.getAllStyles().setFgColor(0xFF6600);
		
		Container northPanel = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		northPanel.add(titleLbl);
		northPanel.add(descriptionLbl);
		add("North",northPanel);
				
		Container centerPnl = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		centerPnl.setScrollableY(true);
		
		// SpanButton wraps long note text over several lines; each button captures its own note
		// for the editor.
		for(final Notes note:notes){
			SpanButton noteBtn = new SpanButton((String) note.note.value);
			noteBtn.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					new NoteEditForm(job,note,sourceForm);
				}
			});
			
			centerPnl.add(noteBtn);
		}
		add("Center",centerPnl);
		
		Button addNoteBtn = new Button("Add Note");
		addNoteBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// A fresh Notes is passed rather than null, so NoteEditForm saves it as a new
				// record linked to this job.
				new NoteEditForm(job,new Notes(),sourceForm);
			}
		});
		
		Button backBtn = new Button("Back");
		backBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Any other source value leaves the user on this screen when Back is pressed.
				if(sourceForm.equalsIgnoreCase("PrevantativeMachineHoursForm")){
					new PreventativeScreen(job);
				}
			}
		});
		
		Button viewManualBtn = new Button("View Manual");
		viewManualBtn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				
				//get the selected asset
				Assets asset = null;
				QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Assets.class);
				// The manual belongs to the job's asset, found by asset number.
				builder.addCondition(Assets.class,"assetNo",ComparisonOperator.EQUALS,job.assetNo.get());
				try {
					asset = AppBootstrap.getDatabase().selectOne(builder,Assets.class);
				} catch (WrappedException e) { /* ignore */}
				if(asset == null){
					Dialogs.showMessage("Manual", "Failed to find the asset "+job.assetNo.get());
					return;
				}else{
					// manualAttached holds the manual's file name; blank means none is attached.
					if(DataUtils.isBlank((String)asset.manualAttached.get())){
						// dialog to indicate that no manual is uploaded/attached to the asset
						Dialogs.showMessage("Manual", "No manual attached for asset "+asset.assetNo.get());
						return;
					}
					
					//check if the manual exist locally, if not download it
					FileSystemStorage storage = FileSystemStorage.getInstance();
					// The local path is the app home folder, then the app id folder, then the file
					// name, each joined by the platform separator. A download is offered when
					// manualDownloaded is blank or no file exists at that path.
					if(DataUtils.isBlank((String)asset.manualDownloaded.get()) || !storage.exists(storage.getAppHomePath() + storage.getFileSystemSeparator() + AppBootstrap.getAppId() + storage.getFileSystemSeparator() + asset.manualAttached.get())){
						//need to download it
						//prompt user about downloading the file
						if( "Yes".equals(Dialogs.askChoice("Manual", "The manual has not been downleaded yet. Do you want to download it now?", "Yes" , "No"))){
							//download file
							if(SoapRequest.downloadFile("Fixed Assets",(String)asset.manualAttached.value,storage.getAppHomePath() + storage.getFileSystemSeparator() + AppBootstrap.getAppId() + storage.getFileSystemSeparator() + asset.manualAttached.get(),false)){
								//update the record
								asset.manualDownloaded.value = asset.manualAttached.value;
								// manualDownloaded now matches manualAttached, so the next visit
								// goes straight to opening the file; a failed save is ignored, and
								// the file check still finds the downloaded file.
								try {
									AppBootstrap.getDatabase().save(asset);
								} catch (QueryException e) {/* ignore */}
							}else{
								Dialogs.showMessage("Manual", "Failed to download the manual for asset "+asset.assetNo.get());
								return;
							}
						}else{
							// Declining the download leaves the screen without opening anything.
							return;
						}
					}
					
					// all good, open the manual
					Display.getInstance().execute(storage.getAppHomePath() + storage.getFileSystemSeparator() + AppBootstrap.getAppId() + storage.getFileSystemSeparator() + asset.manualDownloaded.get());
					return;
				}
			}
		});
		
		Container bottomPnl = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		bottomPnl.add(viewManualBtn);
		bottomPnl.add(addNoteBtn);
		bottomPnl.add(backBtn);
		add("South",bottomPnl);
	}
}
