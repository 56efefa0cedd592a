package app.dialogs;

import b.a.q.y0;
import b.a.r.l;

public class SanitizedTextField extends y0 {
    public SanitizedTextField() {
    }

    /**
     * Apostrophes become backticks on every set; null passes through so the field can still be
     * cleared.
     */
    @Override
    public void z7(String text) {
        // replace apostrophes with backticks before setting the text
        text = (text != null) ? l.a(text, "'", "`") : text;
        super.z7(text);
    }

    public SanitizedTextField(String text) {
        super(text);
    }
}
