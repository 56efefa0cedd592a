/*
 * A button in a ToggleGroup that shows one image when selected and another when not. Clicking it
 * selects it and passes it to the owning group.
 */
package app.ui.layout;

import com.codename1.ui.Button;
import com.codename1.ui.Image;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

public class ToggleButton extends Button implements ActionListener<ActionEvent> {

	private ToggleGroup owner;
	private Image activeContent;
	private Image inactiveContent;
	
	private int index;
	
	private boolean selected;
	
	public ToggleButton(ToggleGroup owner, Image activeContent, 
			Image inactiveContent, int index) {
		super(inactiveContent);
		
		this.owner = owner;
		this.activeContent = activeContent;
		this.inactiveContent = inactiveContent;
		this.index = index;
		
		// Every click runs setSelected(true), even on an already selected button, so the owner is
		// notified again.
		this.addActionListener(this);
	}
	
	public int getIndex() {return index;}
	
	@Override
	public void actionPerformed(ActionEvent event) {
		this.setSelected(true);
	}
	
	public void setSelected(boolean s) { 
		selected = s;
		
		if(selected) {
			setIcon(activeContent);
			// Only selecting notifies the owner, while deselecting just swaps back to the inactive
			// image.
			owner.select(this);
		} else {
			setIcon(inactiveContent);
		}
	}

}
