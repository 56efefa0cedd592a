package emc.userapp.jobs.forms;

import app.ui.media.AudioPlayerForm;

public class ActionButton extends b.a.f.g {

	
	/**
	 * The file name is handed to the player unchanged on every press.
	 */
	public ActionButton(String title,String audioFile){
		super(title);
		
		// play the audio file when the button is pressed
		r8(new b.a.q.e1.b_2() {
			@Override
			public void F(b.a.q.e1.a_2 ev) {
				AudioPlayerForm.playAudio(audioFile);
			}
		});
	
	}
}
