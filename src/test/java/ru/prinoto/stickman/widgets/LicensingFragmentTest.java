/*
 * Builds NewLandingActivity3 under Robolectric to check the licence gate per build flavour, after
 * Host.awaitContent() in each test. The gate is a framework LicensingFragment tagged "licence".
 * Its status view and the latest AlertDialog show the refusal, and the dialog's buttons open the
 * help page or finish the activity. Calling mUnlockCallback.onSuccess() directly releases the
 * held-back tutorial.
 */
package ru.prinoto.stickman.widgets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.BuildType;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import ru.prinoto.stickman.Host;
import ru.prinoto.stickman.NewLandingActivity3;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.help.TutorialActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LicensingFragmentTest {

    /**
     * The paid Play build on a fresh install: the landing asks the licence server, which refuses; the refusal offers help
     * or quit, and the first run's tutorial waits for the licence.
     */
    @Test
    public void theLicenceServerRefusesAndTheHostIsClosed() throws Exception {
        Host.awaitContent();
        // Removing the first-launch marker makes this a fresh install; the landing does not
        // recreate it while the licence is refused.
        new File(StickmanApp.FIRST_LAUNCH_FILE).delete();
        // Set before the activity is built, since the gate has to be in place once setup returns.
        BuildType.init("gplay_paid");
        NewLandingActivity3 home = Robolectric.buildActivity(NewLandingActivity3.class).setup().get();
        ShadowLooper.idleMainLooper();
        // Nothing is started yet: the first-run tutorial waits for the licence.
        assertNull(Shadows.shadowOf(home).getNextStartedActivity());
        assertFalse(new File(StickmanApp.FIRST_LAUNCH_FILE).exists());
        // The framework fragment manager, not the support one, holds the gate.
        LicensingFragment licence = (LicensingFragment) home.getFragmentManager().findFragmentByTag("licence");

        TextView status = licence.getDialog().findViewById(R.id.license_status);
        assertEquals(home.getString(R.string.dont_allow), status.getText().toString());
        AlertDialog refused = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals(home.getString(R.string.unlicensed_dialog_body), Shadows.shadowOf(refused).getMessage().toString());
        // quickCheck answers false after the server's refusal.
        assertFalse(licence.quickCheck());

        refused.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent help = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals(HtmlTutorial.class.getName(), help.getComponent().getClassName());
        // The positive button opens the English licence help page in HtmlTutorial.
        assertEquals("license_en", help.getStringExtra("tut_extra"));

        licence.mUnlockCallback.onSuccess(); // as the server's allow would
        // The tutorial held back since setup starts now, as the next started activity after the
        // help page.
        assertEquals(TutorialActivity.class.getName(), Shadows.shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        // The negative button, quit, finishes the landing.
        assertTrue(home.isFinishing());
    }

    /** The free Play build shows no licence gate. */
    @Test
    public void theFreeBuildHasNoGate() throws Exception {
        Host.awaitContent();
        NewLandingActivity3 home = Robolectric.buildActivity(NewLandingActivity3.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertNull(home.getFragmentManager().findFragmentByTag("licence"));
    }
}
