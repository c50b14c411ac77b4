/*
 * Shows a two-step rating dialog once, on the third counted launch, using a private preferences
 * file that holds a launch counter and a do-not-ask flag. maybeOffer counts launches and calls
 * show. In show, the first answer hides the main button row, reveals a second row and changes the
 * message. The second answer opens a store page, opens an email chooser, or just closes.
 */
package ru.prinoto.stickman.utils;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

public class AppRater2 {
    private final static String PREF_NAME = "apprater";
    private final static String LAUNCH_COUNT = "launch_count";
    private final static String DONT_ASK = "dontask";
    /**
     * Compared with equality, so the prompt fires on exactly this count.
     */
    private final static int LAUNCHES_UNTIL_PROMPT = 3;

    public static void maybeOffer(Context mContext) {
        // When BuildType.isKDDI() is true, launches are not counted and no prompt appears.
        if (BuildType.isKDDI()) {
            return;
        }
        SharedPreferences prefs = mContext.getSharedPreferences(PREF_NAME, 0);
        if (prefs.getBoolean(DONT_ASK, false)) {
            return;
        }
        // The counter starts at 0, so the first call stores 1 and the third stores 3 and prompts.
        long launch_count = prefs.getLong(LAUNCH_COUNT, 0) + 1;
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(LAUNCH_COUNT, launch_count);
        editor.apply();

        if (launch_count == LAUNCHES_UNTIL_PROMPT) {
            AppRater2.show(mContext);
            // show only puts the dialog on screen and does not wait, so the flag is set whatever
            // the user answers, or if they never answer.
            editor.putBoolean(DONT_ASK, true);
            editor.apply();
        }
    }

    public static void show(final Context ctx) {
        Analytics.event("ui", "app_rater2", "shown");
        final Dialog dialog = new Dialog(ctx);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LayoutInflater li = LayoutInflater.from(ctx);
        // Layout, ids and strings come from the app's R by full name, because the imported R is
        // the Play services one.
        View root = li.inflate(com.animation.animator.videocreator.R.layout.app_rater, null);
        dialog.setContentView(root);
        final TextView msg = (TextView) root.findViewById(com.animation.animator.videocreator.R.id.apprater_msg);
        final LinearLayout lay_main = (LinearLayout) root.findViewById(com.animation.animator.videocreator.R.id.apprater_lay_main);
        final LinearLayout lay_fuck = (LinearLayout) root.findViewById(com.animation.animator.videocreator.R.id.apprater_lay_fuck);
        final LinearLayout lay_great = (LinearLayout) root.findViewById(com.animation.animator.videocreator.R.id.apprater_lay_great);
        final Button main_yes = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_yes1);
        final Button main_no = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_no1);
        final Button great_yes = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_yes1_yes2);
        final Button great_no = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_yes1_no2);
        final Button fuck_no = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_no1_no2);
        final Button fuck_yes = (Button) root.findViewById(com.animation.animator.videocreator.R.id.apprater_no1_yes2);

        // Shared listener that only dismisses. It serves the "no" buttons of both second-step
        // rows.
        View.OnClickListener close = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        };

        // Replaced further down by the listener that moves to the feedback row, so main_no never
        // closes the dialog directly.
        main_no.setOnClickListener(close);
        great_no.setOnClickListener(close);
        fuck_no.setOnClickListener(close);

        // Second-row listeners are attached only when a first-row choice is made, so each second
        // row's "yes" button does nothing until that row is shown.
        main_yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay_main.setVisibility(View.INVISIBLE);
                lay_great.setVisibility(View.VISIBLE);
                msg.setText(com.animation.animator.videocreator.R.string.app_rater_to_market);
                great_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            Uri uri;
                            // Store target: a fixed product page when BuildType.isAmazon() is
                            // true, otherwise a market: URI for this package.
                            if (BuildType.isAmazon()) {
                                uri = Uri.parse("https://www.amazon.com/Zalissadasdavka-Mobdasile-Ddasrawing-Cadasrtoons-FULL/dp/B0192342SEND0");
                            } else {
                                uri = Uri.parse("market://details?id=" + ctx.getPackageName());
                            }
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            ctx.startActivity(i);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        Analytics.event("ui", "app_rater2", "good");
                        dialog.dismiss();
                    }

                });
            }
        });

        main_no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lay_main.setVisibility(View.INVISIBLE);
                lay_fuck.setVisibility(View.VISIBLE);
                msg.setText(com.animation.animator.videocreator.R.string.app_rater_feedback);
                fuck_yes.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A mailto intent whose subject is the app name, shown through a chooser
                        // with its own title.
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                                "mailto", "feedback@app.example", null));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, ctx.getString(com.animation.animator.videocreator.R.string.appname));
                        ctx.startActivity(Intent.createChooser(emailIntent, ctx.getString(com.animation.animator.videocreator.R.string.whattodo)));
                        Analytics.event("ui", "app_rater2", "bad+feedback");
                        dialog.dismiss();
                    }
                });
            }
        });

        // Touching outside the dialog does not close it, so it closes through its buttons or by
        // being cancelled.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }
}
