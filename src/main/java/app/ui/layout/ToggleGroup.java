package app.ui.layout;

import com.codename1.ui.Component;
import com.codename1.ui.Container;

/**
 * Container for a row of ToggleButtons; selecting one deselects the others.
 */
public class ToggleGroup extends Container {

	public void select(ToggleButton selected) {
		// Walks only the direct children, and only those that are ToggleButtons. The selected
		// button's own state is not set here.
		for (Component c : this) {
			if (c != selected && c instanceof ToggleButton) {
				((ToggleButton) c).setSelected(false);
			}
		}
	}

}
