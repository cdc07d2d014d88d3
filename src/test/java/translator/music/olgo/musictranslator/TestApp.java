package translator.music.olgo.musictranslator;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/** Starts the app as a user who allows both permissions, with the given sound at the microphone. */
final class TestApp {
    static final String[] PERMISSIONS = {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    private static ActivityController<MainActivity> app;

    static ActivityController<MainActivity> start(short[] sound) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(PERMISSIONS);
        play(sound);
        // The player learns a WAV's duration from the file's own header, by path or by descriptor.
        DataSource.setFileDescriptorTransform((fd, offset) -> {
            ByteBuffer header = ByteBuffer.allocate(44);
            try {
                new FileInputStream(fd).getChannel().read(header, 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return "ms:" + durationMs(header.array());
        });
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                Field field = DataSource.class.getDeclaredField("dataSource");
                field.setAccessible(true);
                String name = (String) field.get(source);
                if (name.startsWith("ms:"))
                    return new ShadowMediaPlayer.MediaInfo(Integer.parseInt(name.substring(3)), 0);
                byte[] header = new byte[44];
                try (FileInputStream in = new FileInputStream(name)) {
                    return in.read(header) == 44 ? new ShadowMediaPlayer.MediaInfo(durationMs(header), 0) : null;
                }
            } catch (Exception e) {
                return null;
            }
        });
        return app = Robolectric.buildActivity(MainActivity.class).setup();
    }

    /** Closes the app a test started, so that its microphone thread ends before the next test. */
    static void stop() {
        if (app != null)
            app.pause().stop().destroy();
        app = null;
    }

    static int durationMs(byte[] header) {
        ByteBuffer b = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        return (int) (b.getInt(40) * 1000L / b.getInt(28));
    }

    /** The microphone plays the sound from now on, at the pace of real time. */
    static void play(short[] sound) {
        ShadowAudioRecord.setSource(new StartApp.Microphone(sound));
    }

    /** Starts the app in a quiet room, lets the countdown run out, then plays the sound. */
    static MainActivity idle(short[] sound) {
        MainActivity activity = start(new short[0]).get();
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        play(sound);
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
