/*
 * Shows and captures the photo attached to one asset checklist group. prepareView builds a Photo
 * button, a centred label and a Back button, then displays any photo path already stored on the
 * record. The Photo button captures an image, stores its path on the record and saves it;
 * displayPhoto then loads the file and scales it to the screen width. Back and goHome both reopen
 * ChecklistScreen2 for the same asset and checklist, using the photo's group id.
 */
package emc.userapp.checklist;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.Label;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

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

  /**
   * Label whose icon holds the scaled photo. It must exist before displayPhoto runs.
   */
  private Label photoView;

  public ChecklistPhotoScreen(String assetNo, CheckListMaster checklist, AssetCheckListPhoto photo, boolean masterMode) {
    super("Checklist Photo", true, true);
    this.assetNo = assetNo;
    this.checklist = checklist;
    this.photo = photo;
    this.masterMode = masterMode;
    prepareView();
    revalidate();

  } // constructor

  /**
   * Does nothing for a null or blank name. Otherwise it reads the file from device storage; on a
   * read error it shows a message and leaves the label unchanged.
   */
  private void displayPhoto(String fileName) {
    if (fileName == null || fileName.trim().length() <= 0)
      return;
    Image image = null;
    try {
      image = Image.createImage(FileSystemStorage.getInstance().openInputStream(fileName));
    } catch (IOException ex) {
      Dialogs.showMessage("Checklist Photo", "Failed to save the checklist photo. Please try again.");
      return;
    } // catch
    // scale the image to the display width
    double screenWidth = Integer.valueOf(Display.getInstance().getDisplayWidth()).doubleValue();
    double imageWidth = Integer.valueOf(image.getWidth()).doubleValue();
    // The same factor is applied to both sides, which keeps the aspect ratio. For example, a
    // 720-wide display and a 1440x1080 image give a scale of 0.5 and a 720x540 result. Smaller
    // images are scaled up in the same way.
    double scale = screenWidth / imageWidth;
    image = image.scaled(Double.valueOf(Integer.valueOf(image.getWidth()).doubleValue() * scale).intValue(), Double.valueOf(Integer.valueOf(image.getHeight()).doubleValue() * scale).intValue());
    photoView.setIcon(image);
    photoView.repaint();
    revalidate();

  } // displayPhoto

  @Override
  public void goHome() {
    new ChecklistScreen2(assetNo, checklist, (String) photo.groupId.getValue(), masterMode);

  } // goHome

  @Override
  protected void prepareView() {

    setLayout(new BorderLayout());

    photoView = new Label();
    photoView.getAllStyles().setAlignment(Component.CENTER);

    Button photoButton = new Button("Photo");
    photoButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {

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
        // This is also reached when the capture name is blank; displayPhoto then returns at once
        // and the current photo stays.
        displayPhoto(fileName);
      } // actionPerformed
    });

    Container centerLayout = new Container(new BoxLayout(BoxLayout.Y_AXIS));
    centerLayout.setScrollableY(true);
    centerLayout.add(photoButton);
    centerLayout.add(photoView);

    Button backButton = new Button("Back");
    backButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent event) {
        new ChecklistScreen2(assetNo, checklist, (String) photo.groupId.getValue(), masterMode);
      } // actionPerformed
    });

    add("Center", centerLayout);
    add("South", backButton);

    // Runs after photoView is created, because displayPhoto sets its icon.
    if (!DataUtils.isBlank((String) photo.photoPath.getValue()))
      displayPhoto((String) photo.photoPath.getValue());

  } // prepareView

} // ChecklistPhotoScreen
