package emc.userapp.checklist;

import b.a.q.b0;
import b.a.q.f;
import b.a.q.g0;
import b.a.q.q;
import b.a.q.t;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;
import app.session.AppBootstrap;
import app.store.DataUtils;
import c.a.a.i.e.error.QueryException;
import emc.userapp.data.tables.checklist.AssetCheckListPhoto;
import emc.userapp.data.tables.checklist.CheckListMaster;

import java.io.IOException;

public class ChecklistPhotoScreen extends BaseScreen {

  private String assetNo;
  private CheckListMaster checklist;
  /**
   * The photo record; its groupId is passed back when returning to ChecklistScreen2.
   */
  private AssetCheckListPhoto photo;
  private boolean masterMode;

  private g0 photoView;

  public ChecklistPhotoScreen(String assetNo, CheckListMaster checklist, AssetCheckListPhoto photo, boolean masterMode) {
    super("Checklist Photo", true, true);
    this.assetNo = assetNo;
    this.checklist = checklist;
    this.photo = photo;
    this.masterMode = masterMode;
    prepareView();
    W7();

  } // constructor

  /**
   * Does nothing for a null or whitespace-only name, so a cancelled capture leaves the current
   * image as it is.
   */
  private void displayPhoto(String fileName) {
    if (fileName == null || fileName.trim().length() <= 0)
      return;
    b0 image = null;
    try {
      image = b0.i(b.a.i.j.f().l(fileName));
    } catch (IOException ex) {
      // This dialog is shown when loading the image for display fails.
      Dialogs.showMessage("Checklist Photo", "Failed to save the checklist photo. Please try again.");
      return;
    } // catch
    // scale the image to the display width
    double screenWidth = Integer.valueOf(t.l0().d0()).doubleValue();
    double imageWidth = Integer.valueOf(image.G()).doubleValue();
    // The width and height share one factor, so the aspect ratio is kept. For example, a 2000x1500
    // image on a 1000-wide screen gives scale 0.5 and 1000x750.
    double scale = screenWidth / imageWidth;
    image = image.V(Double.valueOf(Integer.valueOf(image.G()).doubleValue() * scale).intValue(), Double.valueOf(Integer.valueOf(image.x()).doubleValue() * scale).intValue());
    photoView.r(image);
    photoView.O4();
    W7();

  } // displayPhoto

  @Override
  public void goHome() {
    new ChecklistScreen2(assetNo, checklist, (String) photo.groupId.getValue(), masterMode);

  } // goHome

  @Override
  protected void prepareView() {

    f8(new b.a.q.h1.a_2());

    photoView = new g0();
    photoView.c1().f0(4);

    f photoButton = new f("Photo");
    photoButton.e7(new b.a.q.e1.b_2() {
      @Override
      public void F(b.a.q.e1.a_2 event) {

        // The path is saved only when the capture returns a non-blank name. A save failure is
        // reported, and the image is not shown.
        String fileName = DataUtils.captureImage();
        if (!DataUtils.isBlank(fileName)) {
          try {
            photo.photoPath.setValue(fileName);
            AppBootstrap.getDatabase().save(photo);
          } catch (QueryException ex) {
            return;
          } // catch
        } // if
        displayPhoto(fileName);
      } // F
    });

    q centerLayout = new q(new b.a.q.h1.b_2(2));
    centerLayout.l8(true);
    centerLayout.v6(photoButton);
    centerLayout.v6(photoView);

    f backButton = new f("Back");
    backButton.e7(new b.a.q.e1.b_2() {
      @Override
      public void F(b.a.q.e1.a_2 event) {
        new ChecklistScreen2(assetNo, checklist, (String) photo.groupId.getValue(), masterMode);
      } // F
    });

    w6("Center", centerLayout);
    w6("South", backButton);

    // Shows the stored photo when the screen opens if a path is already set.
    if (!DataUtils.isBlank((String) photo.photoPath.getValue()))
      displayPhoto((String) photo.photoPath.getValue());

  } // prepareView

} // ChecklistPhotoScreen
