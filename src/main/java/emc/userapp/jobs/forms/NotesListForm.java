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
import b.a.q.f;
import b.a.q.g0;
import b.a.q.n;
import b.a.q.q;
import b.a.q.t;
import emc.userapp.tables.Assets;
import emc.userapp.tables.Jobs;
import emc.userapp.tables.Notes;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class NotesListForm extends BaseScreen{
	
	
	private Jobs job;
	private List<Notes> notes;
	private String sourceForm;
	
	public NotesListForm(Jobs job,String sourceForm) {
		super( "Notes", true, false );
		
		
		//Retrieve the job from the DB, just incase it has changed whilst navigating the app
		Jobs dbJob = null;
		QueryBuilder jobBuilder = new QueryBuilder(StatementType.SELECT, Jobs.class);
		// Reloads the job so title and description show current data; the passed job is kept if
		// the reload finds nothing.
		jobBuilder.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
		try {
			dbJob = AppBootstrap.getDatabase().selectOne(jobBuilder, Jobs.class);
		} catch (WrappedException e) { /* ignore */}
		if(dbJob != null){
			this.job = dbJob;
		}else{
			this.job = job;
		}
		//retrieve notes from db
		List<Notes> notesList = null; 
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Notes.class);
		// Notes are queried by the passed job's id, which matches the reloaded job's since that
		// was fetched by the same id.
		builder.addCondition(Notes.class,"jobRecordId",ComparisonOperator.EQUALS,(Integer) job.recordId.value);
		try {
			notesList = AppBootstrap.getDatabase().selectList(builder,Notes.class);
		} catch (WrappedException e) {
			Dialogs.showMessage("Notes", "Failed to read the notes of the job.");
			notesList = new ArrayList<Notes>();
		}
		
		this.sourceForm = sourceForm;
		// Empty if the query failed.
		this.notes = notesList;
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {
		
		f8(new b.a.q.h1.a_2());
		
		n titleLbl = new g0((String) job.jobNumber.value);
		n descriptionLbl = new g0((String) job.jobDescription.value);
		titleLbl.c1().K0(0xFF6600);
		descriptionLbl.c1().K0(0xFF6600);
		
		q northPanel = new q(new b.a.q.h1.b_2(2));
		northPanel.v6(titleLbl);
		northPanel.v6(descriptionLbl);
		w6("North",northPanel);
				
		q centerPnl = new q(new b.a.q.h1.b_2(2));
		centerPnl.l8(true);
		
		// Each button captures its own note, so a tap opens that note for editing.
		for(final Notes note:notes){
			b.a.f.h noteBtn = new b.a.f.h((String) note.note.value);
			noteBtn.r8(new b.a.q.e1.b_2() {
				@Override
				public void F(b.a.q.e1.a_2 ev) {
					new NoteEditForm(job,note,sourceForm);
				}
			});
			
			centerPnl.v6(noteBtn);
		}
		w6("Center",centerPnl);
		
		f addNoteBtn = new f("Add Note");
		addNoteBtn.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				new NoteEditForm(job,new Notes(),sourceForm);
			}
		});
		
		f backBtn = new f("Back");
		backBtn.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				// Only this one source name leads anywhere; from any other source Back does
				// nothing, and a null sourceForm would throw here.
				if(sourceForm.equalsIgnoreCase("PrevantativeMachineHoursForm")){
					new PreventativeScreen(job);
				}
			}
		});
		
		f viewManualBtn = new f("View Manual");
		viewManualBtn.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				
				//get the selected asset
				Assets asset = null;
				QueryBuilder builder = new QueryBuilder(StatementType.SELECT,Assets.class);
				builder.addCondition(Assets.class,"assetNo",ComparisonOperator.EQUALS,job.assetNo.get());
				try {
					asset = AppBootstrap.getDatabase().selectOne(builder,Assets.class);
				} catch (WrappedException e) { /* ignore */}
				if(asset == null){
					Dialogs.showMessage("Manual", "Failed to find the asset "+job.assetNo.get());
					return;
				}else{
					if(DataUtils.isBlank((String)asset.manualAttached.get())){
						// dialog to indicate that no manual is uploaded/attached to the asset
						Dialogs.showMessage("Manual", "No manual attached for asset "+asset.assetNo.get());
						return;
					}
					
					//check if the manual exist locally, if not download it
					b.a.i.j storage = b.a.i.j.f();
					// Downloads when the record has no downloaded name or the file is missing
					// under the storage root, app id folder and attachment name.
					if(DataUtils.isBlank((String)asset.manualDownloaded.get()) || !storage.b(storage.c() + storage.e() + AppBootstrap.getAppId() + storage.e() + asset.manualAttached.get())){
						//need to download it
						//prompt user about downloading the file
						if( "Yes".equals(Dialogs.askChoice("Manual", "The manual has not been downleaded yet. Do you want to download it now?", "Yes" , "No"))){
							//download file
							if(SoapRequest.downloadFile("Fixed Assets",(String)asset.manualAttached.value,storage.c() + storage.e() + AppBootstrap.getAppId() + storage.e() + asset.manualAttached.get(),false)){
								//update the record
								asset.manualDownloaded.value = asset.manualAttached.value;
								try {
									// If saving fails the file is still opened; the next visit
									// checks the file itself again.
									AppBootstrap.getDatabase().save(asset);
								} catch (QueryException e) {/* ignore */}
							}else{
								Dialogs.showMessage("Manual", "Failed to download the manual for asset "+asset.assetNo.get());
								return;
							}
						}else{
							return;
						}
					}
					
					// all good, open the manual
					t.l0().H(storage.c() + storage.e() + AppBootstrap.getAppId() + storage.e() + asset.manualDownloaded.get());
					return;
				}
			}
		});
		
		q bottomPnl = new q(new b.a.q.h1.b_2(2));
		bottomPnl.v6(viewManualBtn);
		bottomPnl.v6(addNoteBtn);
		bottomPnl.v6(backBtn);
		w6("South",bottomPnl);
	}
}
