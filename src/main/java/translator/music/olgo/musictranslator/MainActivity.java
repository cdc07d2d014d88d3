/*
 * Shows the app's screens as fragments stacked in the R.id.activity_main container and routes the
 * back button between them. On a first start it checks for audio-recording and storage-writing
 * permissions. If both are already granted, the chord, buttons and noise fragments are added at
 * once. Otherwise they are added only after onRequestPermissionsResult sees every requested
 * permission granted, and a denial closes the activity. onBackPressed finds fragments by the same
 * string tags used when adding them, so the tags must stay in step across both places.
 */
package translator.music.olgo.musictranslator;

import android.Manifest;
import android.app.Activity;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        AddsFragment.setAds(this);

        // If any permission is still missing, nothing is added here. The same three fragments are
        // added later in onRequestPermissionsResult once access is granted. A recreated activity
        // gets its fragments back from the saved state.
        if (savedInstanceState == null && checkPermissions(MainActivity.this, new String[] {Manifest.permission.RECORD_AUDIO,  Manifest.permission.WRITE_EXTERNAL_STORAGE})) {


            // Each fragment gets its own transaction and back-stack entry, in the order chord,
            // buttons, noise. That leaves noise on top, so a single popBackStack removes only the
            // most recent addition.
            getFragmentManager().beginTransaction()
                    .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                    .add(R.id.activity_main, new FragmentChord(), "chord")
                    .addToBackStack("chord")
                    .commit();



                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.activity_main, new FragmentButtons(), "buttons")
                        .addToBackStack("buttons")
                        .commit();



                getFragmentManager().beginTransaction()
                        .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                        .add(R.id.activity_main, new FragmentNoise(), "noise")
                        .addToBackStack("noise")
                        .commit();



        }

    }


    /**
     * Returns true when nothing needs asking, either because all permissions are granted or
     * because the platform is below API 23 where they are granted at install. On API 23+ it
     * requests only the missing ones and returns false, leaving the rest to
     * onRequestPermissionsResult. Example: RECORD_AUDIO granted and WRITE_EXTERNAL_STORAGE not
     * gives a request for just WRITE_EXTERNAL_STORAGE and a false result.
     */
    public static boolean checkPermissions(Activity activity, String[] permissions) {
        if (Build.VERSION.SDK_INT >= 23) {
            boolean isPermissionRequestNeeded = false;

            List<String> neededPermissions = new ArrayList<>();
            for (String permission : permissions) {
                if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    isPermissionRequestNeeded = true;
                    neededPermissions.add(permission);
                }
            }

            if (isPermissionRequestNeeded) {
                // Request code 1 must match the case handled in onRequestPermissionsResult, or the
                // grant never adds the fragments.
                activity.requestPermissions(neededPermissions.toArray(new String[0]), 1);
                return false;
            }
        }

        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        // Only request code 1, sent by checkPermissions, is acted on; any other code is ignored.
        switch (requestCode) {
            case 1: {
                // an empty result means the request was cancelled; each permission asked must be
                // granted
                boolean granted = grantResults.length > 0;
                // A single non-granted entry makes the result false. For example, results
                // {GRANTED, DENIED} give false and close the activity.
                for (int result : grantResults)
                    granted = granted && result == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    Toast.makeText(this,"You need to allow your permision to continue",Toast.LENGTH_SHORT).show();
                    MainActivity.this.finish();

                } else {

                    // Same three transactions, in the same order, as the first-start path in
                    // onCreate.
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.activity_main, new FragmentChord(), "chord")
                            .addToBackStack("chord")
                            .commit();
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.activity_main, new FragmentButtons(), "buttons")
                            .addToBackStack("buttons")
                            .commit();
                    getFragmentManager().beginTransaction()
                            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
                            .add(R.id.activity_main, new FragmentNoise(), "noise")
                            .addToBackStack("noise")
                            .commit();

                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed(){
        // A null result means that fragment is not currently added. Each cast relies on its tag
        // having been used only for that fragment class.
        FragmentButtons fb = (FragmentButtons) getFragmentManager().findFragmentByTag("buttons");
        FragmentNoise fn = (FragmentNoise) getFragmentManager().findFragmentByTag("noise");
        FragmentRecording fr = (FragmentRecording) getFragmentManager().findFragmentByTag("recording");
        FragmentSetRecording fsr = (FragmentSetRecording) getFragmentManager().findFragmentByTag("setRecording");
        FragmentShowFiles fsf = (FragmentShowFiles) getFragmentManager().findFragmentByTag("showFiles");

        // Branches are tried in order and only the first match runs. With noise present, back just
        // pops it, whatever else is showing.
        if (fn != null ){
            getFragmentManager().popBackStack();
        }
        else if (fsr != null){
            // Requires the "buttons" fragment to be present, since fb is dereferenced before the
            // setRecording entry is popped.
            fb.setEnableRecord();
            getFragmentManager().popBackStack();

        }
        else if (fr != null && fsf != null){
           // With both recording and showFiles present, handling is passed to the file list and
           // nothing is popped here.
           fsf.cancelPressed();
        }
        else if (fr == null && fsf != null){
            // Leaving the file list without a recording restores the open button and restarts
            // listening in the chord fragment before popping. The chord fragment must be present
            // for the cast call to succeed.
            fb.setEnableOpen();
            ((FragmentChord) getFragmentManager().findFragmentByTag("chord")).startListening();
            getFragmentManager().popBackStack();
        }
        else if (fr != null ){
            // Recording alone is handed to the buttons fragment and no back-stack entry is popped
            // here.
            fb.backOnrecording();
        }
        else {
            // Reached only when none of the secondary fragments are present; back then asks before
            // closing instead of popping.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            builder.setMessage("Exit aplication ?")
                    .setCancelable(true)
                    .setPositiveButton("Yes",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Calls Activity.finish from inside the anonymous listener by
                                    // qualifying super with the outer class.
                                    MainActivity.super.finish();
                                }
                            })
                    .setNegativeButton("No",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Cancelling only dismisses the dialog, and the activity stays
                                    // open.
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }
}
