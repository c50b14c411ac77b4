// Stand-in for Google Play's expansion-file downloader library (com.expansion.downloader): Play's download server is not here, so an expansion file is there only if the run put it there.
package com.expansion.downloader;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

import ru.prinoto.stickman.expansion.ExpansionCheckingActivity;
import ru.prinoto.stickman.expansion.UnpackService;

public class Helpers {

    /**
     * The expansion file version mapped to this app version, or -1 when none is mapped. The mapping is a JSON object
     * (app version code to expansion file version) in the default preferences under ExpansionCheckingActivity.VERSIONS_KEY;
     * Play's licence server, which would give it, is not here, so only what the run put there is mapped.
     */
    public static int checkOBBMapping(Context c) {
        String mapping = PreferenceManager.getDefaultSharedPreferences(c).getString(ExpansionCheckingActivity.VERSIONS_KEY, null);
        if (mapping == null) {
            return -1;
        }
        try {
            return new JSONObject(mapping).optInt(Integer.toString(getAppVersion()), -1);
        } catch (JSONException e) {
            return -1;
        }
    }

    public static void printObbMapping(Context c) {
        Log.d("_OBB", "mapping " + PreferenceManager.getDefaultSharedPreferences(c).getString(ExpansionCheckingActivity.VERSIONS_KEY, "-"));
    }

    public static int getAppVersion() {
        return EnvUtils.getVersionCode();
    }

    public static String getSaveFilePath(Context c) {
        return Environment.getExternalStorageDirectory() + "/Android/obb/" + c.getPackageName();
    }

    public static File getObbByVersion(Context c, int version) {
        return new File(getSaveFilePath(c), "main." + version + "." + c.getPackageName() + ".obb");
    }

    public static void startObbUnpackingService(Context c, int version, String path) {
        UnpackService.postOBBUnpackingTask(c, version, path);
    }

    public static int getDownloaderStringResourceIDFromState(int state) {
        switch (state) {
            case IDownloaderClient.STATE_IDLE:
                return R.string.state_idle;
            case IDownloaderClient.STATE_FETCHING_URL:
                return R.string.state_fetching_url;
            case IDownloaderClient.STATE_CONNECTING:
                return R.string.state_connecting;
            case IDownloaderClient.STATE_DOWNLOADING:
                return R.string.state_downloading;
            case IDownloaderClient.STATE_COMPLETED:
                return R.string.state_completed;
            case IDownloaderClient.STATE_PAUSED_BY_REQUEST:
                return R.string.state_paused_by_request;
            case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_disabled;
            case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
                return R.string.state_paused_wifi_unavailable;
            case IDownloaderClient.STATE_PAUSED_ROAMING:
                return R.string.state_paused_roaming;
            case IDownloaderClient.STATE_PAUSED_SDCARD_UNAVAILABLE:
                return R.string.state_paused_sdcard_unavailable;
            case IDownloaderClient.STATE_FAILED_UNLICENSED:
                return R.string.state_failed_unlicensed;
            case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                return R.string.state_failed_fetching_url;
            case IDownloaderClient.STATE_FAILED_SDCARD_FULL:
                return R.string.state_failed_sdcard_full;
            case IDownloaderClient.STATE_FAILED_CANCELED:
                return R.string.state_failed_cancelled;
            case IDownloaderClient.STATE_FAILED:
                return R.string.state_failed;
            default:
                return R.string.state_unknown;
        }
    }
}
