/*
 * Draws a hint label over a Picker while it has no value and sits on the form currently shown, and
 * paints the picker normally otherwise. The label is created on first use, and each geometry
 * setter copies the picker's position and size onto it so both paint in the same bounds. paint
 * asks isHintVisible on every frame, so the hint returns as soon as the value is cleared.
 */
package app.dialogs;

import com.codename1.ui.Component;
import com.codename1.ui.Display;
import com.codename1.ui.Form;
import com.codename1.ui.Graphics;
import com.codename1.ui.Label;
import com.codename1.ui.spinner.Picker;

import app.store.DataUtils;

public class HintTextField extends Picker {

    private String hintText;
    private Label hintLabel;

    public HintTextField(String hint) {
        super();
        hintText = hint;
    }

    private void paintHint(Graphics g) {
        // The picker's own text becomes a single space so only the hint label's text shows over
        // the painted background.
        setText(" ");
        super.paint(g);
        Label hint = getHintLabel();
        // A non-zero vertical alignment makes the hint fill the picker's full height; otherwise it
        // keeps its own preferred height.
        if (hint.getVerticalAlignment() != 0) {
            hint.setHeight(getHeight());
        } else {
            hint.setHeight(hint.getPreferredH());
        }
        hint.paint(g);
    }

    private Label getHintLabel() {
        if (hintLabel == null) {
            hintLabel = new Label(hintText);
            hintLabel.setUIID("TextHint");
        }
        return hintLabel;
    }

    /**
     * Walks up the parent chain and returns null when the picker is not inside any form, which
     * keeps the hint hidden.
     */
    private Form findParentForm() {
        Component parent = getParent();
        while (parent != null) {
            if (parent instanceof Form) {
                return (Form) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }

    private boolean isHintVisible() {
        if (DataUtils.isBlank(hintText)) {
            return false;
        }

        // Type 1 shows the hint when no date is set; any other type shows it when the selected
        // string is null or equals the hint text itself.
        if (this.getType() == 1) {
            return (super.getDate() == null) && findParentForm() != null && findParentForm() == Display.getInstance().getCurrent();
        }

        return ((super.getSelectedString() == null) || super.getSelectedString().equals(hintText)) && findParentForm() != null && findParentForm() == Display.getInstance().getCurrent();
    }

    @Override
    public void setWidth(int width) {
        super.setWidth(width);
        getHintLabel().setWidth(width);
    }

    @Override
    public void setX(int x) {
        super.setX(x);
        getHintLabel().setX(x);
    }

    @Override
    public void setY(int y) {
        super.setY(y);
        getHintLabel().setY(y);
    }

    @Override
    public void setHeight(int height) {
        super.setHeight(height);
        Label hint = getHintLabel();
        if (hint.getVerticalAlignment() != 0) {
            hint.setHeight(getHeight());
        } else {
            hint.setHeight(hint.getPreferredH());
        }
    }

    @Override
    public void paint(Graphics g) {
        if (isHintVisible()) {
            paintHint(g);
        } else {
            super.paint(g);
        }
    }

    @Override
    public void setPreferredH(int preferredHeight) {
        super.setPreferredH(preferredHeight);
        Label hint = getHintLabel();
        if (hint.getVerticalAlignment() != 0) {
            hint.setHeight(getHeight());
        } else {
            hint.setHeight(hint.getPreferredH());
        }
    }

}
