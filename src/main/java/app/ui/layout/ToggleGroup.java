package app.ui.layout;

/**
 * Container for a row of ToggleButtons; selecting one deselects the others.
 */
public class ToggleGroup extends b.a.q.q {

	public void select(ToggleButton selected) {
		for (b.a.q.n c : this) {
			if (c != selected && c instanceof ToggleButton) {
				((ToggleButton) c).setSelected(false);
			}
		}
	}

}
