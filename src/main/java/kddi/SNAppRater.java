/*
 * Decides at launch whether to show a rating prompt, shows it as a dialog, and reports each choice
 * to a stats server. onLaunch reads flags and a cached JSON config from one SharedPreferences
 * file. With no cached config it only starts an async download and returns null, so a prompt can
 * appear only on a later launch. Once a config exists, each call counts a launch and records the
 * first-launch time, then compares both to the config's thresholds. The dialog buttons and a
 * back-button cancel each post to the stats URL, and the rate button also sets the rated flag and
 * opens the store link.
 */
package kddi;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.lansatro.commons.utils.StaticContextHolder;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import ru.prinoto.stickman.utils.UuidUtils;

public class SNAppRater extends DialogFragment {

    private static final String TAG = "SNAppRater";

    // the server addresses are settings (res/values/outside.xml)
    private static final String CONFIG_URL = StaticContextHolder.mCtx.getString(R.string.sn_apprater_config_url);
    private static final String BASE_URL = StaticContextHolder.mCtx.getString(R.string.sn_apprater_stats_url);
    /**
     * Default store link assigned by the Config constructor.
     */
    private static final String STORE_URL = String.format(Locale.getDefault(),
                                                          "https://pass.auone.jp/app/detail?app_id=%s",
                                                          "XXXX");

    /**
     * Name of the single preferences file that holds every key below.
     */
    private static final String PREF = "sourcenext.apprater";

    private static final String PREF_EXTRA_CONFIG = "sourcenext.apprater.config";
    private static final String PREF_EXTRA_LAUNCH = "sourcenext.apprater.launchCount";
    private static final String PREF_EXTRA_FIRST_TIMESTAMP = "sourcenext.apprater.first_timestamp";
    /**
     * This flag and the rated flag are tested only with contains, so the stored value 111 is never
     * compared.
     */
    private static final String PREF_EXTRA_NEVER = "sourcenext.apprater.never";
    private static final String PREF_EXTRA_DID_RATE = "sourcenext.apprater.did_rate";

    /**
     * One client is shared by the config download and every stat post, and its callbacks run on
     * OkHttp threads.
     */
    private static final OkHttpClient sHttpClient = new OkHttpClient();

    private static Gson sGson = new Gson();

    // Field names match the downloaded JSON keys (read by Gson)
    public static class Config {
        int dfv;
        int i; // when 1, no prompt on day one
        int f; // launch count threshold
        int r; // days since first launch threshold
        String url;

        /**
         * Gson uses this no-argument constructor, so any key missing from the downloaded JSON
         * keeps these defaults.
         */
        public Config() {
            dfv = 1;
            i = 0;
            f = 4;
            r = 7;
            url = STORE_URL;
        }

    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.sn_apprater, null);
    }

    @Override
    @SuppressLint("StringFormatInvalid")
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        final TextView text = (TextView) view.findViewById(R.id.sn_apprater_msg);
        text.setText(String.format(Locale.getDefault(),
                                   getString(R.string.sn_app_rater_msg),
                                   getString(com.lansatro.fingerpaint.R.string.app_name)));

        final CheckBox dontShow = (CheckBox) view.findViewById(R.id.sn_apprater_ask);

        view.findViewById(R.id.sn_apprater_left).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "b1" is the rate button, and cb reports the checkbox as 1 when checked, 0
                // otherwise.
                post(false, "b1", dontShow.isChecked() ? 1 : 0);

                SharedPreferences prefs = view.getContext().getSharedPreferences(PREF, Context.MODE_PRIVATE);
                // Once this key exists, onLaunch returns null on every later call.
                prefs.edit().putInt(PREF_EXTRA_DID_RATE, 111).apply();

                // The config is read again at click time. If none is stored, no page opens but the
                // dialog is still dismissed.
                Config config = readConfigFromPrefs(view.getContext());

                if (config != null) {
                    Uri uri = Uri.parse(config.url);
                    // Only http and https links are launched; any other scheme is only logged.
                    if (isWebUri(uri)) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else {
                        Log.e(TAG, "Unsupported store url: " + config.url);
                    }
                }

                dismiss();
            }
        });

        view.findViewById(R.id.sn_apprater_right).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // "b2" does not set the rated flag, so with f=4 every launch from the fourth
                // onward can show the prompt again unless the checkbox was ticked.
                post(false, "b2", dontShow.isChecked() ? 1 : 0);
                dismiss();
            }
        });

        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Ticking stores the never flag at once. Unticking does not remove it, and nothing
                // else removes it either.
                if (b) {
                    neverAgainForThisVersion(view.getContext());
                }
            }
        });
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Called before DialogFragment sets the content view, which is why the title feature can
        // still be requested here.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Outside touches no longer dismiss the dialog, but back still cancels it and reaches
        // onCancel.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * notify server on cancel (backbutton)
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        // In the cancelled branch post ignores btn and cb, so these values are never sent.
        post(true, "", -1);
    }

    /**
     * @return DialogFragment or null
     */
    @Nullable
    public static DialogFragment onLaunch(Context ctx) {
        DialogFragment res = null;

        // The never flag is checked first, then the rated flag, and only then the config and
        // counters.
        if (isNeverAgainThisVersion(ctx)) {
            Log.d(TAG, "Never ask");
        } else if (hasRatedThisVersion(ctx)) {
            Log.d(TAG, "User has already rated");
        } else {
            Config config = readConfigFromPrefs(ctx);
            if (config == null) {
                Log.d(TAG, "Config is not found, downloading..");
                // This launch is not counted, because registerAppLaunch runs only once a config
                // exists.
                downloadConfig(ctx);
            } else {
                int launchCount = registerAppLaunch(ctx);
                Log.d(TAG, "App launch counter: " + launchCount);
                Log.d(TAG, "Read config: " + sGson.toJson(config));
                int daysFromFirstLaunch = daysSinceFirstLaunch(ctx);
                Log.d(TAG, "Days since first launch: " + daysFromFirstLaunch);

                // With defaults i=0, f=4, r=7, the fourth counted launch shows the dialog, as does
                // a second launch seven or more whole days after the first. When i is 1 and the
                // elapsed whole days equal exactly 1, nothing is shown even if the count has
                // reached f.
                if (config.i == 1 && daysFromFirstLaunch == 1) {
                    // no prompt on the first day
                } else if (launchCount >= config.f) {
                    res = new SNAppRater();
                } else if (daysFromFirstLaunch >= config.r) {
                    if (!hasRatedThisVersion(ctx)) {
                        res = new SNAppRater();
                    }
                }

            }
        }

        return res;
    }

    /**
     * Increments and saves the launch count and returns the new value, for example 3 becomes 4.
     */
    private static int registerAppLaunch(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        int count = prefs.getInt(PREF_EXTRA_LAUNCH, 0);
        count++;
        prefs.edit().putInt(PREF_EXTRA_LAUNCH, count).apply();

        // The first timestamp is written only once, at the first counted launch, and later calls
        // leave it unchanged.
        if (!prefs.contains(PREF_EXTRA_FIRST_TIMESTAMP)) {
            prefs.edit().putLong(PREF_EXTRA_FIRST_TIMESTAMP, System.currentTimeMillis()).apply();
        }

        return count;
    }

    private static void neverAgainForThisVersion(Context ctx) {
        Log.d(TAG, "Never again for version 111");
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        prefs.edit().putInt(PREF_EXTRA_NEVER, 111).apply();
    }

    private static boolean isNeverAgainThisVersion(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.contains(PREF_EXTRA_NEVER);
    }

    private static int daysSinceFirstLaunch(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        long now = System.currentTimeMillis();
        // With no stored timestamp the default is the current time, giving 0 days.
        long first = prefs.getLong(PREF_EXTRA_FIRST_TIMESTAMP, System.currentTimeMillis());
        long diff = now - first;

        // Integer division truncates toward zero, so 47 hours gives 1 day. The 86,400,000 ms
        // constant fits in an int.
        return (int) (diff / (24 * 60 * 60 * 1000));
    }

    private static boolean hasRatedThisVersion(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        return prefs.contains(PREF_EXTRA_DID_RATE);
    }

    private static boolean isWebUri(Uri uri) {
        String scheme = uri.getScheme();
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    public static void downloadConfig(final Context ctx) {

        Request request = new Request.Builder()
                .url(CONFIG_URL)
                .build();

        // The request is asynchronous and onLaunch does not wait, so the stored config is only
        // visible on later calls.
        sHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // json stays null for a non-success status or a failed body read, so nothing is
                // stored and the next launch downloads again.
                String json = null;
                try {
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    Headers responseHeaders = response.headers();
                    for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                        System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                    }

                    json = response.body().string();
                    System.out.println(json);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.e(TAG, "Using default config");
                }

                // The body is saved without parsing. If it is not valid JSON, readConfigFromPrefs
                // returns null and the next launch downloads and overwrites it.
                if (!TextUtils.isEmpty(json)) {
                    SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
                    prefs.edit().putString(PREF_EXTRA_CONFIG, json).apply();
                }

            }
        });

    }

    @Nullable
    private static Config readConfigFromPrefs(Context ctx) {
        SharedPreferences prefs = ctx.getSharedPreferences(PREF, Context.MODE_PRIVATE);
        String jsn = prefs.getString(PREF_EXTRA_CONFIG, "");
        try {
            // A missing or empty string yields null, just like text that Gson fails to parse.
            return TextUtils.isEmpty(jsn) ? null : sGson.fromJson(jsn, Config.class);
        } catch (JsonParseException ex) {
            Log.e(TAG, "Stored config could not be read", ex);
            return null;
        }
    }

    @SuppressLint("DefaultLocale")
    public void post(boolean cancelled, String btn, int cb) {
        // The stats request is a GET with all data in query parameters: uid, act, then btn and cb
        // for button presses, and a fixed ver.
        String uuid = UuidUtils.getUUID();
        HttpUrl.Builder urlBuilder = HttpUrl.parse(BASE_URL).newBuilder();
        urlBuilder.addQueryParameter("uid", uuid);

        if (cancelled) {
            urlBuilder.addQueryParameter("act", "ratecancel");
        } else {
            urlBuilder.addQueryParameter("act", "ratebtn");
            urlBuilder.addQueryParameter("btn", btn);
            urlBuilder.addQueryParameter("cb", Integer.toString(cb));
        }

        urlBuilder.addQueryParameter("ver", "0.6.53");
        HttpUrl url = urlBuilder.build();

        Request request = new Request.Builder()
                .url(url)
                .build();

        Log.e(TAG, url.toString());
        // Fire-and-forget: the result is only printed and never changes the stored flags.
        sHttpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful())
                    throw new IOException("Unexpected code "+ response);

                Headers responseHeaders = response.headers();
                for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                    System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                }

                System.out.println(response.body().string());
            }
        });
    }

}
