package emc.userapp.jobs.forms;

import b.a.q.b0;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Jobs;

import java.io.IOException;

/**
 * Shows one stored image full size, with Back returning to the image list.
 */
public class PhotoScreen extends BaseScreen {

	private Jobs workOrder;
	private b0 image;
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
		
		if (stored != null) {
			this.workOrder = stored;
		} else {
			this.workOrder = workOrder;
		}
		this.formName = formName;

		final b.a.i.j storage = b.a.i.j.f();

		try {
			// On a read failure the image list is opened again and this screen is not built.
			this.image = b0.i(storage.l(imagePath));
		} catch (IOException e) {
			Dialogs.showMessage("Image", "Failed to the Map Image: " + e.getMessage());
			new ImagesScreen(workOrder, formName);
			return;
		}
		prepareView();
		W7();
	}

	@Override
	protected void prepareView() {

		f8(new b.a.q.h1.a_2());

		w6("Center", new b.a.f.c_2(this.image));

		final b.a.q.f backButton = new b.a.q.f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				new ImagesScreen(workOrder, formName);
			}
		});
		w6("South", backButton);
	}
}
