/*
 * Collects a signature on a full-screen pad for a parent screen. The constructor writes a blank
 * white PNG the size of the display to TempSig.png in the base folder, gives that path to a
 * SignaturePad and locks the screen to landscape. Done saves the signature and Cancel clears it,
 * both lock back to portrait and refresh the parent, while Clear only wipes the pad and stays on
 * the screen.
 */
package emc.userapp.delivery;

import app.dialogs.BaseScreen;
import app.base.core.dialogs.widgets.SignaturePad;
import app.store.DataUtils;

import com.codename1.io.FileSystemStorage;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Display;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.GridLayout;
import com.codename1.ui.util.ImageIO;

import java.io.IOException;
import java.io.OutputStream;

public class SignatureScreen extends BaseScreen {

    private SignaturePad signaturePad;
    private BaseScreen parentScreen;

    public SignatureScreen(BaseScreen parent) {
        super("Signature", false, false);
        this.parentScreen = parent;

        FileSystemStorage storage = FileSystemStorage.getInstance();

        // An IOException is ignored, and the pad is still created with the same path.
        try (OutputStream writer = storage.openOutputStream(DataUtils.getBaseFolder() + "TempSig.png")) {
            // Blank white image the size of the display
            Image image = Image.createImage(Display.getInstance().getDisplayWidth(), Display.getInstance().getDisplayHeight(), 0xffffff);
            ImageIO.getImageIO().save(image, writer, "png", 1.0f);
        } catch(IOException e) {
        }



        this.signaturePad = new SignaturePad(DataUtils.getBaseFolder() + "TempSig.png", this.iconLoader, false);

        // Passing false locks to landscape for signing; Done and Cancel pass true to lock back to
        // portrait.
        Display.getInstance().lockOrientation(false);


        prepareView();
        revalidate();
    }

    @Override
    public void prepareView() {

        setLayout(new BorderLayout());

        add("Center", signaturePad);

        Button doneButton = new Button("Done");
        doneButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                signaturePad.saveSignature();
                Display.getInstance().lockOrientation(true);
                parentScreen.refresh();
            }
        });

        Button cancelButton = new Button("Cancel");
        cancelButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                signaturePad.clear();
                Display.getInstance().lockOrientation(true);
                parentScreen.refresh();
            }
        });

        Button clearButton = new Button("Clear");
        clearButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                signaturePad.clear();
                signaturePad.repaint();
            }
        });

        Container buttonRow = new Container(new GridLayout(3));

        buttonRow.add(doneButton);
        buttonRow.add(clearButton);
        buttonRow.add(cancelButton);

        add("South", buttonRow);
    }
    /**
     * Gives the parent access to the pad after it is refreshed.
     */
    public SignaturePad getSignaturePad() {
        return this.signaturePad;
    }

}
