/*
 * Drives AgeAskingDialog under Robolectric. A canned users.get answer goes into
 * VKRequest.sResponses, the dialog opens in a bare FragmentActivity, its VK button is clicked, and
 * a token comes back as the sign-in result. The tests differ only in the birth year, and each
 * checks ageIsAccepted() and the verdict the callback gets after the answer's positive button.
 */
package ru.prinoto.stickman.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.animation.animator.videocreator.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;

import ru.prinoto.stickman.social.vk.api.VKRequest;

/** The age check: sign in with VK, and the birth date of the user's profile says whether they are 14 or older. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AgeAskingDialogTest {

    /** Signs in through the dialog, VK's profile giving the birth date; returns the dialog that answers. */
    private static AlertDialog signInBornIn(int year, final Boolean[] result) throws Exception {
        // With a 1 January birthday, the age in years is the current year minus year on any run
        // date; id 7 matches the user_id returned at sign-in below.
        VKRequest.sResponses.put("users.get", new JSONObject("{\"response\":[{\"id\":7,\"bdate\":\"1.1." + year + "\"}]}"));
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A one-element array, since a lambda cannot assign a captured local; null there means the
        // callback has not run.
        AgeAskingDialog ask = new AgeAskingDialog(accepted -> result[0] = accepted, null);
        ask.show(host.getSupportFragmentManager(), "age");
        // Showing the fragment commits a transaction; idling runs it so getDialog() is not null.
        ShadowLooper.idleMainLooper();

        ask.getDialog().findViewById(R.id.post_prod_vk).performClick();
        // The VK button must start an activity for result in the VK app's package; the reply below
        // reuses its intent to match that request.
        ShadowActivity.IntentForResult signIn = Shadows.shadowOf(host).getNextStartedActivityForResult();
        assertEquals("com.vkontakte.android", signIn.intent.getPackage());
        // the VK application answers with a token
        Shadows.shadowOf(host).receiveResult(signIn.intent, Activity.RESULT_OK,
                new Intent().putExtra("access_token", "token").putExtra("user_id", "7"));
        ShadowLooper.idleMainLooper();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void aUserOf14OrOlderIsAccepted() throws Exception {
        Boolean[] result = {null};
        AlertDialog answer = signInBornIn(Calendar.getInstance().get(Calendar.YEAR) - 20, result);

        assertTrue(AgeAskingDialog.ageIsAccepted());
        assertEquals("Thank you!", Shadows.shadowOf(answer).getTitle().toString());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.TRUE, result[0]);
    }

    @Test
    public void aYoungerUserIsNot() throws Exception {
        Boolean[] result = {null};
        // Age 10, below the limit; only the verdict is checked here, not the answer's title.
        AlertDialog answer = signInBornIn(Calendar.getInstance().get(Calendar.YEAR) - 10, result);

        assertFalse(AgeAskingDialog.ageIsAccepted());
        answer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Boolean.FALSE, result[0]);
    }
}
