/*
 * Writes WAV files under the Capture folder with attachment rows linked to a job. It deletes one
 * file and checks that the list from "Select" shows only the note whose file remains. Tapping that
 * note should open the Media Player at "00:00 of 00:03", matching the three-second tone written
 * for it.
 */
package emc.userapp.jobs.forms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import app.session.AppBootstrap;
import app.store.DataUtils;
import emc.userapp.Cn1;
import emc.userapp.tables.Attachments;
import emc.userapp.tables.Jobs;
import java.io.ByteArrayInputStream;
import java.io.OutputStream;
import java.util.Date;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import org.junit.Test;

import com.codename1.io.FileSystemStorage;

/** A job's voice notes listed (VoiceNotesListScreen, the Voice Notes screen's "Select") and one played. */
public class VoiceNotesListScreenTest {

    /** A voice note of the job as VoiceNoteCaptureScreen leaves it: a WAV of a tone in Capture and its attachment row. */
    public static Attachments storedVoiceNote(Jobs job, String name, int seconds) throws Throwable {
        // Puts the file directly under base folder + "Capture", which satisfies the prefix
        // VoiceNoteCaptureScreenTest checks for recorded notes.
        String path = DataUtils.getBaseFolder() + "Capture" + FileSystemStorage.getInstance().getFileSystemSeparator() + name;
        // 8000 samples per second, 2 bytes per sample, mono: 3 seconds gives 48000 bytes, or 24000
        // samples.
        byte[] pcm = new byte[8000 * 2 * seconds];
        for (int i = 0; i < pcm.length / 2; i++) {
            // A 440 Hz sine at amplitude 8000, well inside the 16-bit range, so the cast to short
            // never wraps.
            short v = (short) (8000 * Math.sin(i * 2 * Math.PI * 440 / 8000));
            // Low byte first, as the AudioFormat below declares little-endian (bigEndian false).
            pcm[2 * i] = (byte) v;
            pcm[2 * i + 1] = (byte) (v >> 8);
        }
        try (OutputStream out = FileSystemStorage.getInstance().openOutputStream(path)) {
            // The length is given in frames; a 16-bit mono frame is 2 bytes, hence pcm.length / 2.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), new AudioFormat(8000, 16, 1, true, false), pcm.length / 2),
                    AudioFileFormat.Type.WAVE, out);
        }
        Attachments note = new Attachments();
        note.jobRecordId.set(job.recordId.value);
        note.attachmentFilePath.set(path);
        note.type.set("VN");
        AppBootstrap.getDatabase().save(note);
        return note;
    }

    private static String label(Attachments note) {
        return "Voice" + note.recordId.value + ":" + DataUtils.formatTime((Date) note.createdTime.value);
    }

    @Test
    public void notesWithTheirFileAreListedAndOnePlays() throws Throwable {
        Cn1.startApp("DEMO");
        Cn1.login("ben.mechanic@demo.test", "ben-pass");
        Jobs job = PreventativeMenuTest.job("FL-001", "Check forks", "Open");
        Attachments kept = storedVoiceNote(job, "1.wav", 3);
        Attachments gone = storedVoiceNote(job, "2.wav", 3);
        // The row stays but its file is gone, which is the case the list should leave out.
        FileSystemStorage.getInstance().delete((String) gone.attachmentFilePath.value);
        Cn1.tap("Preventative");
        Cn1.tap("Check forks");
        Cn1.tap("Voice");

        Cn1.tap("Select");
        Cn1.await(label(kept));
        assertNull(Cn1.find(label(gone)));

        Cn1.tap(label(kept));
        Cn1.await("00:00 of 00:03");
        assertEquals("Media Player", Cn1.title());
    }
}
