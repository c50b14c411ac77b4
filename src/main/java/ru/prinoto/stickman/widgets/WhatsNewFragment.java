/*
 * Shows a one-time dialog announcing new features: a looping preview of a bundled demo scene and a
 * button that opens a tutorial. maybeShow decides whether to display it, based on the current
 * version code and a set of already-shown tags kept in shared preferences, and it records the tag
 * once the dialog is shown. If the demo scene cannot be loaded, the dialog dismisses itself.
 */
package ru.prinoto.stickman.widgets;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public class WhatsNewFragment extends DialogFragment {

    private static String TAG = "WhatsNewFragment";

    /**
     * Version codes on which the dialog may appear. On any other version, maybeShow returns
     * without showing it.
     */
    private static int[] IN_VERSIONS = new int[]{60, 61};
    /**
     * Key added to the shown-tips preference set. Once the key is present, maybeShow stays silent.
     */
    private static String WHATSNEW_TAG = "effects";

    private PreviewWidget mPw;
    private Button mWatchTutorial;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view =inflater.inflate(R.layout.whatsnew, null);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        mPw = new PreviewWidget(getActivity());
        FrameLayout placeholder = view.findViewById(R.id.whatsnew_cont);
        placeholder.addView(mPw);

        Scene demo;
        try {
            // A load failure of any kind closes the dialog before the preview is set up.
            demo = SceneManager.getInstance().getSceneFromPath(StickmanApp.SAVED_DIR + "/~effects.ats");
        } catch (Exception e) {
            e.printStackTrace();
            dismiss();
            return;
        }

        // Every frame's background is overridden, so the demo shows one colour regardless of what
        // the saved file holds.
        for (Frame f : demo.getFrames()) {
            f.setBg("#206194");
        }

        mPw.setScene(demo);
        mPw.setCycled(true);
        mPw.preparePreview(demo);
        int widthPx = ScrProps.scale(EnvUtils.isTablet() ? 400 : 320);
        // Scales the demo so its width fills the fixed preview width. For example, a scene 640
        // units wide in a 320 px preview gets a multiplier of 0.5.
        mPw.mDefaultMultiplier = (float) (widthPx) / demo.mSize.w;
        mPw.resetViewport(0, 0);
        mPw.playVideo(0);

        // replay the demo each time it finishes
        mPw.setHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                // Messages with any other code are consumed without action.
                if (message.what == 2) {
                    mPw.playVideo(0);
                }
                return true;
            }
        }));

        view.findViewById(R.id.do_watch_tut_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Russian locales get the Russian tutorial, and every other language gets the
                // English one.
                String lang = Locale.getDefault().getLanguage().toLowerCase();

                Intent i = new Intent(getContext(), HtmlTutorial.class);
                i.putExtra("tut_extra", "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
                getContext().startActivity(i);
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog d = super.onCreateDialog(savedInstanceState);
        // Tablets keep a titled dialog; on other devices the title bar is removed.
        if (EnvUtils.isTablet()) {
            d.setTitle(R.string.update);
        } else {
            d.requestWindowFeature(STYLE_NO_TITLE);
        }
        return d;
    }

    public static void maybeShow(FragmentActivity host) {
        // do not show if just installed
        if (EnvUtils.getVersionCode() == PrefUtils.getFirstInstalledVersion()) {
            Log.d(TAG, "not showing on the freshly installed version");
            return;
        }

        // The dialog needs all three conditions: the current version is not the first-installed
        // one, the version is listed, and the tag has not yet been recorded.
        boolean found = false;
        int v = EnvUtils.getVersionCode();
        for (int aIN_VERSIONS : IN_VERSIONS) {
            if (v == aIN_VERSIONS) {
                found = true;
                break;
            }
        }

        if (!found) {
            Log.d(TAG, "not showing on this version");
            return;
        }

        // The stored set is copied because SharedPreferences forbids modifying the instance that
        // getStringSet returns, and putStringSet needs a separate set to save the change.
        Set<String> shownTips = new HashSet<String>(PrefUtils.getPrefs().getStringSet("whatsnew.tips", new HashSet<String>()));

        if (shownTips.contains(WHATSNEW_TAG)) {
            Log.d(TAG, "has been shown already");
            return;
        }

        WhatsNewFragment whatsNewFragment = new WhatsNewFragment();

        whatsNewFragment.show(host.getSupportFragmentManager(), "whatsnew");

        // The tag is recorded as soon as show is called. The dialog therefore appears at most once
        // per tag, even if the user closes it at once or its demo fails to load.
        shownTips.add(WHATSNEW_TAG);
        PrefUtils.getPrefs().edit().putStringSet("whatsnew.tips", shownTips).apply();
    }

}
