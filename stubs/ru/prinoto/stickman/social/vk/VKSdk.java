// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): sign-in asks the VK application
// (com.vkontakte.android) for a token with an activity result; with no such application sign-in never succeeds on its
// own. A result carrying the extras "access_token" and "user_id" signs the user in, as VK's answer does.
package ru.prinoto.stickman.social.vk;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.TextUtils;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKSdk {

    public static final String ID = "0";
    public static final int VK_SDK_REQUEST_CODE = 61992;

    private static final String VK_APP_AUTH_ACTION = "com.vkontakte.android.action.SDK_AUTH";
    private static final String VK_APP_PACKAGE = "com.vkontakte.android";

    private static VKSdkListener sListener;
    private static String sAppId;
    private static VKAccessToken sAccessToken;

    public static void initialize(VKSdkListener listener, String appId) {
        sListener = listener;
        sAppId = appId;
    }

    public static VKAccessToken getAccessToken() {
        return sAccessToken;
    }

    /** Whether a token of this run is at hand (tokens are not kept between runs). */
    public static boolean wakeUpSession() {
        return sAccessToken != null;
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth) {
        Activity activity = VKUIHelper.getTopActivity();
        try {
            activity.startActivityForResult(authIntent(scope, revokeAccess), VK_SDK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            denied();
        }
    }

    public static void authorize(String[] scope, boolean revokeAccess, boolean forceOAuth, Fragment fragment) {
        try {
            fragment.startActivityForResult(authIntent(scope, revokeAccess), VK_SDK_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            denied();
        }
    }

    private static Intent authIntent(String[] scope, boolean revokeAccess) {
        Intent intent = new Intent(VK_APP_AUTH_ACTION);
        intent.setPackage(VK_APP_PACKAGE);
        intent.putExtra("client_id", sAppId);
        intent.putExtra("revoke", revokeAccess);
        intent.putExtra("scope", TextUtils.join(",", scope));
        return intent;
    }

    static boolean processActivityResult(int resultCode, Intent data) {
        String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode != Activity.RESULT_OK || TextUtils.isEmpty(token)) {
            denied();
            return false;
        }
        sAccessToken = new VKAccessToken(token, data.getStringExtra("user_id"));
        if (sListener != null) {
            sListener.onReceiveNewToken(sAccessToken);
        }
        return true;
    }

    private static void denied() {
        if (sListener != null) {
            sListener.onAccessDenied(new VKError(VKError.VK_CANCELED));
        }
    }
}
