/*
 * Shows a three-step countdown of images while the fragment tagged "chord" runs noise analysis,
 * then pops itself off the back stack. onStart starts that analysis and onStop stops it, so both
 * need the chord fragment to be present. The countdown is a Runnable chained through a Handler. If
 * a step fails, onResume restarts the countdown and calls startListening on the chord fragment.
 */
package translator.music.olgo.musictranslator;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class FragmentNoise extends Fragment {

    ImageView iv1;
    ImageView iv2;
    ImageView iv3;
    Handler handler;
    /**
     * Starts at 4, so the first run, 100 ms after onCreateView, only decrements. iv3 then hides
     * about 1.1 s in, iv2 about 2.1 s in, and the pop comes at about 3.1 s.
     */
    int counter = 4;
    boolean flagNoise = false;

    public static FragmentNoise newInstance(){
        return new FragmentNoise();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.noise_layout, container, false);
        iv3 = (ImageView) view.findViewById(R.id.ivCounter3);
        iv2 = (ImageView) view.findViewById(R.id.ivCounter2);
        iv1 = (ImageView) view.findViewById(R.id.ivCounter1);
        uiCounter();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (flagNoise){
            flagNoise = false;
            FragmentChord chord =  ((FragmentChord)getFragmentManager().findFragmentByTag("chord"));
            chord.startListening();
            iv3.setVisibility(View.VISIBLE);
            iv2.setVisibility(View.VISIBLE);
            iv1.setVisibility(View.VISIBLE);
            // With 3, the first run hides iv3 at once, so the restarted countdown is a second
            // shorter.
            counter = 3;
            uiCounter();
        }
    }

    private void uiCounter(){
        handler = new Handler();
        handler.postDelayed(runnable, 100);
    }

    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (counter == 3){
                    iv3.setVisibility(View.GONE);
                } else if (counter == 2){
                    iv2.setVisibility(View.GONE);
                } else if (counter == 1){
                    getFragmentManager().popBackStack();
                }
                counter--;
                // The countdown ends with the pop.
                if (counter > 0)
                    handler.postDelayed(this, 1000);
            } catch (Exception e){
                // An exception here, such as a pop refused after the activity state is saved,
                // skips the decrement and the repost. That ends the chain until onResume sees this
                // flag.
                flagNoise = true;
            }
        }
    };
    @Override
    public void onStart() {
        FragmentChord chord =  ((FragmentChord)getFragmentManager().findFragmentByTag("chord"));
        chord.startNoiseAnalysis();
        super.onStart();
    }

    @Override
    public void onStop() {
        FragmentChord chord =  ((FragmentChord)getFragmentManager().findFragmentByTag("chord"));
        chord.stopNoiseAnalysis();
        super.onStop();
    }
}
