package translator.music.olgo.musictranslator;

import android.app.Activity;
import android.app.Fragment;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.apache.commons.math3.complex.Complex;
import org.apache.commons.math3.transform.DftNormalization;
import org.apache.commons.math3.transform.FastFourierTransformer;
import org.apache.commons.math3.transform.TransformType;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens through the microphone in frames of 4096 samples at 44100 Hz, so the values in Tones are
 * the FFT bins of a frame. It names the notes and chord heard, measures the room's noise level,
 * and captures a take for the "recording" fragment.
 */
public class FragmentChord extends Fragment {
    static final int RATE = 44100, FRAME = 4096;
    /**
     * The lowest level a peak must pass, however quiet the room was while the noise was measured.
     */
    static final double MIN_LEVEL = 100000;
    static final String[] LETTERS = {"C", "Db", "D", "Eb", "E", "F", "Gb", "G", "Ab", "A", "Bb", "B"};
    // The capture and the WAV made from it live beside the saved takes; neither name holds ".txt".
    static final String TMP_FILE = "record_temp.raw", TEMP_WAV = "record_temp.wav";
    private static String[] binNames;

    TextView tvChord, tvTone;
    boolean free, detect;
    int tempo, beat;
    String instrument;
    private Thread thread;
    private volatile boolean noise, listening, capturing;
    private volatile double noiseLevel, threshold = MIN_LEVEL;
    private long frames;
    private String lastNotes = "";
    private double lastTime = -1;
    private OutputStream capture;
    private FileInputStream wavStream;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.chord_layout, container, false);
        tvChord = (TextView) view.findViewById(R.id.tvChord);
        tvTone = (TextView) view.findViewById(R.id.tvTone);
        // A recreated activity gives back the room's level and whether this was listening.
        if (savedInstanceState != null) {
            threshold = savedInstanceState.getDouble("threshold");
            if (savedInstanceState.getBoolean("listening"))
                startListening();
        }
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putDouble("threshold", threshold);
        outState.putBoolean("listening", listening);
    }

    @Override
    public void onDestroy() {
        noise = listening = capturing = false;
        super.onDestroy();
    }

    public void startNoiseAnalysis() {
        noiseLevel = 0;
        noise = true;
        update();
    }

    /**
     * Keeps the loudest level heard since startNoiseAnalysis as the threshold, then listens.
     */
    public void stopNoiseAnalysis() {
        noise = false;
        threshold = Math.max(noiseLevel, MIN_LEVEL);
        startListening();
    }

    public void startListening() {
        listening = true;
        update();
    }

    public void stopListening() {
        listening = false;
    }

    /**
     * Keeps the settings of a new take, stops listening and drops any earlier take.
     */
    public void recording(boolean free, boolean detect, int tempo, int beat, String instrument) {
        this.free = free;
        this.detect = detect;
        this.tempo = tempo;
        this.beat = beat;
        this.instrument = instrument;
        stopListening();
        cancelPressed();
        deleteTmpFile();
        deleteTempFile();
    }

    /**
     * Captures the microphone into the temporary file, after what an earlier Stop left there.
     */
    public void recordingStart() {
        synchronized (this) {
            try {
                capture = new BufferedOutputStream(new FileOutputStream(file(TMP_FILE), true));
                capturing = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        ((FragmentRecording) getFragmentManager().findFragmentByTag("recording")).startMetronome();
        update();
    }

    /**
     * Ends the capture and writes the take so far as the temporary WAV.
     */
    public synchronized void recordingStop() {
        closeCapture();
        writeWav(file(TEMP_WAV));
    }

    /**
     * The temporary WAV for the player, or null when there is none. The stream stays open in a
     * field so the descriptor stays valid.
     */
    public FileDescriptor tempWav() {
        try {
            wavStream = new FileInputStream(file(TEMP_WAV));
            return wavStream.getFD();
        } catch (IOException e) {
            return null;
        }
    }

    public void savePressed(String name) {
        FragmentRecording fr = (FragmentRecording) getFragmentManager().findFragmentByTag("recording");
        try {
            FileOutputStream out = new FileOutputStream(file(name + ".txt"));
            out.write(fr.getmRecyclerViewItems().getBytes("UTF-8"));
            out.close();
            if (!writeWav(file(name + ".wav")))
                throw new IOException(name + ".wav");
            Toast.makeText(getActivity(), "Saved in AudioRecorder folder\nName: " + name, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(getActivity(), "Error Saving File", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stops any capture and drops the take.
     */
    public synchronized void cancelPressed() {
        closeCapture();
        frames = 0;
        lastNotes = "";
        lastTime = -1;
    }

    /**
     * Back to idle: the texts are cleared and listening is on.
     */
    public void firstSetup() {
        tvChord.setText("");
        tvTone.setText("");
        startListening();
    }

    public void deleteTmpFile() {
        file(TMP_FILE).delete();
    }

    public void deleteTempFile() {
        file(TEMP_WAV).delete();
    }

    private static File file(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "AudioRecorder");
        dir.mkdirs();
        return new File(dir, name);
    }

    private void closeCapture() {
        capturing = false;
        try {
            if (capture != null)
                capture.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        capture = null;
    }

    /**
     * Writes the captured samples behind a 44-byte RIFF header: PCM, 16 bit, mono, 44100 Hz.
     */
    private boolean writeWav(File target) {
        File raw = file(TMP_FILE);
        int length = (int) raw.length();
        try (FileInputStream in = new FileInputStream(raw);
             DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(target)))) {
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + length));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(length));
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts the microphone thread when something needs it and none runs.
     */
    private synchronized void update() {
        if ((noise || listening || capturing) && thread == null) {
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    listen();
                }
            });
            thread.start();
        }
    }

    private void listen() {
        AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, Math.max(FRAME * 2,
                AudioRecord.getMinBufferSize(RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)));
        record.startRecording();
        short[] buffer = new short[FRAME];
        int read = 0;
        while (true) {
            synchronized (this) {
                if (!(noise || listening || capturing) || read < 0) {
                    record.release();
                    thread = null;
                    return;
                }
            }
            for (read = 0; read < FRAME; ) {
                int n = record.read(buffer, read, FRAME - read);
                if (n < 0) {
                    read = n;
                    break;
                }
                read += n;
            }
            if (read == FRAME)
                frame(buffer);
        }
    }

    private void frame(short[] buffer) {
        double[] spectrum = spectrum(buffer);
        if (noise) {
            for (int k = 0; k < spectrum.length; k++) {
                if (noteOf(k) != null)
                    noiseLevel = Math.max(noiseLevel, spectrum[k]);
            }
        }
        final TonesObject heard = tones(spectrum, threshold);
        if (listening) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    tvChord.setText(heard == null ? "" : heard.chord);
                    tvTone.setText(heard == null ? "" : heard.strongest);
                }
            });
        }
        synchronized (this) {
            if (!capturing)
                return;
            byte[] bytes = new byte[FRAME * 2];
            for (int i = 0; i < FRAME; i++) {
                bytes[2 * i] = (byte) buffer[i];
                bytes[2 * i + 1] = (byte) (buffer[i] >> 8);
            }
            try {
                capture.write(bytes);
            } catch (IOException e) {
                e.printStackTrace();
            }
            double time = frames++ * (double) FRAME / RATE;
            int min = (int) (time / 60);
            double sec = Math.round((time - min * 60) * 10) / 10.0;
            String notes = heard == null ? "" : heard.bass + " " + heard.strongest + " " + heard.others;
            if (heard == null) {
                lastNotes = "";
            } else if (!notes.equals(lastNotes) && min * 60 + sec > lastTime) {
                // newTones drops a tone at the time of the one before, so such notes wait a frame.
                lastNotes = notes;
                lastTime = min * 60 + sec;
                final TonesObject t = new TonesObject(heard.bass, heard.strongest, heard.others, heard.melody,
                        heard.chord, min, sec);
                runOnUi(new Runnable() {
                    @Override
                    public void run() {
                        FragmentRecording fr = (FragmentRecording) getFragmentManager().findFragmentByTag("recording");
                        if (fr != null)
                            fr.newTones(t);
                    }
                });
            }
        }
    }

    private void runOnUi(Runnable runnable) {
        Activity activity = getActivity();
        if (activity != null)
            activity.runOnUiThread(runnable);
    }

    /**
     * The magnitude spectrum of a Hann-windowed frame; index k is FFT bin k.
     */
    static double[] spectrum(short[] frame) {
        double[] windowed = new double[frame.length];
        for (int i = 0; i < frame.length; i++)
            windowed[i] = frame[i] * (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (frame.length - 1)));
        Complex[] bins = new FastFourierTransformer(DftNormalization.STANDARD).transform(windowed, TransformType.FORWARD);
        double[] magnitudes = new double[frame.length / 2];
        for (int k = 0; k < magnitudes.length; k++)
            magnitudes[k] = bins[k].abs();
        return magnitudes;
    }

    /**
     * The name of the Tones field holding the bin, the first in the class where two share it, or
     * null.
     */
    static synchronized String noteOf(int bin) {
        if (binNames == null) {
            binNames = new String[FRAME / 2];
            try {
                for (Field field : Tones.class.getFields()) {
                    for (int b : (int[]) field.get(null)) {
                        if (binNames[b] == null)
                            binNames[b] = field.getName();
                    }
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return bin >= 0 && bin < binNames.length ? binNames[bin] : null;
    }

    /**
     * Names the peaks above the threshold: strongest is the biggest, bass the lowest, others the
     * rest, melody the strongest, and chord the triad their letters make. Null when none is named.
     */
    static TonesObject tones(double[] spectrum, double threshold) {
        List<String> notes = new ArrayList<>();
        String strongest = null;
        double best = 0;
        for (int k = 1; k + 1 < spectrum.length; k++) {
            String name = noteOf(k);
            if (name == null || spectrum[k] <= threshold || spectrum[k] < spectrum[k - 1] || spectrum[k] <= spectrum[k + 1])
                continue;
            if (!notes.contains(name))
                notes.add(name);
            if (spectrum[k] > best) {
                best = spectrum[k];
                strongest = name;
            }
        }
        if (notes.isEmpty())
            return null;
        String bass = notes.get(0);
        StringBuilder others = new StringBuilder();
        for (String name : notes) {
            if (!name.equals(bass) && !name.equals(strongest))
                others.append(others.length() > 0 ? " " : "").append(name);
        }
        return new TonesObject(bass, strongest, others.toString(), strongest, chord(notes), 0, 0);
    }

    /**
     * The major or minor triad the notes' letters hold, as "C" or "Am"; empty when there is none.
     */
    static String chord(List<String> notes) {
        boolean[] held = new boolean[12];
        for (String note : notes) {
            String letter = note.replaceAll("\\d", "");
            for (int i = 0; i < 12; i++) {
                if (LETTERS[i].equals(letter))
                    held[i] = true;
            }
        }
        for (int root = 0; root < 12; root++) {
            if (held[root] && held[(root + 7) % 12]) {
                if (held[(root + 4) % 12])
                    return LETTERS[root];
                if (held[(root + 3) % 12])
                    return LETTERS[root] + "m";
            }
        }
        return "";
    }
}
