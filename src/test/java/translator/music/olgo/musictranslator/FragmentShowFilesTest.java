/*
 * Robolectric tests of the file list screen. Each test writes takes into the recorder folder with
 * take: a JSON tone list, plus a silent WAV when asked. It opens the list through the open button,
 * then checks listing, opening a take into the recording screen, playback, deletion by long press
 * or swipe, export and back navigation. The static helpers work together: open waits for the list
 * adapter before returning, row maps a take name to its laid-out child view, and answer and
 * message act on whichever dialog was shown last. The @After step stops the activity that TestApp
 * started, so each test begins with a fresh app and microphone thread.
 */
package translator.music.olgo.musictranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static translator.music.olgo.musictranslator.FragmentChordTest.click;
import static translator.music.olgo.musictranslator.FragmentChordTest.recorder;
import static translator.music.olgo.musictranslator.FragmentChordTest.recordingFragment;
import static translator.music.olgo.musictranslator.FragmentChordTest.text;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class FragmentShowFilesTest {
    /**
     * Runs after each test, pass or fail, so the activity and microphone thread started by TestApp
     * end before the next test starts its own.
     */
    @After
    public void closeApp() {
        TestApp.stop();
    }

    /**
     * First element of a saved take's JSON array, a settings object; take writes the tone objects
     * after it and closes the array.
     */
    static final String HEADER = "[{\"free\":true,\"checked\":false,\"tempo\":0,\"beat\":0,\"instrument\":\"\"}";

    /** A take as the app saves it: its tones as melody@sec, and a WAV of the given seconds unless negative. */
    static void take(String name, double seconds, String... tones) throws IOException {
        // The folder may not exist in a fresh test run, and both file writes below need it;
        // recorder("") is used here as the folder itself.
        recorder("").mkdirs();
        StringBuilder json = new StringBuilder(HEADER);
        for (String t : tones) {
            String[] p = t.split("@");
            // The melody is also written as the strongest tone, and chord and min are left empty
            // and 0.
            json.append(",{\"chord\":\"\",\"melody\":\"").append(p[0]).append("\",\"min\":0,\"sec\":")
                    .append(p[1]).append(",\"strongest\":\"").append(p[0]).append("\"}");
        }
        Files.write(recorder(name + ".txt").toPath(), (json + "]").getBytes("UTF-8"));
        // A negative length leaves the take with its .txt file only, as the nowav take in the
        // first test needs.
        if (seconds < 0)
            return;
        // Bytes of 16-bit mono samples: the cast drops any partial sample before doubling, so size
        // stays even; 1.5 seconds gives (int)(1.5*RATE) samples times 2 bytes.
        int size = (int) (seconds * FragmentChord.RATE) * 2;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeBytes("RIFF");
        // WAV fields are little-endian, but DataOutputStream writes big-endian, hence
        // reverseBytes; 36 + size is the RIFF size, the 44-byte header less the 8 bytes of "RIFF"
        // and this field.
        out.writeInt(Integer.reverseBytes(36 + size));
        out.writeBytes("WAVEfmt ");
        // The fmt chunk: length 16, then PCM format 1 and 1 channel packed in one int, sample
        // rate, byte rate RATE*2, then block align 2 and 16 bits per sample packed in the last
        // int.
        for (int v : new int[]{16, 0x10001, FragmentChord.RATE, FragmentChord.RATE * 2, 0x100002})
            out.writeInt(Integer.reverseBytes(v));
        out.writeBytes("data");
        // TestApp.durationMs divides this data size at byte 40 by the byte rate at byte 28, so a
        // 1.5 second take reads back as 1500 ms when 1.5*RATE is whole.
        out.writeInt(Integer.reverseBytes(size));
        // All-zero samples: only the length matters for the duration checks, not any sound.
        out.write(new byte[size]);
        Files.write(recorder(name + ".wav").toPath(), bytes.toByteArray());
    }

    /**
     * Opens the list the way a user does. The adapter is not there at once, so waitFor keeps
     * running the UI thread until it is; the last idle lets the rows lay out.
     */
    static FragmentShowFiles open(MainActivity activity) throws Exception {
        click(activity, R.id.btnOpenFile);
        final FragmentShowFiles fsf = (FragmentShowFiles) activity.getFragmentManager().findFragmentByTag("showFiles");
        TestApp.waitFor(() -> fsf.adapter != null);
        ShadowLooper.idleMainLooper();
        return fsf;
    }

    /**
     * Names in the fragment's fInfo order; row and the item clicks use an index here as the list
     * position.
     */
    static List<String> names(FragmentShowFiles fsf) {
        List<String> names = new ArrayList<>();
        for (FilesInfo info : fsf.fInfo)
            names.add(info.name);
        return names;
    }

    static View row(FragmentShowFiles fsf, String name) {
        int i = names(fsf).indexOf(name);
        // getChildAt counts only laid-out rows from the first visible one, so the position is
        // shifted by getFirstVisiblePosition; a name not listed or a row scrolled out of view
        // gives null.
        return fsf.lvShowFiles.getChildAt(i - fsf.lvShowFiles.getFirstVisiblePosition());
    }

    /**
     * The latest dialog may be a framework or a support-library AlertDialog, which share no type,
     * so either cast is used; the idle then runs whatever the button posted.
     */
    static void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog)
            ((AlertDialog) dialog).getButton(button).performClick();
        else
            ((android.support.v7.app.AlertDialog) dialog).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static String message() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * The event is placed at the row's vertical middle in ListView coordinates, since getTop is
     * relative to the list. It goes to the list, not the row, so the list's own touch handling,
     * swipe menu included, sees it.
     */
    static void touch(View view, int action, float x) {
        MotionEvent e = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x,
                view.getTop() + view.getHeight() / 2f, 0);
        ((ListView) view.getParent()).dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void openListsEveryTakeAndCancelGivesOpenBack() throws Exception {
        // The microphone plays a 20 second A4, so after the list closes the tone display can show
        // listening went on.
        final MainActivity empty = TestApp.idle(TestApp.tone(20, 8000, FragmentChordTest.A4));
        FragmentShowFiles fsf = open(empty);
        assertEquals(0, fsf.lvShowFiles.getCount());
        // The header counts listed takes against 3; with no takes it reads 0/3.
        assertEquals("PICK FILE - 0/3", fsf.tvPickFile.getText().toString());
        // The open button stays disabled while the list is shown, and cancelling enables it again.
        assertFalse(empty.findViewById(R.id.btnOpenFile).isEnabled());
        fsf.btnCancel.performClick();
        ShadowLooper.idleMainLooper();
        assertNull(empty.getFragmentManager().findFragmentByTag("showFiles"));
        assertTrue(empty.findViewById(R.id.btnOpenFile).isEnabled());
        // Clearing the tone text and waiting for A4 to return shows the microphone analysis still
        // runs after the list closed.
        text(empty, R.id.tvTone).setText("");
        TestApp.waitFor(() -> text(empty, R.id.tvTone).getText().toString().equals("A4"));

        take("one", 1.5, "A4@0.0");
        take("two", 0.5, "B4@0.0");
        take("nowav", -1, "C4@0.0");
        final List<ShadowMediaPlayer> players = new ArrayList<>();
        // Keeps each media player created from here on, so the test can count how many ended
        // released.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        fsf = open(empty);
        assertEquals(3, fsf.lvShowFiles.getCount());
        assertEquals("PICK FILE - 3/3", fsf.tvPickFile.getText().toString());
        // the player that reads each WAV's duration is released
        int released = 0;
        for (ShadowMediaPlayer player : players)
            if (player.getState() == ShadowMediaPlayer.State.END)
                released++;
        // Only one and two have a WAV, and exactly two of the collected players must have reached
        // END.
        assertEquals(2, released);
        View one = row(fsf, "one");
        assertEquals("one", ((TextView) one.findViewById(R.id.tvName)).getText().toString());
        // 1.5 sec comes from the WAV header through TestApp's media info provider, not from the
        // tones in the text file.
        assertEquals("1.5 sec", ((TextView) one.findViewById(R.id.tvDuration)).getText().toString());
        // The expected date uses the fragment's own getBestDayFormat on the .txt file's
        // last-modified time, so the check holds whatever the clock or locale.
        assertEquals(fsf.getBestDayFormat(empty, new java.util.Date(recorder("one.txt").lastModified())),
                ((TextView) one.findViewById(R.id.tvCreated)).getText().toString());
        // nowav may sit below the visible rows, where row gives null, so the list is scrolled to
        // it first; a take with no WAV shows 0.0 sec.
        fsf.lvShowFiles.setSelection(names(fsf).indexOf("nowav"));
        ShadowLooper.idleMainLooper();
        assertEquals("0.0 sec", ((TextView) row(fsf, "nowav").findViewById(R.id.tvDuration)).getText().toString());
    }

    @Test
    public void openingATakeShowsItsTonesAndPlaysItsWav() throws Exception {
        take("tune", 2, "C4@0.0", "E4@0.5", "G5@1.0");
        take("broken", 1, "A4@0.0");
        // The text file is overwritten with JSON that cannot be parsed, while broken.wav stays.
        Files.write(recorder("broken.txt").toPath(), "[{\"free\":true},{not json".getBytes("UTF-8"));
        MainActivity activity = TestApp.idle(new short[0]);
        FragmentShowFiles fsf = open(activity);

        // Tapping the unreadable take opens no recording screen and leaves the progress dialog
        // closed.
        click(row(fsf, "broken"));
        assertNull(recordingFragment(activity));
        assertFalse(fsf.pd.isShowing());

        // performItemClick goes through the list's item listener at tune's position, as a tap
        // would.
        fsf.lvShowFiles.performItemClick(row(fsf, "tune"), names(fsf).indexOf("tune"), 0);
        ShadowLooper.idleMainLooper();
        FragmentRecording fr = recordingFragment(activity);
        assertEquals("tune", fsf.tvPickFile.getText().toString());
        assertFalse(fsf.pd.isShowing());
        // The three tones come back in file order, and the third keeps the sec of 1.0 that take
        // wrote.
        assertEquals(3, fr.adapter.getItemCount());
        assertEquals("C4", fr.adapter.list.get(0).melody);
        assertEquals("G5", fr.adapter.list.get(2).melody);
        assertEquals(1.0, fr.adapter.list.get(2).sec, 0);

        View player = fr.getView();
        SeekBar seek = (SeekBar) player.findViewById(R.id.seekBar);
        // a drag while the player is still being prepared is let go
        player.findViewById(R.id.btnPlay).performClick();
        // The seek is sent before the looper runs, so the player has not finished preparing when
        // the drag arrives.
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 500, true);
        ShadowLooper.idleMainLooper();
        assertTrue(fr.mediaPlayer.isPlaying());
        // maxDuration is in seconds, from the 2 second WAV's header.
        assertEquals(2.0, fr.maxDuration, 0);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 1200, true);
        ShadowLooper.idleMainLooper();
        // Once playing, a user seek to 1200 moves the player to 1200 ms, so seekbar progress is in
        // milliseconds.
        assertEquals(1200, fr.mediaPlayer.getCurrentPosition());
        click(player.findViewById(R.id.btnPause));
        assertFalse(fr.mediaPlayer.isPlaying());
        click(player.findViewById(R.id.btnStop));
        // Stop puts the player back at 0, unlike pause.
        assertEquals(0, fr.mediaPlayer.getCurrentPosition());

        // Back from the recording screen returns to the still open list; only tune and broken are
        // listed, so the header reads 2/3.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(recordingFragment(activity));
        assertEquals(View.VISIBLE, fsf.lvShowFiles.getVisibility());
        assertEquals("PICK FILE - 2/3", fsf.tvPickFile.getText().toString());
    }

    @Test
    public void aTakeSavedByTheAppOpensToItsTones() throws Exception {
        // A 6 second A4 at the microphone gives FragmentChordTest.take a recording with tones to
        // save.
        MainActivity activity = TestApp.idle(TestApp.tone(6, 8000, FragmentChordTest.A4));
        List<TonesObject> saved = FragmentChordTest.take(activity, "").adapter.list;
        // Saving as mine, then cancelling and confirming, leaves the recording screen with
        // mine.txt and mine.wav written by the app itself.
        click(activity, R.id.btnSave);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.etSaveAs)).setText("mine");
        click(dialog.findViewById(R.id.btnSave));
        click(activity, R.id.btnCancel);
        answer(DialogInterface.BUTTON_POSITIVE);

        FragmentShowFiles fsf = open(activity);
        fsf.lvShowFiles.performItemClick(row(fsf, "mine"), names(fsf).indexOf("mine"), 0);
        ShadowLooper.idleMainLooper();
        List<TonesObject> opened = recordingFragment(activity).adapter.list;
        // Each opened tone matches the saved one in melody and second, so the app's writer and
        // reader agree.
        assertEquals(saved.size(), opened.size());
        for (int i = 0; i < saved.size(); i++) {
            assertEquals(saved.get(i).melody, opened.get(i).melody);
            assertEquals(saved.get(i).sec, opened.get(i).sec, 0);
        }
        // The WAV's data bytes, its length less the 44-byte header, must match the player's
        // duration times RATE times 2 bytes per sample. The tolerance of 2 * 44.1 * 2 bytes covers
        // durationMs cutting the duration down to whole milliseconds.
        assertEquals(recorder("mine.wav").length() - 44,
                (long) (recordingFragment(activity).mediaPlayer.getDuration() / 1000.0 * FragmentChord.RATE * 2), 2 * 44.1 * 2);
    }

    @Test
    public void deleteByLongPressOrSwipeAsksFirst() throws Exception {
        take("a", 1, "A4@0.0");
        take("b", 1, "B4@0.0");
        take("c", 1, "C4@0.0");
        MainActivity activity = TestApp.idle(new short[0]);
        FragmentShowFiles fsf = open(activity);

        View a = row(fsf, "a");
        // A down, one second of looper time, then an up at the same x is a long press, which asks
        // before deleting.
        touch(a, MotionEvent.ACTION_DOWN, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(a, MotionEvent.ACTION_UP, 100);
        assertEquals("Do you really want to delete a?", message());
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Cancelling keeps the files.
        assertTrue(recorder("a.txt").exists());
        touch(a, MotionEvent.ACTION_DOWN, 100);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        touch(a, MotionEvent.ACTION_UP, 100);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Confirming removes both the .txt and the .wav and drops the row, so the header reads
        // 2/3.
        assertFalse(recorder("a.txt").exists() || recorder("a.wav").exists());
        assertEquals(2, fsf.lvShowFiles.getCount());
        assertEquals("PICK FILE - 2/3", fsf.tvPickFile.getText().toString());

        View b = row(fsf, "b");
        // A 200 pixel move to the left with no vertical change, which the list takes as a swipe
        // that opens the row's menu.
        touch(b, MotionEvent.ACTION_DOWN, 300);
        touch(b, MotionEvent.ACTION_MOVE, 200);
        touch(b, MotionEvent.ACTION_UP, 100);
        ShadowLooper.idleMainLooper();
        // The opened row is the swipe list's LinearLayout, with the row content at index 0 and the
        // first menu item, DELETE, at index 1.
        TextView delete = (TextView) ((android.view.ViewGroup) row(fsf, "b")).getChildAt(1);
        assertEquals("DELETE", delete.getText().toString());
        click(delete);
        assertEquals("Do you really want to delete b?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("[c]", names(fsf).toString());

        // a take removed behind the app's back stays listed and counted
        recorder("c.txt").delete();
        // The long-click listener is called directly at position 0, since c is now the only row.
        fsf.lvShowFiles.getOnItemLongClickListener().onItemLongClick(fsf.lvShowFiles, row(fsf, "c"), 0, 0);
        answer(DialogInterface.BUTTON_POSITIVE);
        // Deleting a take whose text file is gone shows this error toast instead of removing the
        // row.
        assertEquals("Something goes wrong, try again later", ShadowToast.getTextOfLatestToast());
        assertEquals("PICK FILE - 1/3", fsf.tvPickFile.getText().toString());
    }

    @Test
    public void exportIsLiteAndWritesTheStaffInParts() throws Exception {
        MainActivity activity = TestApp.idle(new short[0]);
        take("tune", 1, "A4@0.0");
        FragmentShowFiles fsf = open(activity);
        // Position 0 is tune, the only take.
        fsf.lvShowFiles.performItemClick(row(fsf, "tune"), 0, 0);
        ShadowLooper.idleMainLooper();
        // The list's export button only shows the LITE dialog, so export is then called straight
        // on the recording fragment.
        click(fsf.btnExport);
        assertEquals("This feature is not available in the LITE version.",
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv1)).getText().toString());

        FragmentRecording fr = recordingFragment(activity);
        fr.export("one");
        // Export writes a .jpg named after its argument into the recorder folder.
        assertTrue(recorder("one.jpg").exists());
        assertEquals("Export done in AudioRecorder folder\nName: one", ShadowToast.getTextOfLatestToast());
        // 150 more B4 tones at minute i/60 and second i%60 bring the list to 151 items, too many
        // for one image, so export splits it into parts.
        for (int i = 1; i <= 150; i++)
            fr.newTones(new TonesObject("", "B4", "", "B4", "", i / 60, i % 60));
        ShadowLooper.idleMainLooper();
        fr.export("long");
        assertTrue(recorder("long part1.jpg").exists() && recorder("long part2.jpg").exists());
        assertFalse(recorder("long part3.jpg").exists() || recorder("long.jpg").exists());
        // part2 holds items 100 to 150 in 7 rows of 8; the last one, far off screen, is drawn on
        // its row's white background in the 7th row, 3rd column
        BufferedImage part1 = ImageIO.read(recorder("long part1.jpg")), part2 = ImageIO.read(recorder("long part2.jpg"));
        // part1 holds items 0 to 99, 8 to a row, which makes 13 rows; so a row is its height over
        // 13 and a column its width over 8.
        int row = part1.getHeight() / 13, column = part1.getWidth() / 8;
        // The 51 items of part2 at 8 a row need 7 rows, so part2 is exactly 7 row heights tall.
        assertEquals(7 * row, part2.getHeight());
        assertEquals(0xFFFFFFFF, part2.getRGB(10 + 2 * column + column / 2, 6 * row + row / 2));
        // Export leaves the export button enabled.
        assertTrue(activity.findViewById(R.id.btnExport).isEnabled());

        // a take of more than 7500 tones scrolls to its last one
        for (int i = 151; i <= 7500; i++)
            fr.newTones(new TonesObject("", "B4", "", "B4", "", i / 60, i % 60));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Item 7500 was added at minute 7500/60 = 125 and second 7500%60 = 0, and the one second
        // idle lets the list reach it, so its row reads 125m: 0.0s.
        assertEquals("125m: 0.0s", ((TextView) fr.adapter.getView(7500).findViewById(R.id.tvTime)).getText().toString());
    }

    @Test
    public void backOnEveryScreen() throws Exception {
        // start rather than idle, so the noise countdown is still showing when back is first
        // pressed.
        MainActivity activity = TestApp.start(new short[0]).get();
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("noise"));

        // Back from the recording settings closes them and enables the record button again.
        click(activity, R.id.btnRecording);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("setRecording"));
        assertTrue(activity.findViewById(R.id.btnRecording).isEnabled());

        open(activity);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertNull(activity.getFragmentManager().findFragmentByTag("showFiles"));
        assertTrue(activity.findViewById(R.id.btnOpenFile).isEnabled());
        // After the list closes, the microphone plays an A4 and the tone display must show it, so
        // listening resumed.
        TestApp.play(TestApp.tone(20, 8000, FragmentChordTest.A4));
        TestApp.waitFor(() -> FragmentChordTest.text(activity, R.id.tvTone).getText().toString().equals("A4"));

        FragmentChordTest.record(activity);
        click(activity, R.id.btnStart);
        final FragmentRecording fr = recordingFragment(activity);
        TestApp.waitFor(() -> fr.adapter != null);
        click(activity, R.id.btnStop);
        // After Stop, the first back brings up the save bar, and only the second asks Are you
        // sure? before leaving the recording screen.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.llSave).getVisibility());
        activity.onBackPressed();
        assertEquals("Are you sure?", message());
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNull(recordingFragment(activity));
    }
}
