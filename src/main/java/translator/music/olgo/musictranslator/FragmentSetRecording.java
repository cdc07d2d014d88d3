/*
 * Shows a settings panel for a new recording: beat (1 to 9, starting at 4), tempo (10 to 300,
 * starting at 90), an instrument text, and two check boxes that are kept opposite each other. Set
 * pops this panel off the back stack and adds a recording fragment tagged "recording" that carries
 * these values. It then passes the same values on to the fragments tagged "buttons" and "chord".
 * Cancel re-enables recording on the buttons fragment and pops the panel.
 */
package translator.music.olgo.musictranslator;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;

public class FragmentSetRecording extends Fragment {
    //Settings recording
    private Button btnSet, btnCancel;
    private RelativeLayout rlNPickers;
    private NumberPicker npBeat, npTempo;
    private EditText etInstrument;
    private CheckBox cbDetect, cbFree;

    public static FragmentSetRecording newInstance(){
        return new FragmentSetRecording();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setup_recording_layout, container, false);
        btnSet = (Button)view.findViewById(R.id.btnSetRecording);
        btnCancel = (Button)view.findViewById(R.id.btnCancel);
        npBeat = (NumberPicker) view.findViewById(R.id.npBeat);
        npTempo = (NumberPicker) view.findViewById(R.id.npTempo);
        etInstrument = (EditText) view.findViewById(R.id.etInstrument);
        cbDetect = (CheckBox) view.findViewById(R.id.cbAutoDetect);
        rlNPickers = (RelativeLayout) view.findViewById(R.id.rlNPickers);
        cbFree = (CheckBox) view.findViewById(R.id.cbFree);

        // The listeners are attached below, so this makes free mode the starting choice without
        // changing cbDetect, which keeps whatever state the layout gives it.
        cbFree.setChecked(true);
        // getValue later returns a value from these ranges: 1 to 9 for beat and 10 to 300 for
        // tempo.
        npBeat.setMinValue(1);
        npBeat.setMaxValue(9);
        npTempo.setMinValue(10);
        npTempo.setMaxValue(300);
        npBeat.setValue(4);
        npTempo.setValue(90);

        // The two listeners keep the boxes opposite. setChecked only notifies when the state
        // really changes, so the chain stops: checking cbDetect sets cbFree false, whose listener
        // sets cbDetect true, which is already true and fires nothing.
        cbFree.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(cbFree.isChecked())
                    cbDetect.setChecked(false);
                else
                    cbDetect.setChecked(true);
            }
        });

        cbDetect.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if(cbDetect.isChecked())
                    cbFree.setChecked(false);
                else
                    cbFree.setChecked(true);
            }
        });

        btnSet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The pop and the new transaction both run asynchronously after this handler
                // returns, so this panel leaves the stack while the recording fragment is added
                // with the free/detect flags, tempo, beat and instrument text.
                getFragmentManager().popBackStack();
                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.activity_main, FragmentRecording.newInstance(cbFree.isChecked(),
                                cbDetect.isChecked(), npTempo.getValue(), npBeat.getValue(),
                                etInstrument.getText().toString()),"recording")
                                .addToBackStack("recording")
                        .commit();
                // The buttons and chord fragments must already be attached under these tags,
                // because their lookups are cast and called without a null check. The chord
                // fragment gets the same five values as the recording fragment.
                FragmentButtons btnFragment = (FragmentButtons) getFragmentManager().findFragmentByTag("buttons");
                btnFragment.staffVisible();
                FragmentChord chordFragment = (FragmentChord) getFragmentManager().findFragmentByTag("chord");
                chordFragment.recording(cbFree.isChecked(), cbDetect.isChecked(),
                        npTempo.getValue(), npBeat.getValue(), etInstrument.getText().toString());
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record is re-enabled before this panel is popped, so the buttons fragment can
                // start a new setup.
                FragmentButtons btnFragment = (FragmentButtons) getFragmentManager().findFragmentByTag("buttons");
                btnFragment.setEnableRecord();
                getFragmentManager().popBackStack();
            }
        });

        // Plays a press animation on down and a release animation on up or cancel. Returning false
        // passes the event on, so the click listener still fires.
        btnCancel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    v.startAnimation(clickAnim);
                }
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    v.startAnimation(clickAnim);
                }
                return false;
            }
        });

        // Gives the Set button the same press and release feedback.
        btnSet.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(event.getAction()==MotionEvent.ACTION_DOWN) {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    v.startAnimation(clickAnim);
                }
                if(event.getAction()==MotionEvent.ACTION_UP || event.getAction()==MotionEvent.ACTION_CANCEL)
                {
                    Animation clickAnim =
                            AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    v.startAnimation(clickAnim);
                }
                return false;
            }
        });

        return view;
    }
}
