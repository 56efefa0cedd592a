package app.dialogs;

import b.a.q.g0;
import b.a.q.n;
import b.a.q.t;
import b.a.q.y;
import b.a.q.z;
import b.a.q.l1.k;

import app.store.DataUtils;

/**
 * Text field that draws a styled hint label in its own place while it is empty, but only on the
 * form currently shown.
 */
public class HintTextField extends k {

    private String hintText;
    private g0 hintLabel;

    public HintTextField(String hint) {
        super();
        hintText = hint;
    }

    /**
     * The field paints a single space first so its frame and background are drawn under the hint
     * text.
     */
    private void paintHint(z g) {
        z7(" ");
        super.o(g);
        g0 hint = getHintLabel();
        // A non-zero value makes the hint copy the field's value; otherwise the hint uses its own
        // value.
        if (hint.A6() != 0) {
            hint.m5(r1());
        } else {
            hint.m5(hint.P1());
        }
        hint.o(g);
    }

    /**
     * The hint label is created on first use, so setters called from the superclass constructor
     * still find a label.
     */
    private g0 getHintLabel() {
        if (hintLabel == null) {
            hintLabel = new g0(hintText);
            hintLabel.U5("TextHint");
        }
        return hintLabel;
    }

    private y findParentForm() {
        n parent = O1();
        while (parent != null) {
            if (parent instanceof y) {
                return (y) parent;
            }
            parent = parent.O1();
        }
        return null;
    }

    private boolean isHintVisible() {
        if (DataUtils.isBlank(hintText)) {
            return false;
        }

        // Two ways of reading the empty state are used, chosen by this mode value; in the other
        // branch, text equal to the hint also counts as empty.
        if (this.g8() == 1) {
            // The hint is drawn only when the enclosing form is the one currently displayed.
            return (super.d8() == null) && findParentForm() != null && findParentForm() == t.l0().U();
        }

        return ((super.f8() == null) || super.f8().equals(hintText)) && findParentForm() != null && findParentForm() == t.l0().U();
    }

    /**
     * These setters are mirrored onto the hint label so it lines up with the field's own geometry.
     */
    @Override
    public void Y5(int width) {
        super.Y5(width);
        getHintLabel().Y5(width);
    }

    @Override
    public void Z5(int x) {
        super.Z5(x);
        getHintLabel().Z5(x);
    }

    @Override
    public void a6(int y) {
        super.a6(y);
        getHintLabel().a6(y);
    }

    @Override
    public void m5(int height) {
        super.m5(height);
        g0 hint = getHintLabel();
        if (hint.A6() != 0) {
            hint.m5(r1());
        } else {
            hint.m5(hint.P1());
        }
    }

    @Override
    public void o(z g) {
        if (isHintVisible()) {
            paintHint(g);
        } else {
            super.o(g);
        }
    }

    @Override
    public void z5(int preferredHeight) {
        super.z5(preferredHeight);
        g0 hint = getHintLabel();
        if (hint.A6() != 0) {
            hint.m5(r1());
        } else {
            hint.m5(hint.P1());
        }
    }

}
