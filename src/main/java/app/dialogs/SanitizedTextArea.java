/*
 * TextArea counterpart of the sanitized field: setText turns each apostrophe into a backtick and
 * passes null through, and Dialogs uses it for the read-only message body of its prompts.
 */
package app.dialogs;

import com.codename1.ui.TextArea;
import com.codename1.util.StringUtil;

public class SanitizedTextArea extends TextArea {
    public SanitizedTextArea() {
    }

    @Override
    public void setText(String text) {
        // replace apostrophes with backticks before setting the text
        text = (text != null) ? StringUtil.replaceAll(text, "'", "`") : text;
        super.setText(text);
    }

    public SanitizedTextArea(String text, int rows, int columns) {
        super(text, rows, columns);
    }

    public SanitizedTextArea(int rows, int columns) {
        super(rows, columns);
    }
}
