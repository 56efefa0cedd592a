/*
 * Asks the user, in a modal dialog, why an item could not be delivered, and returns the chosen
 * reason, or null on cancel. The OK and Cancel listeners write the static reason field, and
 * promptReason returns it once the dialog has closed.
 */
package emc.userapp.delivery;

import app.dialogs.Dialogs;
import app.dialogs.HintTextField;
import app.store.DataUtils;

import com.codename1.components.SpanLabel;
import com.codename1.ui.Button;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;

public class ReasonDialog {
    /**
     * Shared by every call, so two prompts open at once would overwrite each other's result.
     */
    private static String reason;

    public static String promptReason() {
        // Reset first so a value left over from an earlier prompt is never returned.
        reason = null;

        final Dialog dialog = new Dialog("Reason");
        dialog.setLayout(new BorderLayout());

        Container center = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        center.add(new SpanLabel("Please provide the reason why the item could not be delivered."));

        final HintTextField field = new HintTextField("Reason");
        // Offers two preset reasons for the user to pick from.
        field.setStrings("Not On Truck", "Customer Returned");
        center.add(field);

        dialog.addComponent("Center", center);

        Container south = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        south.setUIID("DialogCommandArea");

        Button ok = new Button("OK");
        ok.setUIID("DialogButton");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reason = field.getSelectedString();

                // A blank choice keeps the dialog open, so OK only closes it once a reason has
                // been given.
                if (DataUtils.isBlank(reason)) {
                    Dialogs.showMessage("Reason", "Please slect the reason for the short delivery.");
                    return;
                }

                dialog.dispose();
            }
        });

        Button cancel = new Button("Cancel");
        cancel.setUIID("DialogButton");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                reason = null;
                dialog.dispose();
            }
        });

        south.addComponent(ok);
        south.addComponent(cancel);

        dialog.addComponent("South", south);
        // In Codename One, show blocks until a listener disposes the dialog, so the return below
        // reads the value that listener wrote.
        dialog.show();

        return reason;
    }
}
