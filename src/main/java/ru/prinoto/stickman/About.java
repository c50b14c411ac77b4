/*
 * Builds the about screen. It loads an HTML asset, fills its format placeholders with the app's
 * version name and code, and shows it with clickable links. A thumbnail opens a video link in an
 * external viewer, and a terms button shows a text asset in a dialog. A device-ID button shows
 * StickmanApp.sAndroidId in a dialog with a copy-to-clipboard action. The description and the
 * terms both read their assets through the static helper getStringFromAssets.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class About extends RoboActivity {


  @InjectView(R.id.video_thumb) private ImageButton mVideoThumb;
  @InjectView(R.id.about_descr) private TextView mDescr;
  @InjectView(R.id.about_terms) private Button mTerms;
  @InjectView(R.id.device_id) private Button mDeviceId;
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UIUtils.basicWindowSetup(this);
    setContentView(R.layout.about);

    // Looks the thumbnail up by hand even though the field is also annotated for injection; both
    // resolve the same id in the layout just set.
    mVideoThumb = (ImageButton) findViewById(R.id.video_thumb);
    mVideoThumb.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Analytics.event("about2", "click_video", "");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("http://www.youtube.com/watch?v=Fw3XR5GnooI"));
        startActivity(i);    
      }
    });

    String rawString = getStringFromAssets(getAssets(), "about.html");
    // The asset's first two format specifiers receive the version name and then the version code;
    // a literal percent sign in the HTML must be written as %% or String.format rejects the text.
    rawString = String.format(rawString, EnvUtils.getVersionName(), EnvUtils.getVersionCode());
    mDescr.setText(Html.fromHtml(rawString));
    // Without LinkMovementMethod, the link spans produced by Html.fromHtml would render but not
    // respond to taps.
    mDescr.setMovementMethod(LinkMovementMethod.getInstance());

    mTerms.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        AlertDialog.Builder b = new AlertDialog.Builder(About.this);
        // The terms asset is read again on every click, not cached.
        b.setMessage(getStringFromAssets(getAssets(), "terms.txt"));
        b.setTitle("Terms and Conditions ");
        b.create().show();
      }
    });

    mDeviceId.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        // The exact string "<unknown>" marks an ID that could not be read; in that case the tap
        // does nothing.
        if ("<unknown>".equals(StickmanApp.sAndroidId)) {
          return;
        }
        AlertDialog.Builder b = new AlertDialog.Builder(About.this);
        // Final so the copy listener below can read the shown ID back from the view.
        final TextView et = new TextView(About.this);
        et.setTextSize(30);
        et.setText(StickmanApp.sAndroidId);

        b.setTitle("Device ID");
        b.setView(et);
        b.setPositiveButton(R.string.copy, new DialogInterface.OnClickListener() {

          @Override
          public void onClick(DialogInterface dialogInterface, int i) {
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("id", et.getText());
            clipboard.setPrimaryClip(clip);
          }
        });
        b.create().show();
      }
    });

    Analytics.screenView("about");

  }

  /**
   * Reads the asset line by line and appends "\n" after each line, so "a\r\nb" becomes "a\nb\n".
   * Any non-empty result ends with a newline, and an IOException yields null.
   */
  private static String getStringFromAssets(AssetManager assets, String filename) {
    BufferedReader reader;
    String res;
    try {
      res = "";
      reader = new BufferedReader(new InputStreamReader(assets.open(filename)));
      String line;
      while ((line = reader.readLine()) != null) {
        res += line + "\n";
      }

    } catch (IOException e) {
      e.printStackTrace();
      res = null;
    }
    return res;
  }
}
