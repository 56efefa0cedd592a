/*
 * A multi-line button that shows the given title and, each time it is pressed, hands its audio
 * file name to AudioPlayerForm.playAudio.
 */
package emc.userapp.jobs.forms;

import app.ui.media.AudioPlayerForm;

import com.codename1.components.MultiButton;
import com.codename1.ui.events.ActionEvent;
import com.codename1.ui.events.ActionListener;

public class ActionButton extends MultiButton {

	
	public ActionButton(String title,String audioFile){
		super(title);
		
		// play the audio file when the button is pressed
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ev) {
				AudioPlayerForm.playAudio(audioFile);
			}
		});
	
	}
}
