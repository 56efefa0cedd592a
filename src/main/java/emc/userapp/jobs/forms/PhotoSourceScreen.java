/*
 * Lets the user either take a new photo for a job or pick one from its stored images. The
 * constructor reloads the job by recordId, falling back to the passed object, and prepareView
 * builds the two choices and a Back button. A captured photo becomes an Attachments object of type
 * "IMAGE", linked through jobRecordId, which is the type ImagesScreen filters on. That object goes
 * to PhotoMarkupForm without being saved here.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import app.session.AppBootstrap;

import com.codename1.components.MultiButton;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

public class PhotoSourceScreen extends BaseScreen {

	private Jobs workOrder;
	/**
	 * The caller's form name; it decides where Back goes.
	 */
	private String formName;

	public PhotoSourceScreen(final Jobs workOrder, String formName) {
		super("Photos", true, false);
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

		Container imageCollection = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		imageCollection.setScrollableY(true);

		MultiButton takePhotoButton = new MultiButton();
		takePhotoButton.setTextLine1("Take Photo");
		takePhotoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				Attachments photo = new Attachments();
				photo.jobRecordId.set(workOrder.recordId.value);
				photo.attachmentFilePath.set(DataUtils.captureImage());
				photo.type.set("IMAGE");
				// When captureImage returns no path, no form opens and the unsaved attachment is
				// dropped.
				if (photo.attachmentFilePath.get() != null) {
					new PhotoMarkupForm(workOrder, photo, iconLoader, formName);
				} 
			}
		});

		
		MultiButton selectPhotoButton = new MultiButton();
		selectPhotoButton.setTextLine1("Select Photo");
		selectPhotoButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				// Select opens the grid of stored images, whose own Back button returns here.
				new ImagesScreen(workOrder, formName);
			}
		});

		imageCollection.add(takePhotoButton);
		imageCollection.add(selectPhotoButton);
		add("Center", imageCollection);

		Container southButtons = new Container(new BorderLayout());
		final Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Only "PrevantativeMachineHoursForm", compared ignoring case, has a Back target;
				// for any other form name the tap does nothing.
				if (formName.equalsIgnoreCase("PrevantativeMachineHoursForm")) {
					new PreventativeScreen(workOrder);
				} 
			}
		});

		southButtons.add("South", backButton);
		add("South", southButtons);
	}
}
