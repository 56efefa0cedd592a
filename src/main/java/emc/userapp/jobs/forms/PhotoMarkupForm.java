package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.shared.core.ui.layout.ImageCanvas;
import b.a.q.f;
import b.a.q.q;
import b.a.q.t;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

@SuppressWarnings("serial")
public class PhotoMarkupForm extends BaseScreen{

	private Jobs job;
	private Attachments attachment;
	private String formName;
	
	private ImageCanvas canvas;
	
	public PhotoMarkupForm(Jobs job, Attachments attachment,b.a.q.n1.d_2 resources, String formName ) {
		super( "Photo", true, false );
		//Retrieve the job from the DB, just incase it has changed whilst navigating the app
		Jobs dbJob = null;
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT, Jobs.class);
		// The fresh job is what gets passed back to the images screen.
		builder.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
		
		try {
			dbJob = AppBootstrap.getDatabase().selectOne(builder, Jobs.class);
		} catch (WrappedException e) {/* ignored */}
		if(dbJob != null){
			this.job = dbJob;
		}else{
			this.job = job;
		}
		
		this.attachment = attachment;
		this.formName = formName;
		
		// The canvas loads the attachment's file path together with the supplied resources.
		this.canvas = new ImageCanvas((String)attachment.attachmentFilePath.value,resources);
		
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {
		
		
		f8(new b.a.q.h1.a_2());
		
		
		w6("Center", canvas);
		
		// The grey style marks the active tool; move is active first to match the canvas's
		// starting mode.
		final f btnMove = new f(iconLoader.m("move.png").V(50,50));
		btnMove.U5("ButtonGreyNoMargin");
		final f btnLine = new f(iconLoader.m("line.png").V(50,50));
		btnLine.U5("ButtonNoMargin");
		final f btnText = new f(iconLoader.m("text.png").V(50,50));
		btnText.U5("ButtonNoMargin");
		
		// drawing modes: 0 = move, 1 = line, 2 = text
		btnMove.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				canvas.setMode(0);
				btnMove.U5("ButtonGreyNoMargin");
				btnLine.U5("ButtonNoMargin");
				btnText.U5("ButtonNoMargin");
				W7();
			}
		});
		
		btnLine.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				canvas.setMode(1);
				btnMove.U5("ButtonNoMargin");
				btnLine.U5("ButtonGreyNoMargin");
				btnText.U5("ButtonNoMargin");
				W7();
			}
		});
		
		btnText.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				canvas.setMode(2);
				btnMove.U5("ButtonNoMargin");
				btnLine.U5("ButtonNoMargin");
				btnText.U5("ButtonGreyNoMargin");
				W7();
			}
		});
		
		final f btnUndo = new f(iconLoader.m("undo.png").V(50,50));
		btnUndo.U5("ButtonNoMargin");
		btnUndo.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				canvas.undo();
			}
		});
		
		
		final f btnDone = new f(iconLoader.m("done.png").V(50,50));
		btnDone.U5("ButtonNoMargin");
		btnDone.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				// The image is written before the attachment record is saved; if that save fails,
				// the screen stays open with the image already written.
				canvas.saveImage();
				
				try {
					AppBootstrap.getDatabase().save(attachment);
					// Run before returning to the images screen, also on cancel.
					t.l0().a2();
					new ImagesScreen(job,formName);
				} catch (QueryException e) {/* ignored */}
			}
		});
		
		
		final f btnCancel = new f(iconLoader.m("cancel.png").V(50,50));
		btnCancel.U5("ButtonNoMargin");
		btnCancel.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				t.l0().a2();
				new ImagesScreen(job,formName);
			}
		});
		
		// Six columns hold the six tool buttons in one row.
		q btnPanel = new q(new b.a.q.h1.g(6));
		btnPanel.h2().f0(4);
		btnPanel.v6(btnMove);
		btnPanel.v6(btnLine);
		btnPanel.v6(btnText);
		btnPanel.v6(btnUndo);
		btnPanel.v6(btnDone);
		btnPanel.v6(btnCancel);
		
		w6("South", btnPanel);
	}
}
