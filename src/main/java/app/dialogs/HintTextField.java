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
    private g0 hintField;

    public HintTextField(String hint) {
        super();
        hintText = hint;
    }

    /**
     * The field paints a single space first so its frame and background are drawn under the hint
     * text.
     */
    private void layoutHint(z y) {
        z7(" ");
        super.o(y);
        g0 hint = getHintField();
        // A non-zero value makes the hint copy the field's value; otherwise the hint uses its own
        // value.
        if (hint.A6() != 0) {
            hint.m5(r1());
        } else {
            hint.m5(hint.P1());
        }
        hint.o(y);
    }

    /**
     * The hint label is created on first use, so setters called from the superclass constructor
     * still find a label.
     */
    private g0 getHintField() {
        if (hintField == null) {
            hintField = new g0(hintText);
            hintField.U5("TextHint");
        }
        return hintField;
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
    public void Y5(int i) {
        super.Y5(i);
        getHintField().Y5(i);
    }

    @Override
    public void Z5(int i) {
        super.Z5(i);
        getHintField().Z5(i);
    }

    @Override
    public void a6(int i) {
        super.a6(i);
        getHintField().a6(i);
    }

    @Override
    public void m5(int i) {
        super.m5(i);
        g0 c = getHintField();
        if (c.A6() != 0) {
            c.m5(r1());
        } else {
            c.m5(c.P1());
        }
    }

    @Override
    public void o(z y) {
        if (isHintVisible()) {
            layoutHint(y);
        } else {
            super.o(y);
        }
    }

    @Override
    public void z5(int i) {
        super.z5(i);
        g0 c = getHintField();
        if (c.A6() != 0) {
            c.m5(r1());
        } else {
            c.m5(c.P1());
        }
    }

}
