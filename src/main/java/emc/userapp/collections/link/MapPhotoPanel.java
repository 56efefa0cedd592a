package emc.userapp.collections.link;

import app.dialogs.BaseScreen;
import app.dialogs.Dialogs;

import b.a.i.j;
import b.a.q.b0;
import b.a.q.f;

import java.io.IOException;

public class MapPhotoPanel extends BaseScreen {
    private b0 mapImage;

    public MapPhotoPanel(String imagePath) {
        // Shows a single image with a Back button beneath it.
        super("Photo", true, false);        
        
        j storage = j.f();        
        try {
            mapImage = b0.i(storage.l(imagePath));
        }
        catch (IOException ex) {
            Dialogs.showMessage("Image", "Failed to the Map Image: "+ex.getMessage());
            // If loading fails, the view below is not built or shown.
            goHome();
            return;
        }        
        
        prepareView();
        // Must follow prepareView so the layout exists before W7 runs.
        W7();       
    }

    @Override
    protected void prepareView() {
        f8(new b.a.q.h1.a_2());    
        w6("Center", new b.a.f.c_2(mapImage));
        
        f backButton = new f("Back");
        backButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                goHome();
            }
        });
        w6("South", backButton);
       
    }
    
    
}
