package translator.music.olgo.musictranslator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Starts the app as a user who allows both permissions, with the given sound at the microphone. */
final class TestApp {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    static ActivityController<MainActivity> start(short[] sound) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        ShadowAudioRecord.setSource(new StartApp.Microphone(sound));
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Starts the app and lets the countdown run out. */
    static MainActivity idle(short[] sound) {
        MainActivity activity = start(sound).get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        return activity;
    }

    /** Runs the UI thread until the condition holds, for at most ten seconds of real time. */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); ) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A sine of the given frequencies, each at the given amplitude, lasting the given seconds. */
    static short[] tone(double seconds, int amplitude, double... hz) {
        short[] samples = new short[(int) (seconds * FragmentChord.RATE)];
        for (int i = 0; i < samples.length; i++) {
            double v = 0;
            for (double f : hz)
                v += amplitude * Math.sin(2 * Math.PI * f * i / FragmentChord.RATE);
            samples[i] = (short) v;
        }
        return samples;
    }
}
