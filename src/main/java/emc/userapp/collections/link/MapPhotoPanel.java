/*
 * Shows an image file from the file system full screen with a Back button that goes home. The
 * constructor loads the image before building the view; if loading fails it shows the error and
 * goes home without building anything.
 */
package emc.userapp.collections.link;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import com.codename1.components.ImageViewer;
import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;

import java.io.IOException;

public class MapPhotoPanel extends BaseScreen {
    /**
     * Set only in the constructor; prepareView reads it, so it must be loaded first.
     */
    private Image mapImage;

    public MapPhotoPanel(String imagePath) {
        super("Photo", true, false);        
        
        FileSystemStorage storage = FileSystemStorage.getInstance();        
        try {
            // The path is opened through FileSystemStorage, so it must be a file system path.
            mapImage = Image.createImage(storage.openInputStream(imagePath));
        }
        catch (IOException ex) {
            Dialogs.showMessage("Image", "Failed to the Map Image: "+ex.getMessage());
            // If loading fails, the view below is not built or shown.
            goHome();
            return;
        }        
        
        prepareView();
        // Must follow prepareView so the layout exists before revalidate runs.
        revalidate();       
    }

    @Override
    protected void prepareView() {
        setLayout(new BorderLayout());    
        // ImageViewer gives pinch zoom and panning over the loaded image.
        add("Center", new ImageViewer(mapImage));
        
        Button backButton = new Button("Back");
        backButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                goHome();
            }
        });
        add("South", backButton);
       
    }
    
    
}
