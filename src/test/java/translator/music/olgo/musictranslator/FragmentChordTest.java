/*
 * Checks FragmentChord at two levels: its static parts (noteOf, chord, spectrum, tones) directly
 * on synthetic frames, and its listening, capture and saving through the running MainActivity fed
 * with sound built by TestApp.tone at the note frequencies below. Button presses go through click,
 * which idles the main looper so posted UI work is done before assertions. Results from the
 * background listening thread are awaited with TestApp.waitFor. The files under AudioRecorder are
 * then read back to check the take.
 */
package translator.music.olgo.musictranslator;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FragmentChordTest {
    /**
     * Runs after each test so the next one starts with a fresh app.
     */
    @After
    public void closeApp() {
        TestApp.stop();
    }

    /**
     * Note frequencies in Hz. With 4096-sample frames at 44100 Hz a bin is about 10.77 Hz wide, so
     * A4 falls at 440 / 10.77 ≈ 40.9, bin 41, as asserted below.
     */
    static final double A4 = 440, C4 = 261.63, E4 = 329.63, G4 = 392;

    /**
     * Same folder as FragmentChord's files: AudioRecorder under external storage.
     */
    static File recorder(String name) {
        return new File(Environment.getExternalStorageDirectory(), "AudioRecorder/" + name);
    }

    static TextView text(MainActivity activity, int id) {
        return (TextView) activity.findViewById(id);
    }

    static FragmentRecording recordingFragment(MainActivity activity) {
        return (FragmentRecording) activity.getFragmentManager().findFragmentByTag("recording");
    }

    static void click(MainActivity activity, int id) {
        click(activity.findViewById(id));
    }

    /**
     * Idling after the click runs whatever the click posted before the caller asserts.
     */
    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Record, then Set with the setup screen's defaults: a free-tempo take. */
    static void record(MainActivity activity) {
        click(activity, R.id.btnRecording);
        click(activity, R.id.btnSetRecording);
    }

    /** A take of the given sound: Record, Set, Start, until the staff holds a tone of the chord, Stop, End. */
    static FragmentRecording take(MainActivity activity, final String chord) throws Exception {
        record(activity);
        click(activity, R.id.btnStart);
        final FragmentRecording fr = recordingFragment(activity);
        // Waits until the staff adapter exists and its newest tone has the expected chord. The
        // tones arrive from the listening thread via the UI thread, so a plain check could run too
        // early.
        TestApp.waitFor(() -> fr.adapter != null && fr.adapter.list.get(fr.adapter.list.size() - 1).chord.equals(chord));
        click(activity, R.id.btnStop);
        click(activity, R.id.btnEnd);
        return fr;
    }

    static String notes(TonesObject t) {
        return t.bass + " " + t.strongest + " " + t.others;
    }

    /**
     * A frame is copied to exactly FRAME samples below, so bins are numbered as the app numbers
     * them.
     */
    @Test
    public void rulesNameBinsSharedBinsAndChords() {
        assertEquals("A4", FragmentChord.noteOf(41));
        assertEquals("C8", FragmentChord.noteOf(388));
        // Bin 3 is about 32 Hz, below every named note.
        assertNull(FragmentChord.noteOf(3));
        // where two names share a bin, the first in Tones wins
        assertEquals("B2", FragmentChord.noteOf(12));
        assertEquals("B4", FragmentChord.noteOf(47));
        assertEquals("C", FragmentChord.chord(Arrays.asList("C4", "E4", "G4")));
        // Octave digits are stripped: A is root 9, its fifth (9+7)%12 = 4 is E, and no major third
        // Db is held, but the minor third (9+3)%12 = 0 is C, giving "Am".
        assertEquals("Am", FragmentChord.chord(Arrays.asList("A3", "C4", "E5")));
        assertEquals("Db", FragmentChord.chord(Arrays.asList("Db4", "F4", "Ab5")));
        // No fifth is present, so no triad is found.
        assertEquals("", FragmentChord.chord(Arrays.asList("C4", "E4")));

        short[] frame = Arrays.copyOf(TestApp.tone(1, 3000, C4, E4, G4), FragmentChord.FRAME);
        TonesObject t = FragmentChord.tones(FragmentChord.spectrum(frame), FragmentChord.MIN_LEVEL);
        assertEquals("C4", t.bass);
        assertEquals("C", t.chord);
        assertEquals(t.strongest, t.melody);
        // Compared as sets because which of the three is strongest, and so the order of bass,
        // strongest and others, depends on the peak sizes.
        assertEquals(new HashSet<>(Arrays.asList("C4", "E4", "G4")),
                new HashSet<>(Arrays.asList((t.bass + " " + t.strongest + " " + t.others).split(" "))));
    }

    @Test
    public void silenceAndTheRoomsLevelNameNothing() throws Exception {
        // A silent frame has every magnitude 0, never above the threshold, so nothing is named.
        assertNull(FragmentChord.tones(FragmentChord.spectrum(new short[FragmentChord.FRAME]), FragmentChord.MIN_LEVEL));
        // a hum heard during the countdown is room noise: after it, a hum under that level is not named
        short[] loud = TestApp.tone(4, 4000, A4), quiet = TestApp.tone(6, 3000, A4);
        short[] sound = Arrays.copyOf(loud, loud.length + quiet.length);
        System.arraycopy(quiet, 0, sound, loud.length, quiet.length);
        MainActivity activity = TestApp.start(sound).get();
        // About 4 s of real and looper time, long enough for the countdown to finish and the
        // threshold to be set.
        for (int i = 0; i < 40; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // The noise fragment is gone, so the room's level is now the threshold.
        assertNull(activity.getFragmentManager().findFragmentByTag("noise"));
        Thread.sleep(1500);
        ShadowLooper.idleMainLooper();
        assertEquals("", text(activity, R.id.tvTone).getText().toString());
        // The same quiet tone is named against MIN_LEVEL alone. Its absence on screen therefore
        // comes from the raised threshold, not from the tone being too faint.
        assertEquals("A4", FragmentChord.tones(FragmentChord.spectrum(Arrays.copyOf(quiet, FragmentChord.FRAME)), FragmentChord.MIN_LEVEL).strongest);
    }

    @Test
    public void listeningNamesToneThenChord() throws Exception {
        final short[] a4 = TestApp.tone(3, 8000, A4), chord = TestApp.tone(4, 5000, C4, E4, G4);
        short[] sound = Arrays.copyOf(a4, a4.length + chord.length);
        System.arraycopy(chord, 0, sound, a4.length, chord.length);
        final MainActivity activity = TestApp.idle(sound);
        // The single A4 is named first, then the C major triad that follows it in the sound.
        TestApp.waitFor(() -> text(activity, R.id.tvTone).getText().toString().equals("A4"));
        TestApp.waitFor(() -> text(activity, R.id.tvChord).getText().toString().equals("C"));
        click(activity, R.id.btnStop);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlStart).getVisibility());
    }

    @Test
    public void takePutsTonesOnTheStaffAndWritesTheWav() throws Exception {
        final short[] a4 = TestApp.tone(3, 8000, A4), chord = TestApp.tone(4, 5000, C4, E4, G4);
        short[] sound = Arrays.copyOf(a4, a4.length + chord.length);
        System.arraycopy(chord, 0, sound, a4.length, chord.length);
        MainActivity activity = TestApp.idle(sound);
        FragmentRecording fr = take(activity, "C");
        List<TonesObject> tones = fr.adapter.list;
        assertEquals("A4", tones.get(0).melody);
        assertEquals(0.0, tones.get(0).sec, 0);
        assertEquals("", tones.get(0).others);
        // a steady sound is one tone, however many frames hold it
        for (int i = 1; i < tones.size(); i++)
            assertFalse(notes(tones.get(i)).equals(notes(tones.get(i - 1))));
        assertTrue(tones.get(tones.size() - 1).sec > 0);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlSeek).getVisibility());
        click(fr.getView().findViewById(R.id.btnPlay));
        assertTrue(fr.mediaPlayer.isPlaying());

        byte[] wav = Files.readAllBytes(recorder(FragmentChord.TEMP_WAV).toPath());
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // Bytes 40–43 of the 44-byte header hold the data size, little-endian.
        int dataSize = (wav[40] & 0xff) | (wav[41] & 0xff) << 8 | (wav[42] & 0xff) << 16 | (wav[43] & 0xff) << 24;
        assertEquals(wav.length - 44, dataSize);
        // The WAV carries the whole raw capture.
        assertEquals(recorder(FragmentChord.TMP_FILE).length(), dataSize);
        // Capture is written in whole frames of 4096 samples × 2 bytes, so the size is a multiple
        // of 8192.
        assertEquals(0, dataSize % (FragmentChord.FRAME * 2));
        assertTrue(dataSize / 2 > FragmentChord.RATE * tones.get(tones.size() - 1).sec);
        // The player's length is samples over rate. For example, 20 frames are 81920 samples, or
        // about 1.858 s.
        assertEquals(dataSize / 2 / (double) FragmentChord.RATE, fr.maxDuration, 0.001);
    }

    @Test
    public void saveWritesTheTonesAndTheSound() throws Exception {
        MainActivity activity = TestApp.idle(TestApp.tone(6, 5000, A4, C4, E4));
        FragmentRecording fr = take(activity, "Am");
        click(activity, R.id.btnSave);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.etSaveAs)).setText("idea");
        dialog.findViewById(R.id.btnSave).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Saved in AudioRecorder folder\nName: idea", ShadowToast.getTextOfLatestToast());
        assertFalse(recorder(FragmentChord.TMP_FILE).exists());

        // Both files are written by writeWav from the same raw capture, so they must match byte
        // for byte.
        assertArrayEquals(Files.readAllBytes(recorder(FragmentChord.TEMP_WAV).toPath()),
                Files.readAllBytes(recorder("idea.wav").toPath()));
        // The saved text is a JSON array: a first object of take settings, then one object per
        // staff tone in order, hence the + 1.
        JSONArray json = new JSONArray(new String(Files.readAllBytes(recorder("idea.txt").toPath()), "UTF-8"));
        assertTrue(json.getJSONObject(0).getBoolean("free"));
        assertEquals(fr.adapter.list.size() + 1, json.length());
        for (int i = 0; i < fr.adapter.list.size(); i++) {
            TonesObject t = fr.adapter.list.get(i);
            JSONObject saved = json.getJSONObject(i + 1);
            assertEquals(t.melody, saved.getString("melody"));
            assertEquals(t.chord, saved.getString("chord"));
            assertEquals(t.sec, saved.getDouble("sec"), 0);
        }
    }

    @Test
    public void cancelDropsTheTakeAndEndWithoutStartGoesBack() throws Exception {
        MainActivity activity = TestApp.idle(TestApp.tone(20, 8000, A4));
        record(activity);
        click(activity, R.id.btnStart);
        // Gives the capture time to take in a few frames before Stop writes the temporary WAV.
        Thread.sleep(500);
        click(activity, R.id.btnStop);
        assertTrue(recorder(FragmentChord.TEMP_WAV).exists());
        click(activity, R.id.btnCancel);
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(recordingFragment(activity));
        assertFalse(recorder(FragmentChord.TEMP_WAV).exists());
        assertFalse(recorder(FragmentChord.TMP_FILE).exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRecording).getVisibility());
        // After Cancel, listening is back on and names the tone again.
        TestApp.waitFor(() -> text(activity, R.id.tvTone).getText().toString().equals("A4"));

        // End before Start also leaves the recording screen.
        record(activity);
        click(activity, R.id.btnEnd);
        assertNull(recordingFragment(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlRecording).getVisibility());
    }

    @Test
    public void recordIsRefusedOnceThreeTakesAreSaved() throws Exception {
        FragmentShowFilesTest.take("one", 1, "A4@0.0");
        FragmentShowFilesTest.take("two", 1, "A4@0.0");
        MainActivity activity = TestApp.idle(new short[0]);
        // the temporary files of a take are no saved idea
        Files.write(recorder(FragmentChord.TMP_FILE).toPath(), new byte[8]);
        Files.write(recorder(FragmentChord.TEMP_WAV).toPath(), new byte[8]);
        click(activity, R.id.btnRecording);
        // With two saved takes the setup screen still opens.
        assertEquals(View.VISIBLE, activity.getFragmentManager().findFragmentByTag("setRecording").getView().getVisibility());
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        FragmentShowFilesTest.take("three", -1, "A4@0.0");
        click(activity, R.id.btnRecording);
        // Once a third take is saved, Record opens no setup screen and shows the limit dialog
        // instead.
        assertNull(activity.getFragmentManager().findFragmentByTag("setRecording"));
        assertEquals("You have reached the limit of your saved ideas, if you want to continue, delete some of these ideas",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv1)).getText().toString());
    }

    @Test
    public void setupScreenSetPassesItsChoicesAndCancelGivesRecordBack() {
        MainActivity activity = TestApp.idle(new short[0]);
        click(activity, R.id.btnRecording);
        // Record stays disabled while the setup screen is open, and Cancel enables it again.
        assertFalse(activity.findViewById(R.id.btnRecording).isEnabled());
        click(activity.getFragmentManager().findFragmentByTag("setRecording").getView().findViewById(R.id.btnCancel));
        assertNull(activity.getFragmentManager().findFragmentByTag("setRecording"));
        assertTrue(activity.findViewById(R.id.btnRecording).isEnabled());

        click(activity, R.id.btnRecording);
        ((CheckBox) activity.findViewById(R.id.cbAutoDetect)).setChecked(true);
        ((NumberPicker) activity.findViewById(R.id.npTempo)).setValue(120);
        ((NumberPicker) activity.findViewById(R.id.npBeat)).setValue(3);
        ((EditText) activity.findViewById(R.id.etInstrument)).setText("Piano");
        click(activity, R.id.btnSetRecording);
        FragmentRecording fr = recordingFragment(activity);
        assertNull(activity.getFragmentManager().findFragmentByTag("setRecording"));
        assertFalse(fr.freeTempo);
        assertTrue(fr.checked);
        assertEquals(120, fr.tempo);
        assertEquals(3, fr.beat);
        assertEquals("Piano", fr.instrument);
        FragmentChord chord = (FragmentChord) activity.getFragmentManager().findFragmentByTag("chord");
        // FragmentChord keeps the tempo too; recording() is the only method that stores it.
        assertEquals(120, chord.tempo);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.rlEnd).getVisibility());
    }
}
