/*
 * Plays the current scene full screen with a seek bar, in one of two modes chosen by the
 * EXTRA_VARSPEEDS intent flag. The general mode offers tap-to-replay, optional author credits and
 * banner or interstitial ads. The variable-speed mode embeds a VariableSpeedFragment that edits
 * the scene's pivot points. onCreate resolves the scene, builds the chosen overlay and starts an
 * AsyncTask that prepares the preview and then starts playback. The PreviewWidget reports
 * progress, finish and replay through a Handler that updates the seek bar and overlay, and
 * InterstitialCallback hooks run only while mTryInterstitial is set.
 */
package ru.prinoto.stickman;

import ads.AdFragmentInterface;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.editor2.widget2.VariableSpeedFragment;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AdsUtils;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.widgets.PreviewWidget;

/**
 * Advanced preview activity.
 */
public class FullPreviewOld extends BaseRoboActivity implements View.OnClickListener {

	@InjectView(R.id.tap_replay) private TextView mTap;
	@InjectView(R.id.scene_preview) protected PreviewWidget mPreviewWidget;
	@InjectView(R.id.preview_remove_ad) private Button mRemoveAd;
	@InjectView(R.id.preview_timeline) private SeekBar mProgress;
	@InjectView(R.id.ad_cont) private RelativeLayout mBannerCont;
	@InjectView(R.id.tap_n_ad) private LinearLayout mTapNAd;
	@InjectView(R.id.var_speed_cont) private FrameLayout mVarSpeedCont;
	@InjectView(R.id.varspeed_replay) private Button mVSPlay;
	@InjectView(R.id.varspeed_apply) private Button mVSApply;

	/**
	 * Created only in variable-speed mode; stop() and the seek bar listener dereference it
	 * whenever mVarSpeedsMode is true.
	 */
	private VariableSpeedFragment mVarSpeedFragment;	
	protected SceneManager mSceneManager = SceneManager.getInstance();
	/**
	 * Kept so onStop can cancel a running preparation and onStart can restart a cancelled one.
	 */
	private AsyncTask<Void, Void, Boolean> mTask;
	private boolean mAutoExit = false;
	private boolean mNoAds = false;
	private boolean mShowCredits = false;
	private AdFragmentInterface mAdFragment;
	
	public static final String ACTION_FULL_PATH = "ru.prinoto.stickman.PREVIEW_FULL_PATH";
	public static final String EXTRA_FULL_PATH = "full_path";
	public static final String EXTRA_AUTOEXIT = "autoexit";
	public static final String EXTRA_NOADS = "no_ads";
	public static final String EXTRA_CREDITS = "credits";
	public static final String EXTRA_VARSPEEDS = "varspeeds";
	private static final String TAG = "FullPreview";
	/**
	 * Set once in onCreate from EXTRA_VARSPEEDS and checked by almost every callback to choose
	 * between the two overlays.
	 */
	private boolean mVarSpeedsMode = false;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// This must run before the extras check below, because readFromUri stores the copied
		// file's path as EXTRA_FULL_PATH in the intent.
		if (getIntent().getData() != null) {
			Uri uri = getIntent().getData();
			readFromUri(uri);
		} 
		
		// Exceptions from getSceneFromPath are swallowed, so an unreadable file ends up as a null
		// scene and closes the activity.
		if (getIntent().getExtras() != null && 
				getIntent().getExtras().containsKey(EXTRA_FULL_PATH)) {

			String path = getIntent().getStringExtra(EXTRA_FULL_PATH);
			
			Scene scene = null;
			try {
				scene = mSceneManager.getSceneFromPath(path);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			if (scene == null) {
				finish();
				return;
			}
			
			mSceneManager.setCurrentScene(scene);
		} 
		
		
		// With or without a path extra, playback uses the manager's current scene, and a scene
		// with fewer than two frames closes the activity.
		Scene scene = mSceneManager.getCurrentScene();
		if (scene.getFramesNumber() < 2) {
			finish();
			return;
		}
		
		// Both setup methods call setContentView, so the injected views exist only after this
		// call; if the layout failed to load, mProgress stays null and the check below ends the
		// activity.
		mVarSpeedsMode = getIntent().getBooleanExtra(EXTRA_VARSPEEDS, false);
		if (mVarSpeedsMode) { 
			setupEffectsOverlay();
		} else {
			setupGeneralOverlay();
		}
		
		if (mProgress == null) {
			finish();
			Toast.makeText(this, "Inflating error 158", Toast.LENGTH_LONG).show();
			return;
		} 
		
		// Touching the seek bar stops playback; user drags pass the bar value to the widget, and
		// in variable-speed mode they highlight the source frame through mStartParentIndex.
		mProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				stop();
				if (!mVarSpeedsMode)
					mTapNAd.setVisibility(View.GONE);
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					mPreviewWidget.setProgress(progress);
					if (mVarSpeedsMode) {
						mVarSpeedFragment.hlFrame(mPreviewWidget.getScene().getFrameByIndex(mPreviewWidget.getScene().getCurrentIndex()).mStartParentIndex);
					}
				}
			}
		});
		
		preparePreviewAsync(); // the result of this task is mProgress.setVisibility(View.VISIBLE)
		
		Analytics.screenView("preview");
	}
	
	/**
	 * Inflates the layout, adds a retained ad fragment and binds the scene to the widget. It then
	 * reads the credits, autoexit and no-ads flags and installs the playback Handler.
	 */
	private void setupGeneralOverlay() {
		final Scene scene = mSceneManager.getCurrentScene();
		// ads
		try {
			
			setContentView(R.layout.full_preview_old);
			{
				mAdFragment = new AdmobFragment();
				((Fragment)mAdFragment).setRetainInstance(true);
				getSupportFragmentManager()
						.beginTransaction()
						.add(R.id.ad_fragment_subst, (Fragment)mAdFragment)
						.commitAllowingStateLoss();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}
		
		mPreviewWidget.setScene(scene);
		mPreviewWidget.updateViewportProps();
		mPreviewWidget.fitSceneIntoScreen();
		
		mVarSpeedCont.setVisibility(View.GONE);
		mTapNAd.setVisibility(View.VISIBLE);
		
		mShowCredits = getIntent().getBooleanExtra(EXTRA_CREDITS, false);
		// Credits are shown only when the intent asks for them and the scene's author is
		// non-empty.
		mShowCredits &= !TextUtils.isEmpty(scene.mMetadata.mAuthor);
		
		mAutoExit = getIntent().getBooleanExtra(EXTRA_AUTOEXIT, false);
		
		mNoAds = AdsUtils.hideAds();
		mNoAds |= getIntent().getBooleanExtra(EXTRA_NOADS, false);
		// Autoexit forces ads off, so autoexit=true with no_ads=false still yields mNoAds=true.
		mNoAds |= mAutoExit;
		
		mTap.setOnClickListener(this);

		mPreviewWidget.setHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == PreviewWidget.UPD_SIG) {
					// The widget's progress is scaled by 100 and truncated, so 0.425 becomes 42.
					mProgress.setProgress((int)(mPreviewWidget.getProgress()*100));
				} else if (msg.what == PreviewWidget.FINISH_SIG) {
					// On finish, playback is stopped; with autoexit the activity closes, otherwise
					// the tap overlay comes back.
					stop();
					
					if (mAutoExit) { 
						finish();
					} else {
						mTapNAd.setVisibility(View.VISIBLE);
						
						// after playback an interstitial is shown if one is loaded
						if (!mNoAds) {
							// An interstitial is tried only when the banner was hidden in favour
							// of it (see the else branch below) and AdsUtils still allows one, and
							// it is shown only if isLoaded reports true.
							boolean shouldShowFullscreen = !mNoAds && mBannerCont.getVisibility() == View.GONE && AdsUtils.shouldLoadInterstitial();
							
							if (shouldShowFullscreen) {
								if (InterstitialCallback.isLoaded()) {
									InterstitialCallback.show(FullPreviewOld.this);
									AdsUtils.onInterstitialShown(true);
								}
							} 
						} 
					}

				} else if (msg.what == Scene.SIGNAL_FRAME_COMPLETED) {
					// Preparation percentage is frames done over total with integer division, so 3
					// of 8 gives 37.
					int p = (msg.arg1 * 100) / msg.arg2;
					mTap.setText(getString(com.lansatro.fingerpaint.R.string.preparing) + " " + p + "%");	
				} else if (msg.what == PreviewWidget.REPLAY_SIG) {
					mPreviewWidget.playVideoAudio(0);
				}
				return true;
			}
		}));

		// Choosing the interstitial path hides the banner and sets mTryInterstitial, which enables
		// the lifecycle forwarding further down.
		if (mNoAds) {
			mBannerCont.setVisibility(View.GONE);
		} else {
			// we see if we can show interstitial or should show banner
			boolean shouldLoadInterstitial = AdsUtils.shouldLoadInterstitial();
			
			if (shouldLoadInterstitial) {
				mBannerCont.setVisibility(View.GONE);
				InterstitialCallback.init(FullPreviewOld.this);
				InterstitialCallback.doLoad(FullPreviewOld.this);
				mTryInterstitial = true;
			}
		}
	}
	
	/**
	 * Uses the same layout without the ad fragment, shows the speed controls instead of the tap
	 * overlay and attaches a VariableSpeedFragment.
	 */
	private void setupEffectsOverlay() {
		final Scene scene = mSceneManager.getCurrentScene();
		try {
			setContentView(R.layout.full_preview_old);
		} catch (Exception ex) {
			ex.printStackTrace();
			finish();
			return;
		}
		
		mPreviewWidget.setScene(scene);
		mPreviewWidget.updateViewportProps();
		mPreviewWidget.fitSceneIntoScreen();

		mVSPlay.setOnClickListener(this);
		mVSApply.setOnClickListener(this);
		
		mVarSpeedCont.setVisibility(View.VISIBLE);
		mTapNAd.setVisibility(View.GONE);
		
		mPreviewWidget.setHandler(new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == PreviewWidget.UPD_SIG) {
					mProgress.setProgress((int)(mPreviewWidget.getProgress()*100));
					// During playback, the fragment highlights the parent frame of the frame now
					// shown.
					mVarSpeedFragment.hlFrame(mPreviewWidget.getScene().currentFrame().mStartParentIndex);
				} else if (msg.what == PreviewWidget.FINISH_SIG) {
					mVarSpeedCont.setVisibility(View.VISIBLE);
					stop();
				} else if (msg.what == Scene.SIGNAL_FRAME_COMPLETED) {
					int p = (msg.arg1 * 100) / msg.arg2;
					mTap.setText(getString(com.lansatro.fingerpaint.R.string.preparing) + " " + p + "%");	
				} else if (msg.what == PreviewWidget.REPLAY_SIG) {
					mPreviewWidget.playVideoAudio(0);
				}
				return true;
			}
		}));
		
		mVarSpeedFragment = new VariableSpeedFragment();
		// The fragment returns the pivot points fitted to the frame count, and these are written
		// back into the scene before editing starts.
		scene.mPivotPoints = mVarSpeedFragment.setPivotPoints(scene.mPivotPoints, scene.getFramesNumber(), false);
		mVarSpeedFragment.mHlFrame = 0;
		// This goes through the platform fragment manager, while the ad fragment in the general
		// overlay uses the support one.
		getFragmentManager()
			.beginTransaction()
			.add(R.id.var_speed_frame_cont, mVarSpeedFragment)
			.commit();
		
		// Both buttons stay hidden until preparation finishes; onPostExecute then reveals Play.
		mVSApply.setVisibility(View.GONE);
		mVSPlay.setVisibility(View.GONE);

		// Any event from the fragment is treated as an edit: Play is hidden and Apply is offered.
		mVarSpeedFragment.mEventHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				mVSPlay.setVisibility(View.GONE);
				mVSApply.setVisibility(View.VISIBLE);
				return true;
			}
		});
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Full-screen mode is reapplied on every focus change only when the setting is on.
		if (StickmanApp.getSettings().mFullScreen)
			UIUtils.makeFullScreen(hasFocus, this);
	}

	/**
	 * Copies the Uri's content into a randomly named .ats file under INTERNAL_UTIL (a negative
	 * random gives a name such as -42.ats) and records its path in the intent for onCreate; an
	 * IOException finishes the activity.
	 */
	private void readFromUri(Uri uri) {
		try {
			InputStream is = getContentResolver().openInputStream(uri);
			File tempFile = new File(StickmanApp.INTERNAL_UTIL, new Random().nextInt() + ".ats");
			tempFile.delete();
			tempFile.createNewFile();
			IOUtils.copyLarge(is, new FileOutputStream(tempFile));
			getIntent().putExtra(EXTRA_FULL_PATH, tempFile.getAbsolutePath());
		} catch (IOException e) {
			e.printStackTrace();
			finish();
		}
	}
	
	/**
	 * Set only by setupGeneralOverlay when an interstitial is to be loaded; it gates every
	 * InterstitialCallback lifecycle call.
	 */
	boolean mTryInterstitial = false;
	
	@Override
	protected void onStart() {
		try {
		    super.onStart();
		} catch(Throwable t) { 
		    t.printStackTrace();
		    finish();
		    return; 
		}

		// A preparation cancelled in onStop is started again here.
		if (mTask != null && mTask.isCancelled()) {
			preparePreviewAsync();
		}

		if (!mVarSpeedsMode) {
			if (mTryInterstitial) {
				InterstitialCallback.onStart(FullPreviewOld.this);
			}

			// refresh adds on every warm start (if more than a minute passed)
			if (mAdFragment != null && !mNoAds && (System.currentTimeMillis() - AdmobFragment.mLastLoaded)/1000 > 60) {
				AdmobFragment.mLastLoaded = System.currentTimeMillis();
				mAdFragment.refresh();
			}
		}
	}
	
	@Override
	protected void onStop() {
		try {
			super.onStop();
		} catch(Throwable t) { 
			t.printStackTrace();
			finish();
			return; 
		}
		
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onStop(this);
		
		// Cancels a preparation still in progress; onStart sees isCancelled and reruns it.
		if (mTask != null && mTask.getStatus() == AsyncTask.Status.RUNNING) {
			mTask.cancel(true);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onPause(this);
		// Leaving the screen always stops playback, in both modes.
		stop();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (!mVarSpeedsMode && mTryInterstitial)
			InterstitialCallback.onResume(this);
	}
	
	@Override
	public void onBackPressed() {
		// Back is passed to the default handling only when InterstitialCallback does not report it
		// as consumed.
		if (!mVarSpeedsMode && mTryInterstitial) {
			if (!InterstitialCallback.onBackPressed()) { 
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy() {
		try {
			super.onDestroy();
		} catch(Throwable t) { 
			t.printStackTrace();
			finish();
			return; 
		}
		if (!mVarSpeedsMode && mTryInterstitial) 
			InterstitialCallback.onDestroy(this);
	}
	
	/**
	 * Works with audio and long animations. Quite heavy, so shows progress status.
	 */
	private void preparePreviewAsync() {
		// doInBackground builds the long preview for non-movie scenes, and a null result fails the
		// task. publishProgress switches the label to audio preparation. onPostExecute either
		// starts the UI or shows an error and finishes.
		mTask = new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				// for video files scene is already prepared
				if (!mPreviewWidget.getScene().isMovie()) {
					Scene longScene = mPreviewWidget.preparePreview(mSceneManager.getCurrentScene());
					if (longScene == null)
						return false;
				}
				publishProgress();
				return true;
			}
			@Override
			protected void onPreExecute() {
				mProgress.setVisibility(View.GONE);
				if (!mVarSpeedsMode) {
					mTapNAd.setVisibility(View.VISIBLE);
					mTap.setText(com.lansatro.fingerpaint.R.string.preparing);
				}
			};
			@Override
			protected void onProgressUpdate(Void... values) {
				mTap.setText(R.string.preparing_audio);
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
					mProgress.setVisibility(View.VISIBLE);
					mPreviewWidget.updateViewportProps();
					mPreviewWidget.fitSceneIntoScreen();
					// Tapping the widget resumes playback from the current frame rather than from
					// the start.
					mPreviewWidget.setOnSimpleClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							play(false);
						}
					});	
					if (mVarSpeedsMode) {
						
						mVarSpeedCont.setVisibility(View.VISIBLE);
						mVarSpeedFragment.setPreparingStatus(false);						
						mVSPlay.setVisibility(View.VISIBLE);
						mVSApply.setVisibility(View.GONE);
						 
					} else {
						// The tag marks preparation as done; onClick ignores taps on mTap until it
						// is set.
						mTap.setTag(true);
						if (mShowCredits) {
							// Puts the author label and name in large text, with the replay hint
							// on the next line.
							String html = String.format("<big>%1$s - %2$s</big><br>%3$s", getString(R.string.author), mSceneManager.getCurrentScene().mMetadata.mAuthor, getString(R.string.tap_to_replay));
							mTap.setText(Html.fromHtml(html));
						} else {
							mTap.setText(R.string.tap_to_replay);
						}
						play(true);
					}

				} else {
					Toast.makeText(FullPreviewOld.this, getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_SHORT).show();
					FullPreviewOld.this.finish();
				}
			};
		};

		mTask.execute();
	}
	
	/**
	 * Starts at frame 0 when fromStart is set, otherwise at the scene's current index, then shows
	 * the seek bar and hides the idle controls.
	 */
	public void play(boolean fromStart) {
		mPreviewWidget.playVideoAudio(fromStart ? 0 : mPreviewWidget.getScene().getCurrentIndex());
		mProgress.setVisibility(View.VISIBLE);
		if (mVarSpeedsMode) {
			mVSPlay.setVisibility(View.GONE);
		} else {
			mTapNAd.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stops the widget; in variable-speed mode it shows Apply if the fragment reports mTampered,
	 * otherwise Play.
	 */
	public void stop() {
		mPreviewWidget.stopAll();	
		if (mVarSpeedsMode) {
			if (mVarSpeedFragment.mTampered) {
				mVSApply.setVisibility(View.VISIBLE);
				mVSPlay.setVisibility(View.GONE);
			} else {
				mVSApply.setVisibility(View.GONE);
				mVSPlay.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Without a call to super, no view or fragment state is written to the bundle.
	 */
	@Override
	protected void onSaveInstanceState(Bundle outState) { }

	@Override
	public void onClick(View v) {
		
		switch(v.getId()) {
		
		case R.id.preview_remove_ad:
			startActivity(IntentConnections.purchase());
			break;
			
		case R.id.tap_replay:
			if (mTap.getTag() != null) {
				play(true);
			}	
			break;
			
		case R.id.varspeed_replay:
			// Play restarts from the beginning when the scene is at its end, otherwise it resumes.
			play(mPreviewWidget.getScene().isEnd());	
			break;
			
		case R.id.varspeed_apply:
			applyVarSpeed();
			break;
			
		default:
			break;
		
		}
	}
	
	/**
	 * Stores the edited pivot points on the current scene, then recreate rebuilds the activity
	 * from the same intent so the preview is prepared again.
	 */
	private void applyVarSpeed() { 
		mSceneManager.getCurrentScene().mPivotPoints = mVarSpeedFragment.mPivotPoints;
		recreate();
	}
}
