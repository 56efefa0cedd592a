/*
 * TextField whose setText swaps every apostrophe for a backtick, so "it's" is stored as "it`s"; a
 * null text is passed on unchanged.
 */
package app.dialogs;

import com.codename1.ui.TextField;
import com.codename1.util.StringUtil;

public class SanitizedTextField extends TextField {
    public SanitizedTextField() {
    }

    @Override
    public void setText(String text) {
        // replace apostrophes with backticks before setting the text
        text = (text != null) ? StringUtil.replaceAll(text, "'", "`") : text;
        super.setText(text);
    }

    public SanitizedTextField(String text) {
        super(text);
    }
}
