/*
 * Shows the image attachments of one job as a scrollable grid of thumbnails, two per row, and lets
 * the user view, edit or delete each one. The constructor reloads the job by recordId, falling
 * back to the passed object when the lookup throws or finds nothing. It then loads the job's
 * attachments of type "IMAGE" into the attachments field before prepareView reads them. Each
 * thumbnail's handler moves on by constructing PhotoScreen, PhotoMarkupForm or a fresh
 * ImagesScreen, each given the same job and formName so that later Back buttons return along the
 * same path.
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
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImagesScreen extends BaseScreen{

	/**
	 * The job whose photos are listed; the stored copy when the reload succeeds.
	 */
	private Jobs workOrder;
	/**
	 * Name of the form that started the photo flow, passed on unchanged so PhotoSourceScreen's
	 * Back button can pick its target.
	 */
	private String formName;
	/**
	 * Set in the constructor before prepareView runs, and never null, because a failed query
	 * leaves an empty list.
	 */
	private List<Attachments> attachments;

	public ImagesScreen(final Jobs workOrder, String formName) {
		super("Images", true, false);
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

		final QueryBuilder attachmentQb = new QueryBuilder(StatementType.SELECT, Attachments.class);
		attachmentQb.addCondition(Attachments.class, "jobRecordId", ComparisonOperator.EQUALS, workOrder.recordId.value);
		attachmentQb.addCondition(Attachments.class, "type", ComparisonOperator.EQUALS,  "IMAGE");

		try {
			// If this query throws, the failure is shown and the list is left empty.
			this.attachments = AppBootstrap.getDatabase().queryList(attachmentQb, Attachments.class);
		} catch (WrappedException e) {
			Dialogs.showMessage("Failed", "Failed to read the photos of the job.");
			this.attachments = new ArrayList<Attachments>();
		}
		prepareView();
		revalidate();
	}
	
	@Override
	protected void prepareView() {

		setLayout(new BorderLayout());

		final Container imageCollection = new Container(new BoxLayout(BoxLayout.Y_AXIS));
		imageCollection.setScrollableY(true);
		
		Container imageRow = null;
		// Counts the thumbnails in the current row: 1 after the first, then reset to 0 when the
		// second completes the row. Only files that load without an IOException advance it.
		int index = 0;
		String imagePath = null;

		for (final Attachments attachment  : this.attachments) {
			if(attachment.attachmentFilePath.value != null) {
				final FileSystemStorage storage = FileSystemStorage.getInstance();
				imagePath = (String) attachment.attachmentFilePath.value;
					try {
						Image image = Image.createImage(storage.openInputStream(imagePath));
						// Each thumbnail is scaled to half of the display width on both sides, so two
						// fit across a row.
						Image scaledImage = image.scaled((Display.getInstance().getDisplayWidth() / 2), (Display.getInstance().getDisplayWidth() / 2));
						Label imageLabel = new Label(scaledImage);

						// A tap opens a choice dialog, and each branch builds the next screen for
						// this attachment.
						imageLabel.addPointerReleasedListener(new ActionListener() {
							@Override
							public void actionPerformed(ActionEvent evt) {
								String option = Dialogs.askChoice("Photos", "Do you want to View, Edit or Delete the photo", 
										"View", "Edit", "Delete");

								// Dismissing the dialog gives a blank choice and leaves the screen
								// as it is.
								if (DataUtils.isBlank(option)) {
									return;
								}
								if ("View".equals(option)) {
									new PhotoScreen(workOrder, (String) attachment.attachmentFilePath.value, formName);
								} else if("Edit".equals(option)){
									new PhotoMarkupForm(workOrder, attachment, iconLoader, formName);
								} else if ("Delete".equals(option)) {
									try {
										AppBootstrap.getDatabase().deleteEntity(attachment);
										// Building a new ImagesScreen runs the attachment query
										// again, so the deleted photo no longer appears.
										new ImagesScreen(workOrder, formName);
									} catch (QueryException e) {
										Dialogs.showMessage("Failed", "Failed to delete photo");
									}
								} 
							}
						});

						// Images are laid out two per row
						if (++index == 1) {
							imageRow = new Container(new BoxLayout(BoxLayout.X_AXIS));
							imageRow.add(imageLabel);
							
						} else if (index == 2) {
							imageRow.add(imageLabel);
							imageCollection.add(imageRow);
							index = 0;
						}

					} catch (IOException e) {
					}	
				}

			}

			// Example with three loaded photos: index goes to 1 (row A created), then 2 (row A
			// added, back to 0), then 1 (row B created with one label). The loop ends at 1, so row
			// B is added here, or its single photo would never be shown.
			if (index == 1) {
				imageCollection.add(imageRow);
			}
			add("Center", imageCollection );

			// Back returns to the take-or-select screen with the same job and formName.
			final Button backButton = new Button("Back");
			backButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent ev) {
					new PhotoSourceScreen(workOrder, formName);
				}
			});
			add("South", backButton);
		}
	}
