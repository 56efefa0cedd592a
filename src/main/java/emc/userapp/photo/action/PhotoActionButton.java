/*
 * Button for one named photo slot of a PartLinkDialog: a tap captures an image and hands its path
 * to the dialog. Once marked as added, a tap first asks whether to view, replace or cancel.
 */
package emc.userapp.photo.action;

import app.dialogs.Dialogs;
import app.store.DataUtils;

import com.codename1.ui.Button;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

import emc.userapp.collections.link.PartLinkDialog;

public class PhotoActionButton extends Button
            implements ActionListener<ActionEvent> {
    
    private PartLinkDialog controller;
    private String photoName;
    private boolean photoAdded;

    public PhotoActionButton(String title, String photoName, PartLinkDialog controller) {
        super(title);
        this.controller = controller;
        this.photoName = photoName;
        addActionListener(this);
    } 
    
    /**
     * The green UIID marks the slot as filled, and the flag makes the next tap ask before
     * capturing.
     */
    public void markPhotoAdded() {
        setUIID("ButtonGreen");
        photoAdded = true;
    }
    
    @Override
    public void actionPerformed(ActionEvent evt) {
        if (photoAdded) {
            String result = Dialogs.askChoice("Image Exists", "Photo already added.", "View","Replace","Cancel");
            if (DataUtils.isBlank(result)) {
                return;
            }

            // "Replace" has no case, so it leaves the switch and goes on to capture; a blank
            // choice returned above.
            switch (result) {
                case "View":                
                    controller.openPhoto(photoName);
                    return;

                case "Cancel":
                    return;    
            }
        }

        String path = DataUtils.captureImage();
        // A blank path adds nothing and leaves the slot as it was.
        if (!DataUtils.isBlank(path)) {
            controller.addPhoto(photoName, path);
        }        
    }
}
