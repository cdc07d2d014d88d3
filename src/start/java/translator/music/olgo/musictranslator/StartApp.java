/*
 * Builds the microphone input as 3.5 s of silence followed by an optional WAV, installs it, starts
 * MainActivity and answers its permission request with a grant. It then polls the screen every 100
 * ms, printing the visible texts whenever they change, and finally renders the window. Microphone
 * paces its reads against the wall clock, so the app's listening thread gets the sound in real
 * time while the main looper is advanced by hand.
 */
package translator.music.olgo.musictranslator;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app in Robolectric, its host here: the user allows both permissions, the microphone
 * plays the WAV named by -Dwav (silence without one) after the countdown, and the screen's texts
 * are printed as they change; the window is written to target/start.png at the end.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    /** A microphone that plays the given 16-bit samples at the pace of real time, then silence. */
    public static class Microphone implements ShadowAudioRecord.AudioRecordSource {
        /**
         * Never changed after construction. Reads past its end give zeros, not an error.
         */
        private final short[] samples;
        /**
         * position counts every sample handed out, including the zeros after the end. started is
         * the nanoTime of the first read, and 0 until then.
         */
        private long position, started;

        public Microphone(short[] samples) {
            this.samples = samples;
        }

        @Override
        public synchronized int readInShortArray(short[] data, int offset, int size, boolean isBlocking) {
            // The clock starts at the first read, not at construction, so the silence counts from
            // when the app opens the microphone.
            if (started == 0)
                started = System.nanoTime();
            for (int i = 0; i < size; i++, position++)
                data[offset + i] = position < samples.length ? samples[(int) position] : 0;
            // Time still to wait before this many samples are due. For example, after the first
            // 4096-sample frame a read is due 4096 × 1e9 / 44100 ≈ 92.9 ms after the start, and a
            // read that comes sooner sleeps the rest.
            long due = started + position * 1000000000L / FragmentChord.RATE - System.nanoTime();
            try {
                if (due > 0)
                    TimeUnit.NANOSECONDS.sleep(due);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so the caller can still see it, and the read
                // still returns its full size.
                Thread.currentThread().interrupt();
            }
            // Every read reports the full size asked for, so FragmentChord's read loop fills each
            // frame and never sees a negative count.
            return size;
        }
    }

    /** The samples of a 16-bit mono PCM WAV file, read from its data chunk. */
    public static short[] readWav(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Skips the RIFF id, the RIFF size and "WAVE" to reach the first chunk header.
            in.skipBytes(12);
            while (true) {
                byte[] id = new byte[4];
                in.readFully(id);
                // Chunk sizes are little-endian, while DataInputStream reads big-endian, hence the
                // byte reversal.
                int size = Integer.reverseBytes(in.readInt());
                if (new String(id, "US-ASCII").equals("data")) {
                    // Two bytes per sample, so an odd last byte is ignored. Other chunks such as
                    // "fmt " are skipped, and a file without a data chunk ends in an EOFException
                    // from readFully.
                    short[] samples = new short[size / 2];
                    for (int i = 0; i < samples.length; i++)
                        samples[i] = Short.reverseBytes(in.readShort());
                    return samples;
                }
                in.skipBytes(size);
            }
        }
    }

    @Test
    public void start() throws Exception {
        // With no -Dwav property the microphone plays only the silence.
        String wav = System.getProperty("wav", "");
        short[] sound = wav.isEmpty() ? new short[0] : readWav(new File(wav));
        // Silence while the countdown measures the room, then the WAV.
        int quiet = FragmentChord.RATE * 7 / 2;
        // copyOf pads with zeros up to the full length, and the WAV is copied in after the
        // silence.
        short[] samples = Arrays.copyOf(new short[quiet], quiet + sound.length);
        System.arraycopy(sound, 0, samples, quiet, sound.length);
        ShadowAudioRecord.setSource(new Microphone(samples));

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Grants every permission in the request both in the shadow application and in the result
        // passed back, so the app's later checks also pass.
        int[] allowed = new int[request.requestedPermissions.length];
        Arrays.fill(allowed, PackageManager.PERMISSION_GRANTED);
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, allowed);

        String shown = "";
        // Runs for 3.6 s plus the WAV's length. For a 2 s WAV (88200 samples) that is 5600 ms, or
        // 57 steps.
        for (long ms = 0; ms <= 3600 + sound.length * 1000L / FragmentChord.RATE; ms += 100) {
            // The real sleep lets the microphone thread run. idleMainLooper then advances the main
            // looper by the same 100 ms, so posted text updates and timers run.
            Thread.sleep(100);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            StringBuilder texts = new StringBuilder(
                    activity.getFragmentManager().findFragmentByTag("noise") != null ? "(countdown) " : "");
            collect(activity.getWindow().getDecorView(), texts);
            // Prints only on change, as seconds plus the bracketed texts, e.g. "  3.7s [A4] ".
            if (!texts.toString().equals(shown))
                System.out.println(String.format("%5.1fs %s", ms / 1000.0, shown = texts.toString()));
        }
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and its target folder must already exist.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("window: target/start.png");
    }

    /**
     * Walks the view tree depth first. A view that is not visible hides its whole subtree, and
     * empty texts are left out.
     */
    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            texts.append('[').append(((TextView) view).getText()).append("] ");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
        }
    }
}
