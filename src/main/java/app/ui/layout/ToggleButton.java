package app.ui.layout;

import b.a.q.b0;
import b.a.q.f;

public class ToggleButton extends f implements b.a.q.e1.b_2<b.a.q.e1.a_2> {

	private ToggleGroup owner;
	private b0 activeContent;
	private b0 inactiveContent;
	
	private int index;
	
	private boolean selected;
	
	public ToggleButton(ToggleGroup owner, b0 activeContent, 
			b0 inactiveContent, int index) {
		super(inactiveContent);
		
		this.owner = owner;
		this.activeContent = activeContent;
		this.inactiveContent = inactiveContent;
		this.index = index;
		
		// The button listens to its own events, so a press always selects it and never deselects
		// it.
		this.e7(this);
	}
	
	public int getIndex() {return index;}
	
	@Override
	public void F(b.a.q.e1.a_2 event) {
		this.setSelected(true);
	}
	
	public void setSelected(boolean s) { 
		selected = s;
		
		if(selected) {
			r(activeContent);
			// Selecting notifies the owner; deselecting does not, so the owner is told only about
			// the newly chosen button.
			owner.select(this);
		} else {
			r(inactiveContent);
		}
	}

}
