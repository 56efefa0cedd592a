package app.dialogs;

import com.codename1.ui.Button;
import com.codename1.ui.Component;
import com.codename1.ui.Container;
import com.codename1.ui.Dialog;
import com.codename1.ui.TextField;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;
import com.codename1.ui.layouts.BorderLayout;
import com.codename1.ui.layouts.BoxLayout;
import com.codename1.ui.layouts.GridLayout;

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
    public static Dialog createPanelDialog(String title, Container panel) {
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        d.addComponent("Center", panel);

        // Each button listener captures the final dialog reference, so the dialog must be created
        // before any button is wired.
        Container cmds = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        cmds.setUIID("DialogCommandArea");

        Button ok = new Button("OK");
        ok.setUIID("DialogButton");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                d.dispose();
            }
        });

        cmds.addComponent(ok);
        d.addComponent("South", cmds);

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
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        // Message text goes through SanitizedTextArea, so any apostrophes in it appear as
        // backticks.
        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.setUIID("DialogBody");
        t.setEditable(false);

        final TextField tf = new TextField();
        // The constraint passed by the caller is applied to the field before any default text is set.
        tf.setConstraint(constraint);
        // Blank defaults are not written, so the field starts empty rather than holding
        // whitespace.
        if (!DataUtils.isBlank(defaultValue)) {
            tf.setText(defaultValue);
        }

        Container content = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        content.add(t);
        content.add(tf);

        d.addComponent("Center", content);

        Container cmds = new Container(new GridLayout(2));
        cmds.setUIID("DialogCommandArea");

        Button ok = new Button("OK");
        ok.setUIID("DialogButton");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                d.dispose();
            }
        });

        Button cancel = new Button("Cancel");
        cancel.setUIID("DialogButton");
        cancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // Cancel clears the field before closing, which is what makes the method return
                // null for a cancelled prompt.
                tf.setText(null);
                d.dispose();
            }
        });

        cmds.addComponent(ok);
        cmds.addComponent(cancel);
        d.addComponent("South", cmds);

        // The field is read only after this call returns, so the result is the text present when
        // the dialog closed.
        d.show();
        return tf.getText();
    }

    /**
     * Shows a dialog for a component.
     * @param title the title of the prompt
     * @param component the UI component
     * @return the dialog
     */
    public static Dialog createComponentDialog(String title, Component component) {
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        d.addComponent("Center", component);

        Container cmds = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        cmds.setUIID("DialogCommandArea");
        Button ok = new Button("OK");
        ok.setUIID("DialogButton");
        ok.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                d.dispose();
            }
        });
        cmds.addComponent(ok);
        d.addComponent("South", cmds);

        // Unlike createPanelDialog, this variant shows the dialog before returning it.
        d.show();
        return d;
    }

    /**
     * Shows a message dialog
     * @param title the title prompt
     * @param message the body text of the dialog
     * @return the dialog
     */
    public static Dialog showMessage(String title, String message) {
        return Dialogs.createMessageDialog(title, message, true);
    }

    /**
     * Shows a message dialog
     * @param title the title prompt
     * @param message the body text of the dialog
     * @param showOk a flag for indicating whether the OK button will be displayed
     */
    public static Dialog createMessageDialog(String title, String message, boolean showOk) {
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.setUIID("DialogBody");
        t.setEditable(false);
        d.addComponent("Center", t);

        // With no OK button the dialog is shown through a different call, since the user has no
        // button to close it.
        if (showOk) {
            Container cmds = new Container(new BoxLayout(BoxLayout.Y_AXIS));
            cmds.setUIID("DialogCommandArea");
            Button ok = new Button("OK");
            ok.setUIID("DialogButton");
            ok.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    d.dispose();
                }
            });
            cmds.addComponent(ok);
            d.addComponent("South", cmds);
            d.show();
        } else {
            d.showModeless();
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
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.setUIID("DialogBody");
        t.setEditable(false);
        d.addComponent("Center", t);

        Container cmds = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        cmds.setUIID("DialogCommandArea");

        // One button per label, each adding its own label; duplicate labels give identical buttons
        // that return the same string.
        for (final String label : labels) {
            Button button = new Button(label);
            button.setUIID("DialogButton");
            button.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    selectedLabel.add(label);
                    d.dispose();
                }
            });
            cmds.addComponent(button);
        }

        d.addComponent("South", cmds);

        d.show();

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
        final Dialog d = new Dialog(title);
        d.setLayout(new BorderLayout());

        SanitizedTextArea t = new SanitizedTextArea(message, 3, 30);
        t.setUIID("DialogBody");
        t.setEditable(false);
        d.addComponent("Center", t);

        Container cmds = new Container(new BoxLayout(BoxLayout.Y_AXIS));
        cmds.setUIID("DialogCommandArea");
        Button yes = new Button("Yes");
        yes.setUIID("DialogButton");
        yes.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectedOption.add(true);
                d.dispose();
            }
        });

        Button no = new Button("No");
        no.setUIID("DialogButton");
        no.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                selectedOption.add(false);
                d.dispose();
            }
        });

        cmds.addComponent(yes);
        cmds.addComponent(no);
        d.addComponent("South", cmds);

        d.show();

        // Closing without pressing Yes or No is treated as No.
        return !selectedOption.isEmpty() && selectedOption.get(0);
    }

}
