/*
 * Shows one stored photo full screen in an ImageViewer, with a Back button to the job's image
 * list. The constructor reloads the job by recordId, keeping the passed object if the lookup
 * fails, then reads the image file at imagePath before prepareView uses the image field.
 */
package emc.userapp.jobs.forms;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Jobs;

import com.codename1.components.ImageViewer;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;

import java.io.IOException;

public class PhotoScreen extends BaseScreen {

	private Jobs workOrder;
	/**
	 * Decoded in the constructor; prepareView runs only after it has been set.
	 */
	private Image image;
	private String formName;

	public PhotoScreen(final Jobs workOrder, String imagePath, String formName) {
		super("Photo", true, false);

		Jobs stored = null;
		final QueryBuilder qb = new QueryBuilder(StatementType.SELECT, Jobs.class);
		qb.addCondition(Jobs.class, "recordID", ComparisonOperator.EQUALS, workOrder.recordId.value);

		try {
			stored = AppBootstrap.getDatabase().queryFirst(qb, Jobs.class);
		} catch (WrappedException e) {
		}
		
		// Falls back to the caller's object when no row matches, or when the lookup throws, since
		// that exception is swallowed.
		if (stored != null) {
			this.workOrder = stored;
		} else {
			this.workOrder = workOrder;
		}
		this.formName = formName;

		final FileSystemStorage storage = FileSystemStorage.getInstance();

		try {
			// On a read failure the image list is opened again and this screen is not built.
			this.image = Image.createImage(storage.openInputStream(imagePath));
		} catch (IOException e) {
			Dialogs.showMessage("Image", "Failed to the Map Image: " + e.getMessage());
			new ImagesScreen(workOrder, formName);
			return;
		}
		prepareView();
		revalidate();
	}

	@Override
	protected void prepareView() {

		setLayout(new BorderLayout());

		add("Center", new ImageViewer(this.image));

		final Button backButton = new Button("Back");
		backButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				// Returns by building a new ImagesScreen, which queries the attachments again.
				new ImagesScreen(workOrder, formName);
			}
		});
		add("South", backButton);
	}
}
