/*
 * Shows a job attachment's photo on an ImageCanvas and lets the user draw on it, then saves it or
 * goes back to ImagesScreen. The constructor reloads the job by record id, falling back to the
 * passed job, and creates the canvas from the attachment's file path. Three mode buttons set the
 * canvas mode and mark the active one with a grey UIID, Undo steps back, Done saves the image and
 * the attachment row, and Cancel leaves without saving. Both exits unlock the screen orientation
 * before opening ImagesScreen with the job and form name.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.QueryException;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import app.shared.core.ui.layout.ImageCanvas;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.Resources;

@SuppressWarnings("serial")
public class PhotoMarkupForm extends BaseScreen{

	private Jobs job;
	private Attachments attachment;
	/**
	 * Passed on to ImagesScreen so that screen knows which form it belongs to.
	 */
	private String formName;
	
	private ImageCanvas canvas;
	
	public PhotoMarkupForm(Jobs job, Attachments attachment,Resources resources, String formName ) {
		super( "Photo", true, false );
		//Retrieve the job from the DB, just incase it has changed whilst navigating the app
		Jobs dbJob = null;
		QueryBuilder builder = new QueryBuilder(StatementType.SELECT, Jobs.class);
		builder.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, job.recordId.value);
		
		try {
			dbJob = AppBootstrap.getDatabase().selectOne(builder, Jobs.class);
		} catch (WrappedException e) {/* ignored */}
		// The reloaded job is used when found; otherwise the one passed in.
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
		revalidate();
	}

	@Override
	protected void prepareView() {
		
		
		setLayout(new BorderLayout());
		
		
		add("Center", canvas);
		
		// Icons are scaled to 50 by 50 pixels; Move starts with the grey UIID, so it shows as the
		// active tool.
		final Button btnMove = new Button(iconLoader.getImage("move.png").scaled(50,50));
		btnMove.setUIID("ButtonGreyNoMargin");
		final Button btnLine = new Button(iconLoader.getImage("line.png").scaled(50,50));
		btnLine.setUIID("ButtonNoMargin");
		final Button btnText = new Button(iconLoader.getImage("text.png").scaled(50,50));
		btnText.setUIID("ButtonNoMargin");
		
		// drawing modes: 0 = move, 1 = line, 2 = text
		btnMove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Each mode button sets its mode, greys itself and resets the other two, so
				// exactly one tool looks selected; revalidate applies the style change.
				canvas.setMode(0);
				btnMove.setUIID("ButtonGreyNoMargin");
				btnLine.setUIID("ButtonNoMargin");
				btnText.setUIID("ButtonNoMargin");
				revalidate();
			}
		});
		
		btnLine.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				canvas.setMode(1);
				btnMove.setUIID("ButtonNoMargin");
				btnLine.setUIID("ButtonGreyNoMargin");
				btnText.setUIID("ButtonNoMargin");
				revalidate();
			}
		});
		
		btnText.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				canvas.setMode(2);
				btnMove.setUIID("ButtonNoMargin");
				btnLine.setUIID("ButtonNoMargin");
				btnText.setUIID("ButtonGreyNoMargin");
				revalidate();
			}
		});
		
		final Button btnUndo = new Button(iconLoader.getImage("undo.png").scaled(50,50));
		btnUndo.setUIID("ButtonNoMargin");
		btnUndo.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Undo only affects the canvas and leaves the mode buttons as they are.
				canvas.undo();
			}
		});
		
		
		final Button btnDone = new Button(iconLoader.getImage("done.png").scaled(50,50));
		btnDone.setUIID("ButtonNoMargin");
		btnDone.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// The image is written first, then the attachment row is saved.
				canvas.saveImage();
				
				// If the save throws, the exception is ignored and the user stays here with the
				// orientation still locked.
				try {
					AppBootstrap.getDatabase().save(attachment);
					Display.getInstance().unlockOrientation();
					new ImagesScreen(job,formName);
				} catch (QueryException e) {/* ignored */}
			}
		});
		
		
		final Button btnCancel = new Button(iconLoader.getImage("cancel.png").scaled(50,50));
		btnCancel.setUIID("ButtonNoMargin");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Nothing is saved, so the drawing is left behind.
				Display.getInstance().unlockOrientation();
				new ImagesScreen(job,formName);
			}
		});
		
		// Six columns, one per button, so all tools share a single row at the bottom.
		Container btnPanel = new Container(new GridLayout(6));
		btnPanel.getStyle().setAlignment(Component.CENTER);
		btnPanel.add(btnMove);
		btnPanel.add(btnLine);
		btnPanel.add(btnText);
		btnPanel.add(btnUndo);
		btnPanel.add(btnDone);
		btnPanel.add(btnCancel);
		
		add("South", btnPanel);
	}
}
