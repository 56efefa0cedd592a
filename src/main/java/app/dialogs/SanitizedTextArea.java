package app.dialogs;

import b.a.q.x0;
import b.a.r.l;

public class SanitizedTextArea extends x0 {
    public SanitizedTextArea() {
    }

    /**
     * Only text set through this method is changed; text passed to the constructors is kept as
     * given.
     */
    @Override
    public void z7(String text) {
        // replace apostrophes with backticks before setting the text
        text = (text != null) ? l.a(text, "'", "`") : text;
        super.z7(text);
    }

    public SanitizedTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
    }

    public SanitizedTextArea(int rows, int columns) {
        super(rows, columns);
    }
}
