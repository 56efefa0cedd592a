package app.dialogs;

import b.a.q.n;
import b.a.q.q;
import b.a.q.s;
import b.a.q.y0;
import b.a.q.e1.a_2;
import b.a.q.e1.b_2;

import app.store.DataUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for creating and displaying common dialogs such as text prompts and confirmations.
 */
public class Dialogs {

    /**
     * Builds a dialog with the panel in the centre and a single OK button that only closes it; the
     * dialog is returned unshown, so the caller decides when to display it.
     */
    public static s createPanelDialog(String title, q panel) {
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        d.z6("Center", panel);

        // Each button listener captures the final dialog reference, so the dialog must be created
        // before any button is wired.
        q cmds = new q(new b.a.q.h1.b_2(2));
        cmds.U5("DialogCommandArea");

        b.a.q.f ok = new b.a.q.f("OK");
        ok.U5("DialogButton");
        ok.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                d.N8();
            }
        });

        cmds.y6(ok);
        d.z6("South", cmds);

        return d;
    }

    /**
     * Prompts for text input
     * @param title the title of the prompt
     * @param message the body text of the dialog
     * @param constraint the input constraint applied to the text field
     * @return the string entered by the user
     */
    // Other names the callers use for promptText and promptTextWithDefault.
    public static String askInput(String title, String message, int constraint) {
        return promptText(title, message, constraint);
    }

    public static String askInputWithDefault(String title, String message, String defaultValue, int constraint) {
        return promptTextWithDefault(title, message, defaultValue, constraint);
    }

    public static String promptText(String title, String message, int constraint) {
        // A null default leaves the field empty, because blank defaults are skipped below.
        return promptTextWithDefault(title, message, null, constraint);
    }

    /**
     * Prompts for text input.
     * The default string can be set before showing the dialog
     * @param title the title of the prompt
     * @param message the body text of the dialog
     * @param defaultValue the default text to be displayed on the input field
     * @param constraint the input constraint applied to the text field
     * @return the string entered by the user, or null if cancelled
     */
    public static String promptTextWithDefault(String title, String message, String defaultValue, int constraint) {
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        // Message text goes through SanitizedTextArea, so any apostrophes in it appear as
        // backticks.
        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.U5("DialogBody");
        t.t7(false);

        final y0 tf = new y0();
        // The constraint passed by the caller is applied to the field before any default text is set.
        tf.q7(constraint);
        // Blank defaults are not written, so the field starts empty rather than holding
        // whitespace.
        if (!DataUtils.isBlank(defaultValue)) {
            tf.z7(defaultValue);
        }

        q content = new q(new b.a.q.h1.b_2(2));
        content.v6(t);
        content.v6(tf);

        d.z6("Center", content);

        q cmds = new q(new b.a.q.h1.g(2));
        cmds.U5("DialogCommandArea");

        b.a.q.f ok = new b.a.q.f("OK");
        ok.U5("DialogButton");
        ok.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                d.N8();
            }
        });

        b.a.q.f cancel = new b.a.q.f("Cancel");
        cancel.U5("DialogButton");
        cancel.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                // Cancel clears the field before closing, which is what makes the method return
                // null for a cancelled prompt.
                tf.z7(null);
                d.N8();
            }
        });

        cmds.y6(ok);
        cmds.y6(cancel);
        d.z6("South", cmds);

        // The field is read only after this call returns, so the result is the text present when
        // the dialog closed.
        d.Na();
        return tf.P6();
    }

    /**
     * Shows a dialog for a component.
     * @param title the title of the prompt
     * @param component the UI component
     * @return the dialog
     */
    public static s createComponentDialog(String title, n component) {
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        d.z6("Center", component);

        q cmds = new q(new b.a.q.h1.b_2(2));
        cmds.U5("DialogCommandArea");
        b.a.q.f ok = new b.a.q.f("OK");
        ok.U5("DialogButton");
        ok.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                d.N8();
            }
        });
        cmds.y6(ok);
        d.z6("South", cmds);

        // Unlike createPanelDialog, this variant shows the dialog before returning it.
        d.Na();
        return d;
    }

    /**
     * Shows a message dialog
     * @param title the title prompt
     * @param message the body text of the dialog
     * @return the dialog
     */
    public static s showMessage(String title, String message) {
        return Dialogs.createMessageDialog(title, message, true);
    }

    /**
     * Shows a message dialog
     * @param title the title prompt
     * @param message the body text of the dialog
     * @param showOk a flag for indicating whether the OK button will be displayed
     */
    public static s createMessageDialog(String title, String message, boolean showOk) {
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.U5("DialogBody");
        t.t7(false);
        d.z6("Center", t);

        // With no OK button the dialog is shown through a different call, since the user has no
        // button to close it.
        if (showOk) {
            q cmds = new q(new b.a.q.h1.b_2(2));
            cmds.U5("DialogCommandArea");
            b.a.q.f ok = new b.a.q.f("OK");
            ok.U5("DialogButton");
            ok.e7(new b_2() {
                @Override
                public void F(a_2 evt) {
                    d.N8();
                }
            });
            cmds.y6(ok);
            d.z6("South", cmds);
            d.Na();
        } else {
            d.Nb();
        }

        return d;
    }

    /**
     * Asks for a choice
     * @param title the title of the prompt
     * @param message the body text of the dialog
     * @param labels the list of options from which the user can choose
     * @return the label chosen by the user, or an empty string
     */
    public static String askChoice(String title, String message, final String... labels) {
        // A list is used because the anonymous listeners can only capture final locals; it holds
        // at most the first label picked before the dialog closes.
        final List<String> selectedLabel = new ArrayList<String>();
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.U5("DialogBody");
        t.t7(false);
        d.z6("Center", t);

        q cmds = new q(new b.a.q.h1.b_2(2));
        cmds.U5("DialogCommandArea");

        // One button per label, each adding its own label; duplicate labels give identical buttons
        // that return the same string.
        for (final String label : labels) {
            b.a.q.f button = new b.a.q.f(label);
            button.U5("DialogButton");
            button.e7(new b_2() {
                @Override
                public void F(a_2 evt) {
                    selectedLabel.add(label);
                    d.N8();
                }
            });
            cmds.y6(button);
        }

        d.z6("South", cmds);

        d.Na();

        // An empty string means the dialog closed without any button press, or no labels were
        // given.
        return (!selectedLabel.isEmpty()) ? selectedLabel.get(0) : "";
    }

    /**
     * Asks for a choice
     * @param title the title of the prompt
     * @param message the body text of the dialog
     * @return true if yes, false if no
     */
    public static boolean askYesNo(String title, String message) {
        // Same captured-list pattern as askChoice, holding the answer from whichever button closed
        // the dialog.
        final List<Boolean> selectedOption = new ArrayList<Boolean>();
        final s d = new s(title);
        d.f8(new b.a.q.h1.a_2());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.U5("DialogBody");
        t.t7(false);
        d.z6("Center", t);

        q cmds = new q(new b.a.q.h1.b_2(2));
        cmds.U5("DialogCommandArea");
        b.a.q.f yes = new b.a.q.f("Yes");
        yes.U5("DialogButton");
        yes.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                selectedOption.add(true);
                d.N8();
            }
        });

        b.a.q.f no = new b.a.q.f("No");
        no.U5("DialogButton");
        no.e7(new b_2() {
            @Override
            public void F(a_2 evt) {
                selectedOption.add(false);
                d.N8();
            }
        });

        cmds.y6(yes);
        cmds.y6(no);
        d.z6("South", cmds);

        d.Na();

        // Closing without pressing Yes or No is treated as No.
        return !selectedOption.isEmpty() && selectedOption.get(0);
    }

}
