package emc.userapp.delivery;

import app.dialogs.Dialogs;
import app.dialogs.HintTextField;
import app.store.DataUtils;
import b.a.f.i;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;
import b.a.q.f;
import b.a.q.q;
import b.a.q.s;

/**
 * Shows a modal reason prompt and returns the entered text, or null if the user cancels. The
 * static field carries the result out of the button handlers.
 */
public class ReasonDialog {
    private static String reason;

    /**
     * Blocks until the dialog closes. It is not reentrant, because nested calls would share the
     * same static field.
     */
    public static String promptReason() {
        reason = null;

        final s dialog = new s("Reason");
        dialog.f8(new b.a.q.h1.a_2());

        q center = new q(new b.a.q.h1.b_2(2));
        center.v6(new i("Please provide the reason why the item could not be delivered."));

        final HintTextField field = new HintTextField("Reason");
        field.p8("Not On Truck", "Customer Returned");
        center.v6(field);

        dialog.z6("Center", center);

        q south = new q(new b.a.q.h1.b_2(2));
        south.U5("DialogCommandArea");

        f ok = new f("OK");
        ok.U5("DialogButton");
        ok.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                reason = field.f8();

                // A blank reason keeps the dialog open, so OK can only return a non-blank value.
                if (DataUtils.isBlank(reason)) {
                    Dialogs.showMessage("Reason", "Please slect the reason for the short delivery.");
                    return;
                }

                dialog.N8();
            }
        });

        f cancel = new f("Cancel");
        cancel.U5("DialogButton");
        cancel.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                reason = null;
                dialog.N8();
            }
        });

        south.y6(ok);
        south.y6(cancel);

        dialog.z6("South", south);
        // Returns only after one of the buttons disposes the dialog.
        dialog.Na();

        return reason;
    }
}
