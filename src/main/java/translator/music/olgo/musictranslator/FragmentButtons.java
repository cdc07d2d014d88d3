/*
 * Runs the main screen's button bar and switches it between three modes by showing and hiding
 * button groups. Idle mode shows About, Open and Record. Staff mode shows Start/Stop and End.
 * Recorded mode shows Save and Cancel. Most clicks hand their work to sibling fragments that are
 * looked up by the tags "chord", "recording" and "buttons" in the shared fragment manager, so
 * those tags must be present when the buttons are used. Open and End first try to show the shared
 * interstitial from AddsFragment, and their follow-up runs either in onAdClosed or at once when no
 * ad is loaded. The flags first, start and isEnd carry the mode between handlers, and two nested
 * dialog fragments handle naming a save and showing message screens.
 */
package translator.music.olgo.musictranslator;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.io.File;

/**
 * Holds no data of its own beyond view references and mode flags; every state change goes through
 * the mode methods firstSetup, staffVisible and recorded, which set visibility and enabled state
 * together.
 */
public class FragmentButtons extends Fragment {
    private LinearLayout llSave;
    private RelativeLayout rlAbout, rlOpen, rlRecord, rlStart, rlEnd, rlStop, rlCancel, rlSave, rlExport;
    private Button btnAbout, btnOpen, btnRecord, btnStart, btnEnd, btnStop, btnCancel, btnSave, btnExport;
    /**
     * isEnd tells the ad close listener which follow-up to run: true finishes a take (from End),
     * false opens the file list (from Open). first picks the FragmentChord calls for Start/Stop:
     * true means startListening/stopListening, false means recordingStart/recordingStop;
     * firstSetup sets it true, staffVisible and recorded set it false. start is true only once
     * Start has been pressed after Record, and End reads it to choose between finishing and
     * cancelling. record is set to true only by recorded().
     */
    private boolean isEnd = false, record = false, first = false, start = false;
    /**
     * Banner ad view from the layout; a fresh request is loaded into it each time the view is
     * created.
     */
    AdView mAdview;

    /**
     * Takes no arguments, so the fragment needs nothing in its arguments bundle.
     */
    public static FragmentButtons newInstance() {
        return new FragmentButtons();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.buttons_layout, container, false);

        mAdview = (AdView) view.findViewById(R.id.adView);
        llSave = (LinearLayout) view.findViewById(R.id.llSave);
        btnRecord = (Button) view.findViewById(R.id.btnRecording);
        btnOpen = (Button) view.findViewById(R.id.btnOpenFile);
        btnAbout = (Button) view.findViewById(R.id.btnAbout);
        btnStart = (Button) view.findViewById(R.id.btnStart);
        btnEnd = (Button) view.findViewById(R.id.btnEnd);
        btnStop = (Button) view.findViewById(R.id.btnStop);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnSave = (Button) view.findViewById(R.id.btnSave);
        btnExport = (Button) view.findViewById(R.id.btnExport);
        rlRecord = (RelativeLayout) view.findViewById(R.id.rlRecording);
        rlOpen = (RelativeLayout) view.findViewById(R.id.rlOpenFile);
        rlAbout = (RelativeLayout) view.findViewById(R.id.rlAbout);
        rlStart = (RelativeLayout) view.findViewById(R.id.rlStart);
        rlEnd = (RelativeLayout) view.findViewById(R.id.rlEnd);
        rlStop = (RelativeLayout) view.findViewById(R.id.rlStop);
        rlCancel = (RelativeLayout) view.findViewById(R.id.rlCancel);
        rlSave = (RelativeLayout) view.findViewById(R.id.rlSave);
        rlExport = (RelativeLayout) view.findViewById(R.id.rlExport);

        // The default builder gives an untargeted request; the banner loads it right away.
        AdRequest adRequest = new AdRequest.Builder().build();

        mAdview.loadAd(adRequest);

        btnExport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Export opens only the type 0 message dialog (feature not available), not a
                // naming dialog.
                BuyDialog dialog = BuyDialog.newInstance(0);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        btnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clearing start means that pressing End in the new take before Start cancels
                // instead of finishing.
                start = false;
                //Check if is granted permission
                if (MainActivity.checkPermissions(getActivity(),
                        new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
                    //Check if is less than 3 files saved
                    String filepath = Environment.getExternalStorageDirectory().getPath();
                    // Counts the regular files in the AudioRecorder folder on external storage
                    // whose names contain ".txt", one per saved idea. listFiles gives null when
                    // the folder is missing or unreadable, and the count then stays 0.
                    File f = new File(filepath, "AudioRecorder");
                    File[] files = f.listFiles();
                    int count = 0;
                    if (files != null) {
                        for (int i = files.length - 1; i >= 0; i--) {
                            // contains rather than endsWith, so a name such as "a.txt.bak" also
                            // counts.
                            if (!files[i].isDirectory() && files[i].getName().contains(".txt")) {
                                count++;
                            }
                        }
                    }

                    // The limit is three saved ideas. With two .txt files, count is 2, 2 > 2 is
                    // false, and recording proceeds. With three files, count is 3, which is above
                    // 2, so the type 1 "limit reached" dialog is shown instead.
                    if (count > 2) {
                        BuyDialog dialog = BuyDialog.newInstance(1);
                        dialog.show(getFragmentManager(), "dialog");
                    } else {
                        // Disabling Record stops a second tap from adding a second setup fragment;
                        // setEnableRecord turns it back on.
                        btnRecord.setEnabled(false);
                        // The setup screen's Set starts the take; its Cancel gives Record back.
                        getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                                .add(R.id.activity_main, FragmentSetRecording.newInstance(), "setRecording").addToBackStack("setRecording").commit();
                    }
                }
            }
        });

        btnOpen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A false isEnd makes the ad close listener open the file list rather than finish
                // a take.
                isEnd = false;
                showInterstitial(false);
            }
        });

        btnAbout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                BuyDialog dialog = BuyDialog.newInstance(2);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Marks that a take has begun, so a later End goes through the finishing path.
                start = true;
                // Start disables itself against double taps; the Stop handler enables it again
                // when it swaps the groups back.
                btnStart.setEnabled(false);
                // first is true in idle mode (live listening) and false in staff mode (recording),
                // so the same button drives either FragmentChord API.
                if (first) {
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).startListening();
                } else {
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).recordingStart();
                }
                rlStart.setVisibility(View.GONE);
                rlStop.setVisibility(View.VISIBLE);
                btnStop.setEnabled(true);
            }
        });

        btnStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both branches restore Start and hide Stop the same way; only the FragmentChord
                // call differs. In idle mode Stop is visible, so its first tap stops listening.
                btnStop.setEnabled(false);
                if (first) {
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).stopListening();
                    rlStart.setVisibility(View.VISIBLE);
                    rlStop.setVisibility(View.GONE);
                    btnStart.setEnabled(true);
                } else {
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).recordingStop();
                    rlStart.setVisibility(View.VISIBLE);
                    rlStop.setVisibility(View.GONE);
                    btnStart.setEnabled(true);
                }
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Cancel stays disabled while the confirmation is open. No enables it again, and
                // recorded() enables it the next time the save mode appears.
                btnCancel.setEnabled(false);

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setMessage("Are you sure?");
                // A non-cancelable dialog forces Yes or No, so Cancel cannot be left disabled by a
                // back-key dismissal.
                builder.setCancelable(false);
                builder.setPositiveButton(
                        "Yes",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                // Yes puts this bar and FragmentChord back to idle and tells
                                // FragmentChord the take was cancelled. It then removes both
                                // temporary files and pops the top back-stack entry.
                                first = true;
                                firstSetup();
                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).firstSetup();
                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).cancelPressed();

                                // firstSetup already clears record; this line repeats that reset
                                // after the FragmentChord calls.
                                record = false;
                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).deleteTmpFile();

                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).deleteTempFile();

                                // Pops only the most recent back-stack entry, so the screen added
                                // last is the one that closes.
                                getFragmentManager().popBackStack();

                            }
                        });
                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        btnCancel.setEnabled(true);
                    }
                });
                builder.show();
            }
        });

        btnEnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a Start press there is nothing to keep, so forceCancel goes straight
                // back to idle with no ad.
                if (start) {
                    isEnd = true;
                    showInterstitial(true);
                } else {
                    forceCancel();
                }
            }
        });

        // The interstitial lives in a static field of AddsFragment, so each view creation replaces
        // its listener with one bound to this fragment's buttons.
        AddsFragment.mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // The next ad is requested as soon as one closes, so later Open or End clicks find
                // it loaded in showInterstitial.
                AdRequest adRequest = new AdRequest.Builder().build();
                AddsFragment.mInterstitialAd.loadAd(adRequest);

                // These steps mirror the no-ad branch of showInterstitial, and both must be
                // changed together. The bar switches to save mode before FragmentChord stops
                // recording and FragmentRecording is told the take ended.
                if (isEnd) {
                    // End is disabled and Save is enabled because recorded() does not change
                    // either of them.
                    btnEnd.setEnabled(false);
                    btnSave.setEnabled(true);
                    recorded();
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).recordingStop();
                    ((FragmentRecording) getFragmentManager().findFragmentByTag("recording")).recorded();
                } else {
                    ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).stopListening();
                    // Open is disabled while the file list is up; setEnableOpen turns it back on.
                    btnOpen.setEnabled(false);
                    // The close callback can arrive after the activity has saved its state, and
                    // commitAllowingStateLoss does not throw in that case where commit would.
                    getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.activity_main, new FragmentShowFiles(), "showFiles").addToBackStack("showFiles").commitAllowingStateLoss();
                }
            }
        });

        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Save stays disabled while the naming dialog is open; the dialog's Cancel button
                // (and the overwrite Yes path, which clicks it) enables it again through
                // setEnableSave.
                btnSave.setEnabled(false);
                // false puts ChooseDialog in save mode, so it writes a .txt/.wav pair rather than
                // exporting an image.
                ChooseDialog dialog = ChooseDialog.newInstance(false);
                dialog.show(getFragmentManager(), "dialog");
            }
        });

        /*
        *   CALL FUNCTIONS
        */
        firstSetup();

        // Each of the nine buttons gets the same press and release animation.
        setTouchListener(btnRecord);
        setTouchListener(btnOpen);
        setTouchListener(btnAbout);
        setTouchListener(btnStart);
        setTouchListener(btnEnd);
        setTouchListener(btnStop);
        setTouchListener(btnCancel);
        setTouchListener(btnSave);
        setTouchListener(btnExport);

        return view;
    }

    /**
     * Plays click_down on press and click_up on release or cancel; ACTION_CANCEL is included so a
     * press that slides off the button still springs back.
     */
    private void setTouchListener(Button btn) {
        btn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                    view.startAnimation(clickAnim);
                }
                if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                    Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                    view.startAnimation(clickAnim);
                }
                // Returning false leaves the event unconsumed, so the normal click handling and
                // the pressed state still run after the animation.
                return false;
            }
        });
    }

    /**
     * The parameter shadows the field of the same name. Callers set the field first so onAdClosed
     * can read it, and the parameter is used only when no ad is loaded.
     */
    private void showInterstitial(boolean isEnd) {
        // When an ad is shown, nothing else happens here; the follow-up waits for onAdClosed.
        if (AddsFragment.mInterstitialAd != null && AddsFragment.mInterstitialAd.isLoaded()) {
            AddsFragment.mInterstitialAd.show();
        } else {
            // With no ad ready, the same follow-up as in onAdClosed runs right away, so Open and
            // End still work offline.
            if (isEnd) {
                btnEnd.setEnabled(false);
                btnSave.setEnabled(true);
                recorded();
                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).recordingStop();
                ((FragmentRecording) getFragmentManager().findFragmentByTag("recording")).recorded();
            } else {
                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).stopListening();
                btnOpen.setEnabled(false);
                // A plain commit is used here because this runs directly from a click, while the
                // activity is still active.
                getFragmentManager().beginTransaction().setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.activity_main, new FragmentShowFiles(), "showFiles").addToBackStack("showFiles").commit();
            }
        }
    }

    /**
     * Returns to idle by the same steps as Cancel's Yes path, but it skips cancelPressed and
     * leaves the temporary files alone. End calls it when Start was never pressed, and it is
     * public so other code can call it too.
     */
    public void forceCancel() {
        first = true;
        firstSetup();
        ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).firstSetup();
        record = false;
        getFragmentManager().popBackStack();
    }

    /**
     * Idle mode shows About, Open and Record, enables them, and hides End, the Save group, Start
     * and Cancel. Stop stays visible and enabled, and because first is true, tapping it calls
     * stopListening and brings back Start.
     */
    public void firstSetup() {
        rlAbout.setVisibility(View.VISIBLE);
        btnAbout.setEnabled(true);
        rlOpen.setVisibility(View.VISIBLE);
        btnOpen.setEnabled(true);
        rlRecord.setVisibility(View.VISIBLE);
        btnRecord.setEnabled(true);
        rlEnd.setVisibility(View.GONE);
        llSave.setVisibility(View.GONE);
        rlStart.setVisibility(View.GONE);
        rlStop.setVisibility(View.VISIBLE);
        btnStop.setEnabled(true);
        rlCancel.setVisibility(View.GONE);
        // Setting first here means every caller of firstSetup gets the listening mode without
        // setting the flag itself.
        first = true;
        record = false;
    }

    /**
     * Staff mode shows only Start and End, both enabled. Clearing first makes Start and Stop use
     * recordingStart and recordingStop.
     */
    public void staffVisible() {
        rlAbout.setVisibility(View.GONE);
        rlOpen.setVisibility(View.GONE);
        rlRecord.setVisibility(View.GONE);
        llSave.setVisibility(View.GONE);
        rlEnd.setVisibility(View.VISIBLE);
        btnEnd.setEnabled(true);
        rlStart.setVisibility(View.VISIBLE);
        btnStart.setEnabled(true);
        rlStop.setVisibility(View.GONE);
        rlCancel.setVisibility(View.GONE);
        record = false;
        first = false;
    }

    /**
     * Recorded mode shows the Save group and Cancel. It leaves Save's enabled state to the caller,
     * so the End paths enable Save themselves.
     */
    public void recorded() {
        btnStop.setEnabled(true);
        rlAbout.setVisibility(View.GONE);
        rlOpen.setVisibility(View.GONE);
        rlRecord.setVisibility(View.GONE);
        llSave.setVisibility(View.VISIBLE);
        rlEnd.setVisibility(View.GONE);
        rlStart.setVisibility(View.GONE);
        rlStop.setVisibility(View.GONE);
        rlCancel.setVisibility(View.VISIBLE);
        btnCancel.setEnabled(true);
        record = true;
        first = false;
    }

    /**
     * Maps a single action onto the current mode. While End is visible it acts as End; otherwise
     * it acts as Cancel, which asks for confirmation.
     */
    public void backOnrecording() {
        if (rlEnd.getVisibility() == View.VISIBLE) {
            btnEnd.performClick();
        } else {
            btnCancel.performClick();
        }
    }

    /**
     * Lets other fragments trigger Stop through its click handler, so the flag checks and group
     * swap happen as if it were tapped.
     */
    public void btnStopPerformClick() {
        btnStop.performClick();
    }

    /**
     * The setEnable methods turn back on buttons that click handlers disabled; the dialogs and
     * other fragments call them once their work is done.
     */
    public void setEnableSave() {
        btnSave.setEnabled(true);
    }

    public void setEnableRecord() {
        btnRecord.setEnabled(true);
    }

    public void setEnableOpen() {
        btnOpen.setEnabled(true);
    }

    public void setEnableExport() {
        btnExport.setEnabled(true);
    }

    /**
     * Asks for a file name and then either saves the take through FragmentChord or exports it
     * through FragmentRecording, asking before it overwrites an existing file.
     */
    public static class ChooseDialog extends DialogFragment {

        /**
         * Static, so newInstance can set it before the instance exists. It is shared by every
         * instance, so the most recent newInstance call decides the mode of any ChooseDialog built
         * afterwards.
         */
        private static Boolean export = false;

        public static ChooseDialog newInstance(Boolean isExport) {
            ChooseDialog fragment = new ChooseDialog();
            export = isExport;
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Non-cancelable, so the dialog closes only through its Cancel or Save button, and the
            // Cancel path enables the caller's button again.
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            // The root is null because the dialog builder supplies the parent for the inflated
            // view.
            View v = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_save_as, null);
            builder.setView(v);

            // Declared final because the overwrite listener clicks it later to close the dialog
            // and enable the button again.
            final Button btnCancelDialog = (Button) v.findViewById(R.id.btnCancel);
            Button btnSaveDialog = (Button) v.findViewById(R.id.btnSave);
            final EditText etSaveAsDialog = (EditText) v.findViewById(R.id.etSaveAs);

            btnCancelDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                        view.startAnimation(clickAnim);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                        view.startAnimation(clickAnim);
                    }
                    return false;
                }
            });

            btnSaveDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                        view.startAnimation(clickAnim);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                        view.startAnimation(clickAnim);
                    }
                    return false;
                }
            });

            // Only the label changes for export; the layout is the same for both modes.
            if (export) {
                btnSaveDialog.setText("EXPORT");
            }

            btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog, then finds the button bar by the "buttons" tag and
                    // enables whichever button opened this dialog.
                    dismiss();
                    if (export) {
                        ((FragmentButtons) getFragmentManager().findFragmentByTag("buttons")).setEnableExport();
                    } else {
                        ((FragmentButtons) getFragmentManager().findFragmentByTag("buttons")).setEnableSave();
                    }
                }
            });

            btnSaveDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An empty name shows a toast and leaves the dialog open.
                    if (etSaveAsDialog.getText().length() > 0) {

                        String filepath = Environment.getExternalStorageDirectory().getPath();

                        File file, file2;

                        // Example with the name "song": save mode checks AudioRecorder/song.txt
                        // and song.wav, while export checks song.jpg and "song part1.jpg". If
                        // either file of the pair exists, a confirmation is asked first.
                        if (export) {
                            file = new File(filepath, "AudioRecorder/" + etSaveAsDialog.getText() + ".jpg");
                            file2 = new File(filepath, "AudioRecorder/" + etSaveAsDialog.getText() + " part1.jpg");
                        } else {
                            file = new File(filepath, "AudioRecorder/" + etSaveAsDialog.getText() + ".txt");
                            file2 = new File(filepath, "AudioRecorder/" + etSaveAsDialog.getText() + ".wav");
                        }

                        if (file.exists() || file2.exists()) {
                            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());
                            // This confirmation is cancelable, unlike the naming dialog, so
                            // backing out of it returns to the name field.
                            builder.setMessage("File '" + etSaveAsDialog.getText() + "' exist, override file ?")
                                    .setCancelable(true)
                                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // After saving or exporting, the naming dialog's
                                            // Cancel is clicked to dismiss the dialog and enable
                                            // the caller's button. In save mode the temporary file
                                            // is deleted after savePressed.
                                            if (export) {
                                                ((FragmentRecording) getFragmentManager().findFragmentByTag("recording")).export(etSaveAsDialog.getText().toString());
                                            } else {
                                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).savePressed(etSaveAsDialog.getText().toString());
                                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).deleteTmpFile();
                                            }
                                            dialog.cancel();
                                            btnCancelDialog.performClick();
                                        }
                                    })
                                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // No closes only the confirmation, so the user can
                                            // type a different name.
                                            dialog.cancel();
                                        }
                                    });
                            android.support.v7.app.AlertDialog alert = builder.create();
                            alert.show();
                        } else {
                            // When no file conflicts, the dialog is dismissed before the work
                            // starts, and Save or Export stays disabled afterwards.
                            dismiss();
                            if (export) {
                                ((FragmentRecording) getFragmentManager().findFragmentByTag("recording")).export(etSaveAsDialog.getText().toString());
                            } else {
                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).savePressed(etSaveAsDialog.getText().toString());
                                ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).deleteTmpFile();
                            }
                        }
                    } else {
                        Toast.makeText(getActivity(), "Please, set the name of the file", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            // setView is called a second time with the same view before the dialog is created.
            return builder.setView(v).create();
        }
    }

    /**
     * Shows one of four fixed messages chosen by the type passed to newInstance, with OK and buy
     * buttons.
     */
    public static class BuyDialog extends DialogFragment {

        /**
         * Static and shared by every instance, like ChooseDialog's flag, so the last newInstance
         * call sets the text of the next dialog built.
         */
        static int dialogType;

        /**
         * Export uses type 0, the saved-ideas limit uses 1 and About uses 2.
         */
        public static BuyDialog newInstance(int type) {
            BuyDialog fragment = new BuyDialog();
            dialogType = type;
            return fragment;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setCancelable(false);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(getActivity());

            View v = getActivity().getLayoutInflater()
                    .inflate(R.layout.dialog_buy_app, null);
            builder.setView(v);

            final Button btnCancelDialog = (Button) v.findViewById(R.id.btnCancel);
            Button btnBuyDialog = (Button) v.findViewById(R.id.btnBuy);
            TextView tv1 = (TextView) v.findViewById(R.id.tv1);
            TextView tv2 = (TextView) v.findViewById(R.id.tv2);
            TextView tv3 = (TextView) v.findViewById(R.id.tv3);

            // Types 0 to 2 offer buying, and type 3 thanks the user and hides the buy button. Any
            // other value leaves the layout's own texts in place.
            if (dialogType == 0) {
                tv1.setText("This feature is not available in the LITE version.");
                tv2.setText("If you want to use this app with all its features, please support us and buy the app.");
                tv3.setText("Thank you !");
                btnCancelDialog.setText("OK");
            } else if (dialogType == 1) {
                tv1.setText("You have reached the limit of your saved ideas, if you want to continue, delete some of these ideas");
                tv2.setText("If you want to use this app without limit, please support us and buy app. (Your saved ideas will not be deleted)");
                tv3.setText("Thank you !");
                btnCancelDialog.setText("OK");
            } else if (dialogType == 2) {
                tv1.setText("Thanks for using the app, we will update and improve the app regularly.");
                tv2.setText("If you want to this use app with all its features please support us and buy app.");
                tv3.setText("Thank you !");
                btnCancelDialog.setText("OK");
            } else if (dialogType == 3) {
                tv1.setText("Thank you for buying the app.");
                tv2.setText("We will update and improve the app regularly. Do not hesitate to write us !");
                tv3.setText("Thank you !");
                btnBuyDialog.setVisibility(View.GONE);
                btnCancelDialog.setText("OK");
            }

            // Both dialog buttons get the same press and release animation as the main bar;
            // returning false keeps the click handling below working.
            btnCancelDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                        view.startAnimation(clickAnim);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                        view.startAnimation(clickAnim);
                    }
                    return false;
                }
            });

            btnBuyDialog.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_down);
                        view.startAnimation(clickAnim);
                    }
                    if (motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
                        Animation clickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.click_up);
                        view.startAnimation(clickAnim);
                    }
                    return false;
                }
            });

            // OK only dismisses; it enables no button in the main bar.
            btnCancelDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismiss();
                }
            });

            btnBuyDialog.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses the dialog, then opens the app's store page with an ACTION_VIEW
                    // intent on a market URI.
                    dismiss();
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=translator.music.olgo.musictranslator"));
                    startActivity(intent);
                }
            });

            return builder.setView(v).create();
        }
    }
}
