/*
 * Sends fire-and-forget statistics GET requests to a server whose address comes from a string
 * resource. Each post method adds a uid from UuidUtils, an action name, a fixed version and any
 * extra value to the base URL. It then hands the request to call, which queues it on a shared
 * OkHttp client. BASE_URL is read from StaticContextHolder.mCtx when the class loads, so that
 * context must be set before any method here is first used.
 */
package kddi;

import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.lansatro.commons.utils.StaticContextHolder;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.prinoto.stickman.utils.UuidUtils;

public class RTCounter {

    private static final String TAG = "RTCounter";

    // the stats server address is a setting (res/values/shell.xml)
    private static final String BASE_URL = StaticContextHolder.mCtx.getString(com.animation.animator.videocreator.R.string.stats_server_url);
    /**
     * A single client is shared by all requests, so its connection pool and threads are reused.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    public static void postLaunchesCount() {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("uid", UuidUtils.getUUID());
        urlBuilder.addQueryParameter("act", "start");
        // The version string is repeated in each post method, so changing it means editing every
        // copy.
        urlBuilder.addQueryParameter("ver", "0.6.53");

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.e(TAG, url.toString());

        call(request, TAG);

    }

    public static void postAuth(int result) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("uid", UuidUtils.getUUID());
        urlBuilder.addQueryParameter("act", "drm");
        urlBuilder.addQueryParameter("ver", "0.6.53");
        // The code is sent as text, for example auth=-886, or the apassStatus value when
        // authorization returned 0.
        urlBuilder.addQueryParameter("auth", result + "");

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.e(TAG, url.toString());

        call(request, TAG);
    }

    public static void postPushStart() {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("uid", UuidUtils.getUUID());
        urlBuilder.addQueryParameter("act", "pushstart");
        urlBuilder.addQueryParameter("ver", "0.6.53");

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.e(TAG, url.toString());

        call(request, TAG);
    }

    public static void postPushReceived(boolean viewNotified) {
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("uid", UuidUtils.getUUID());
        urlBuilder.addQueryParameter("act", "push");
        urlBuilder.addQueryParameter("ver", "0.6.53");
        // Sent as view=1 or view=0.
        urlBuilder.addQueryParameter("view", (viewNotified ? 1 : 0) + "");

        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.e(TAG, url.toString());

        call(request, TAG);
    }

    /**
     * enqueue returns at once and the request runs on OkHttp's worker threads. Failures are
     * printed, and responses are given no handling.
     */
    private static void call(Request request, final String tag) {

        sHttpClient.newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override public void onResponse(Call call, Response response) throws IOException {
            }
        });
    }

    public static void callAdditionalRewardURL() {
        // Runs on a new thread and sends nothing when getIdentifier returns null or empty.
        // Otherwise it adds xuid as "anid:" plus the id to the reward_collect_url resource and
        // queues the request through call.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String id = getIdentifier(StaticContextHolder.mCtx);
                if (!TextUtils.isEmpty(id)) {
                    HttpUrl.Builder urlBuilder = HttpUrl.parse(StaticContextHolder.mCtx.getString(com.animation.animator.videocreator.R.string.reward_collect_url)).newBuilder();
                    urlBuilder.addQueryParameter("xuid", "anid:" + id);
                    HttpUrl url = urlBuilder.build();
                    Request request = new Request.Builder()
                            .url(url)
                            .build();
                    Log.e("callAdditionalRewardURL", url.toString());
                    call(request, "callAdditionalRewardURL");
                }
            }
        }).start();
    }

    @Nullable
    private static String getIdentifier(Context context) {
        return "http:// ";
    }
}
