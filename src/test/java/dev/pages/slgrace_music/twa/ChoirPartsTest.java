package dev.pages.slgrace_music.twa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaFormat;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class ChoirPartsTest {
    private static final int[] MELODY = {60, 62, 64, 65, 67, 69, 71, 72, 67, 64, 62, 60};
    private final Context app = Host.app();

    /** A sung line as the decoder gives it: 44.1 kHz mono 16-bit, each note 0.5 s with 0.1 s rests. */
    private File recording(String name, double seconds, int... notes) throws Exception {
        File f = new File(app.getFilesDir(), name);
        Files.write(f.toPath(), name.getBytes());
        int rate = 44100, per = (int) (rate * 0.6), n = notes.length > 0 ? notes.length * per : (int) (seconds * rate);
        ByteBuffer pcm = ByteBuffer.allocate(n * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < n; i++) {
            int k = i / per;
            double hz = notes.length > 0 ? 440 * Math.pow(2, (notes[k] - 69) / 12.0) : 440;
            boolean rest = notes.length > 0 && i % per >= rate * 0.5;
            pcm.putShort((short) (rest ? 0 : 16000 * Math.sin(2 * Math.PI * hz * i / rate)));
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(f.getAbsolutePath()), MediaFormat.createAudioFormat("audio/raw", rate, 1), pcm.array());
        return f;
    }

    @Test public void melodyIsTranscribedKeyedAndHarmonized() throws Exception {
        File f = recording("hymn.raw", 0, MELODY);
        List<Integer> stages = new ArrayList<>();
        ChoirParts.Sheet s = ChoirParts.analyze(f, "song7_" + f.length(), stages::add);
        assertEquals("C major", s.keyName);
        assertEquals(MELODY.length, s.notes.size());
        for (int i = 0; i < MELODY.length; i++) {
            ChoirParts.Note n = s.notes.get(i);
            assertEquals(MELODY[i], n.midi);
            assertTrue(n.alto >= 55 && n.alto <= 74 && n.tenor >= 48 && n.tenor <= 67 && n.tenor < n.alto);
        }
        assertEquals(List.of(0, 1, 2), stages);

        ChoirParts.saveSheet(app, s);
        ChoirParts.Sheet back = ChoirParts.loadSheet(app, s.songKey, f.length());
        assertEquals(s.keyName, back.keyName);
        assertEquals(s.bpm, back.bpm, 0);
        for (int i = 0; i < MELODY.length; i++) {
            assertEquals(s.notes.get(i).alto, back.notes.get(i).alto);
            assertEquals(s.notes.get(i).tenor, back.notes.get(i).tenor);
            assertEquals(s.notes.get(i).onset, back.notes.get(i).onset, 0);
        }
        assertNull(ChoirParts.loadSheet(app, s.songKey, f.length() + 1));

        File wav = ChoirParts.partFile(app, s.songKey, 1);
        assertTrue(ChoirParts.renderMix(wav, s, new int[]{0, 1, 2}, new double[]{1, 0.8, 0.8}));
        ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(wav.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        int data = (int) wav.length() - 44;
        assertEquals("RIFF", new String(h.array(), 0, 4));
        assertEquals(36 + data, h.getInt(4));
        assertEquals("WAVEfmt ", new String(h.array(), 8, 8));
        assertEquals(16, h.getInt(16));
        assertEquals(1, h.getShort(20));
        assertEquals(1, h.getShort(22));
        assertEquals(22050, h.getInt(24));
        assertEquals(44100, h.getInt(28));
        assertEquals(2, h.getShort(32));
        assertEquals(16, h.getShort(34));
        assertEquals("data", new String(h.array(), 36, 4));
        assertEquals(data, h.getInt(40));
    }

    @Test public void tooShortOrTooFewNotesGivesNoSheet() throws Exception {
        assertNull(ChoirParts.analyze(recording("short.raw", 0.4), "k1", null));
        assertNull(ChoirParts.analyze(recording("two.raw", 0, 60, 64), "k2", null));
    }

    @Test public void namesKeysAndSolfege() throws Exception {
        File f = new File(app.getFilesDir(), "my hymn.mp3");
        Files.write(f.toPath(), new byte[1234]);
        Song s = new Song();
        s.id = 7;
        assertEquals("song7_1234", ChoirParts.cacheKeyFor(s, f));
        assertEquals("filemy_hymn.mp3_1234", ChoirParts.cacheKeyFor(null, f));
        assertEquals("C4", ChoirParts.noteName(60));
        assertEquals("A#3", ChoirParts.noteName(58));
        assertEquals("Mi", ChoirParts.solfegeOf(64, 0, false));
        assertEquals("Mi", ChoirParts.solfegeOf(63, 0, true));
        assertEquals("Do#", ChoirParts.solfegeOf(61, 0, false));
    }
}
