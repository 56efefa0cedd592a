/*
 * Records a voice note from a job's Voice Notes screen, then polls the database until an
 * attachment row appears. It checks that row's type, job link and WAV path, and that the file
 * lasts over half a second. It ends by waiting for the note's label on the Voice Notes screen.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.session.AppBootstrap;
import app.store.DataUtils;
import app.store.QueryBuilder;
import c.a.a.i.e.sql.StatementType;
import emc.userapp.Cn1;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import java.io.BufferedInputStream;
import java.util.List;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;

/** A voice note recorded for a job (VoiceNoteCaptureScreen, the job screen's "Voice Notes"). */
public class VoiceNoteCaptureScreenTest {

    @Test
    public void recordingIsKeptInCaptureAndListedAsTheJobsVoiceNote() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Jobs job = PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Voice");

        Cn1.tap("Capture");
        Cn1.record(1000);

        List<Attachments> notes;
        // Re-queries every Attachments row every 100 ms until one exists; past the 20 s deadline
        // the assertion fails, and its message holds the texts on screen at that moment.
        for (long end = System.currentTimeMillis() + 20000; (notes = AppBootstrap.getDatabase().queryList(new QueryBuilder(StatementType.SELECT, Attachments.class), Attachments.class)).isEmpty(); ) {
            assertTrue("no voice note saved, showing " + Cn1.texts(), System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
        // Counts all attachment rows, not only this job's, so any row left in the database
        // beforehand makes this fail.
        assertEquals(1, notes.size());
        assertEquals("VN", notes.get(0).type.value);
        // The two ids are compared as doubles with zero tolerance, so an Integer id and a
        // differently typed stored number still match when equal.
        assertEquals(((Integer) job.recordId.value).doubleValue(), ((Number) notes.get(0).jobRecordId.value).doubleValue(), 0);
        String path = (String) notes.get(0).attachmentFilePath.value;
        assertTrue(path, path.startsWith(DataUtils.getBaseFolder() + "Capture") && path.endsWith(".wav"));
        try (AudioInputStream wav = AudioSystem.getAudioInputStream(new BufferedInputStream(FileSystemStorage.getInstance().openInputStream(path)))) {
            // Duration is frames over frame rate: 8000 frames at 8000 frames per second gives 1.0
            // s, which passes the 0.5 s floor.
            float seconds = wav.getFrameLength() / wav.getFormat().getFrameRate();
            assertTrue("recorded " + seconds + " s", seconds > 0.5);
        }
        // The label is "Voice", the note's recordId, a colon and its formatted createdTime, the
        // same form VoiceNotesListScreenTest.label builds.
        Cn1.await("Voice" + notes.get(0).recordId.value + ":" + DataUtils.formatTime((java.util.Date) notes.get(0).createdTime.value));
        assertEquals("Voice Notes", Cn1.title());
    }
}
