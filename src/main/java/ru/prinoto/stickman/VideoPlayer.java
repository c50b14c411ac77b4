/*
 * Plays a local video file whose path comes in the launching intent and, once playback finishes,
 * shows a control bar whose share button offers the file to other apps. onCreate checks the path,
 * starts the VideoView and wires the completion listener and the button, and onClick sends the
 * button to share, which reuses the stored path. A separate VK flow sets up the SDK, then either
 * resumes a session or asks for authorisation. It relies on onActivityResult handing the login
 * result back to the SDK helper.
 */
package ru.prinoto.stickman;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.social.vk.VKAccessToken;
import ru.prinoto.stickman.social.vk.VKSdk;
import ru.prinoto.stickman.social.vk.VKSdkListener;
import ru.prinoto.stickman.social.vk.VKUIHelper;
import ru.prinoto.stickman.social.vk.api.VKError;
import ru.prinoto.stickman.social.vk.dialogs.VKCaptchaDialog;

public class VideoPlayer extends RoboActivity implements View.OnClickListener {

  public static final String FILE_TO_PLAY = "play";

  public static final String FILE_URI_TO_PLAY = "play_uri";

  @InjectView(R.id.video_view)
  private VideoView mVideoView;

  @InjectView(R.id.video_controls)
  private LinearLayout mControls;

  @InjectView(R.id.video_share)
  private Button mShare;

  /**
   * Path of the video, set once in onCreate and read again by share and the VK flow.
   */
  private String mFilename;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UIUtils.basicWindowSetup(this);
    setContentView(R.layout.videoview);

    // check for filename
    mFilename = getIntent().getStringExtra(FILE_TO_PLAY);
    
    // With no path there is nothing to play, so the activity closes; the return keeps the rest of
    // the setup from running on a finishing activity.
    if (TextUtils.isEmpty(mFilename)) {
      finish();
      return;
    }

    // The share controls stay hidden until the video has played to the end, when the completion
    // listener below shows them.
    mControls.setVisibility(View.GONE);
    mVideoView.setVideoURI(Uri.fromFile(new File(mFilename)));
    mVideoView.setMediaController(new MediaController(this));

    mVideoView.requestFocus();

    mVideoView.start();

    mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
      @Override
      public void onCompletion(MediaPlayer mediaPlayer) {
        mControls.setVisibility(View.VISIBLE);
      }
    });

    mShare.setOnClickListener(this);
    
    Analytics.event("share", "video_player", "view");
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.video_share:
        share();
        break;
    }
  }

  private void share() {
    Uri uri = Uri.fromFile(new File(mFilename));
        
    Analytics.event("share", "video_player", "share");

    // The media scanner is asked to index the file first so receiving apps can find it, then a
    // send intent carries the file URI as a stream.
    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    Intent shareIntent = new Intent();
    shareIntent.setAction(Intent.ACTION_SEND);
    shareIntent.setType("video/mp4");
    shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
    // If no app can handle the chooser, a short toast reports it instead of letting the exception
    // escape.
    try {
      startActivity(Intent.createChooser(shareIntent, "Upload video via:"));
    } catch (ActivityNotFoundException e) {
      Toast.makeText(VideoPlayer.this, "cannot share", Toast.LENGTH_SHORT).show();
    }
  }

  /**
   * Only a captcha error gets a response, a dialog built from the error; the other listener
   * callbacks do nothing.
   */
  private void processVk() {
    String[] scope = new String[]{"friends", "wall", "photos", ""};
    VKUIHelper.onCreate(this);
    
    VKSdkListener vkSdkListener = new VKSdkListener() {
      @Override
      public void onCaptchaError(VKError captchaError) {
        new VKCaptchaDialog(captchaError).show();
      }
      @Override
      public void onTokenExpired(VKAccessToken expiredToken) {
      }
      @Override
      public void onAccessDenied(VKError authorizationError) {
      }
      @Override
      public void onReceiveNewToken(VKAccessToken newToken) {
      }
      @Override
      public void onAcceptUserToken(VKAccessToken token) {
      }
      @Override
      public void onRenewAccessToken(VKAccessToken token) {
      }
    };
     
    // Если VKSdk не удалось проснуться, пришлем сами запрос авторизации
    VKSdk.initialize(vkSdkListener, VKSdk.ID);
    // A restored session goes straight to processVideo with the stored path; otherwise the SDK
    // starts its own authorisation with the listed scope.
    if (VKSdk.wakeUpSession()) {
      processVideo(mFilename);
    } else {
      VKSdk.authorize(scope, true, false);
    }
  }

  private void processVideo(final String mFilename) {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Only this request code is passed to the VK helper; other results are ignored.
    switch (requestCode) {
      case 61992:
        VKUIHelper.onActivityResult(this, requestCode, resultCode, data);
    }

  }
}
