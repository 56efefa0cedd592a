package emc.userapp.delivery;

import app.dialogs.BaseScreen;
import app.base.core.dialogs.widgets.SignaturePad;
import app.store.DataUtils;
import b.a.q.b0;
import b.a.q.q;
import b.a.q.t;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Full-screen signature capture that hands control back to the parent screen on Done or Cancel.
 */
public class SignatureScreen extends BaseScreen {

    private SignaturePad signaturePad;
    private BaseScreen parentScreen;

    public SignatureScreen(BaseScreen parent) {
        super("Signature", false, false);
        this.parentScreen = parent;

        // A white PNG the size of the display is written first, because the pad opens this file as
        // its base image. If the write fails, the error is swallowed and the pad gets whatever
        // file is already there.
        b.a.i.j storage = b.a.i.j.f();

        try (OutputStream writer = storage.m(DataUtils.getBaseFolder() + "TempSig.png")) {
            // Blank white image the size of the display
            b0 image = b0.h(t.l0().d0(), t.l0().b0(), 0xffffff);
            b.a.q.n1.c_2.a().c(image, writer, "png", 1.0f);
        } catch(IOException e) {
        }



        this.signaturePad = new SignaturePad(DataUtils.getBaseFolder() + "TempSig.png", this.iconLoader, false);

        // This is turned off while signing and turned back on by Done and Cancel, so every exit
        // path must restore it.
        t.l0().h1(false);


        prepareView();
        W7();
    }

    @Override
    public void prepareView() {

        f8(new b.a.q.h1.a_2());

        w6("Center", signaturePad);

        b.a.q.f doneButton = new b.a.q.f("Done");
        doneButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                signaturePad.saveSignature();
                t.l0().h1(true);
                parentScreen.refresh();
            }
        });

        b.a.q.f cancelButton = new b.a.q.f("Cancel");
        cancelButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                // Cancel clears the pad before returning, so no partial signature is kept.
                signaturePad.clear();
                t.l0().h1(true);
                parentScreen.refresh();
            }
        });

        b.a.q.f clearButton = new b.a.q.f("Clear");
        clearButton.e7(new b.a.q.e1.b_2() {
            @Override
            public void F(b.a.q.e1.a_2 evt) {
                signaturePad.clear();
                signaturePad.O4();
            }
        });

        q buttonRow = new q(new b.a.q.h1.g(3));

        buttonRow.v6(doneButton);
        buttonRow.v6(clearButton);
        buttonRow.v6(cancelButton);

        w6("South", buttonRow);
    }
    public SignaturePad getSignaturePad() {
        return this.signaturePad;
    }

}
