// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): follows the activity that signs in
// and hands its sign-in result to VKSdk.
package ru.prinoto.stickman.social.vk;

import android.app.Activity;
import android.content.Intent;

public class VKUIHelper {

    private static Activity sTopActivity;

    public static Activity getTopActivity() {
        return sTopActivity;
    }

    public static void onCreate(Activity activity) {
        sTopActivity = activity;
    }

    public static void onResume(Activity activity) {
        sTopActivity = activity;
    }

    public static void onDestroy(Activity activity) {
        if (sTopActivity == activity) {
            sTopActivity = null;
        }
    }

    public static void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        if (requestCode == VKSdk.VK_SDK_REQUEST_CODE) {
            VKSdk.processActivityResult(resultCode, data);
        }
    }
}
