package emc.userapp.jobs.forms;

import b.a.q.q;

import app.dialogs.BaseScreen;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.error.WrappedException;
import c.a.a.i.e.sql.ComparisonOperator;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import app.session.AppBootstrap;

/**
 * Entry point for photos: take a new one, which goes to markup before any save, or pick an
 * existing one.
 */
public class PhotoSourceScreen extends BaseScreen {

	private Jobs workOrder;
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
		W7();
	}

	@Override
	protected void prepareView() {

		f8(new b.a.q.h1.a_2());

		q imageCollection = new q(new b.a.q.h1.b_2(2));
		imageCollection.l8(true);

		b.a.f.g takePhotoButton = new b.a.f.g();
		takePhotoButton.x8("Take Photo");
		takePhotoButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				Attachments photo = new Attachments();
				photo.jobRecordId.set(workOrder.recordId.value);
				photo.attachmentFilePath.set(DataUtils.captureImage());
				photo.type.set("IMAGE");
				// captureImage may give null when nothing was captured; then no attachment is made
				// or saved here.
				if (photo.attachmentFilePath.get() != null) {
					new PhotoMarkupForm(workOrder, photo, iconLoader, formName);
				} 
			}
		});

		
		b.a.f.g selectPhotoButton = new b.a.f.g();
		selectPhotoButton.x8("Select Photo");
		selectPhotoButton.r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 evt) {
				new ImagesScreen(workOrder, formName);
			}
		});

		imageCollection.v6(takePhotoButton);
		imageCollection.v6(selectPhotoButton);
		w6("Center", imageCollection);

		q southButtons = new q(new b.a.q.h1.a_2());
		final b.a.q.f backButton = new b.a.q.f("Back");
		backButton.e7(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				// Back only navigates for the preventative form name; for any other formName the
				// button does nothing.
				if (formName.equalsIgnoreCase("PrevantativeMachineHoursForm")) {
					new PreventativeScreen(workOrder);
				} 
			}
		});

		southButtons.w6("South", backButton);
		w6("South", southButtons);
	}
}
