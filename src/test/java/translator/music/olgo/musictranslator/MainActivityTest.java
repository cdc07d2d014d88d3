/*
 * Robolectric tests of the main activity's start-up and top-level dialogs: what happens when
 * permissions are refused, the fragments added when both are granted, the about dialog and its
 * store link, and the exit question on back. TestApp grants permissions and feeds the microphone,
 * and the @After step stops its activity between tests.
 */
package translator.music.olgo.musictranslator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @After
    public void closeApp() {
        TestApp.stop();
    }

    @Test
    public void grantedStartAddsChordButtonsAndCountdown() throws Exception {
        // TestApp.start grants both permissions, so the chord, buttons and noise countdown
        // fragments are all added at start-up.
        ActivityController<MainActivity> app = TestApp.start(new short[0]);
        MainActivity activity = app.get();
        assertNotNull(activity.getFragmentManager().findFragmentByTag("chord"));
        assertNotNull(activity.getFragmentManager().findFragmentByTag("buttons"));
        FragmentNoise noise = (FragmentNoise) activity.getFragmentManager().findFragmentByTag("noise");
        // The noise fragment is gone after four seconds of looper time, but the reference kept to
        // it lets the test check its counter afterwards.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertNull(activity.getFragmentManager().findFragmentByTag("noise"));
        // the countdown ends with its pop
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals(0, noise.counter);

        // a recreated activity keeps the fragments it had, adds none, and goes on listening
        app.recreate();
        // Two back stack entries after recreate show the restored activity did not add its
        // fragments a second time.
        assertEquals(2, app.get().getFragmentManager().getBackStackEntryCount());
        assertNotNull(app.get().getFragmentManager().findFragmentByTag("buttons"));
        TestApp.play(TestApp.tone(20, 8000, FragmentChordTest.A4));
        TestApp.waitFor(() -> FragmentChordTest.text(app.get(), R.id.tvTone).getText().toString().equals("A4"));
    }

    @Test
    public void refusedPermissionsToastAndFinish() {
        // Built directly, not through TestApp.start, so no permission is granted and the activity
        // must ask, with request code 1.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(activity.getFragmentManager().findFragmentByTag("chord"));
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        // the microphone alone is not enough
        activity.onRequestPermissionsResult(1, TestApp.PERMISSIONS,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("You need to allow your permision to continue", ShadowToast.getTextOfLatestToast());
        // A refusal makes the activity finish.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aboutShowsItsTextsAndBuyOpensTheStore() {
        MainActivity activity = TestApp.idle(new short[0]);
        activity.findViewById(R.id.btnAbout).performClick();
        ShadowLooper.idleMainLooper();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Thanks for using the app, we will update and improve the app regularly.",
                ((TextView) dialog.findViewById(R.id.tv1)).getText().toString());
        assertEquals("OK", ((TextView) dialog.findViewById(R.id.btnCancel)).getText().toString());
        dialog.findViewById(R.id.btnBuy).performClick();
        // Buy starts an activity with a market: link to the app's own package.
        assertEquals("market://details?id=translator.music.olgo.musictranslator",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backAtIdleAsksToExit() {
        MainActivity activity = TestApp.idle(new short[0]);
        activity.onBackPressed();
        // Back at idle shows a support-library AlertDialog, which the test casts to directly.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Exit aplication ?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
