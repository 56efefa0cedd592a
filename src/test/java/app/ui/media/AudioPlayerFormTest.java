package app.ui.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataUtils;
import emc.userapp.Cn1;
import emc.userapp.jobs.forms.PreventativeMenuTest;
import emc.userapp.jobs.forms.VoiceNotesListScreenTest;
import emc.userapp.tables.Attachments;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;

import com.codename1.ui.Button;
import com.codename1.ui.Display;
import com.codename1.ui.Label;

/** The "Media Player" a job's voice note opens (AudioPlayerForm.playAudio, from the voice notes list). */
public class AudioPlayerFormTest {

    /** The pixels of the theme image as the player scales it for its buttons. */
    private static int[] icon(String name) throws Exception {
        // The icon is scaled to the width the player uses (a sixth of the display), so comparing
        // pixels tells which icon a button shows.
        return Cn1.get(() -> DataUtils.scaleImage(AppBootstrap.getThemeResources().getImage(name), Display.getInstance().getDisplayWidth() / 6, 0).getRGB());
    }

    /** The player's "mm:ss of mm:ss" label. */
    private static String time() throws Exception {
        // Throws NoSuchElementException if no label contains " of ", which means the player is not
        // showing.
        return Cn1.get(() -> Cn1.all(Label.class).stream().filter(l -> String.valueOf(l.getText()).contains(" of ")).findFirst().get().getText());
    }

    @Test
    public void playPlaysAndShowsPauseThenPausesAndShowsPlay() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        // a minute: the tests' sound device plays in real time, and the steps below end well within it
        Attachments note = VoiceNotesListScreenTest.storedVoiceNote(PreventativeMenuTest.job("FL-001", "Check forks", "Open"), "1.wav", 60);
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Voice");
        Cn1.tap("Select");
        // The list labels each note "Voice<recordId>:<creation time>", so the label is built from
        // the stored row.
        Cn1.tap("Voice" + note.recordId.value + ":" + DataUtils.formatTime((Date) note.createdTime.value));
        Cn1.await("00:00 of 01:00");
        // the icon-only buttons: Play/Pause, then Stop
        List<Button> buttons = new ArrayList<>();
        for (Button b : Cn1.all(Button.class)) {
            // Only icon buttons with the plain "Button" UIID are kept, and Play/Pause comes first
            // in component order.
            if ("Button".equals(b.getUIID()) && b.getIcon() != null) {
                buttons.add(b);
            }
        }
        Button play = buttons.get(0);
        assertArrayEquals(icon("Play.png"), Cn1.get(() -> play.getIconFromState().getRGB()));

        Cn1.touch(play);
        assertArrayEquals(icon("pause.png"), Cn1.get(() -> play.getIconFromState().getRGB()));
        // Waits up to 20 s for the clock to leave 00:00. This shows that playback runs, not only
        // that the icon changed.
        for (long end = System.currentTimeMillis() + 20000; time().equals("00:00 of 01:00"); ) {
            assertTrue("not playing", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }

        Cn1.touch(play);
        assertArrayEquals(icon("Play.png"), Cn1.get(() -> play.getIconFromState().getRGB()));
        String at = time();
        // An unchanged label after two seconds shows that the pause held, since a running clock
        // would have moved.
        Thread.sleep(2000);
        assertEquals(at, time());
    }
}
