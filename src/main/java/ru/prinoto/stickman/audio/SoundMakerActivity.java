/*
 * Attaches audio to the current scene. The user can record a voice track over a preview of the
 * scene, play the scene back with its audio, or pick music from a built-in list or a file picker.
 * Preparation runs on a worker HandlerThread, UpdatesThread, which is started in the constructor.
 * Its handler prepares the scene off the UI thread and sends each UI change back through
 * runOnUiThread. onCreate queues scene preparation first and then voice or music preparation; both
 * go onto the same looper, so they run in that order. Messages from the preview widget drive
 * playback state through the activity handler, and both the activity and the dialog share the
 * AudioManager singleton.
 */
package ru.prinoto.stickman.audio;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;

import java.util.LinkedList;
import java.util.List;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.Preview;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.utils.AudioUtils;
import ru.prinoto.stickman.utils.Constants;
import ru.prinoto.stickman.utils.filepicker.ExFilePickerActivity;
import ru.prinoto.stickman.widgets.PreviewWidget;

public class SoundMakerActivity extends Preview implements View.OnClickListener {

	private static final String TAG = "SoundMakerActivity";
	
	@InjectView(R.id.recaudio) private ImageButton mRecordButton;
	@InjectView(R.id.playaudio) private ImageButton mPlayButton;
	@InjectView(R.id.stopaudio) private ImageButton mStopButton;
	@InjectView(R.id.audio_apply) private ImageButton mAudioApply;
	@InjectView(R.id.audioseek) private SeekBar mSeeker;
	@InjectView(R.id.sound_prepare_lab) private TextView mPrepareLab;
	@InjectView(R.id.rec_lay) private LinearLayout mDashboard;
	@InjectView(R.id.audio_select_btn) private ImageButton mSelect;

	private static final int PICK_MUSIC_REQUEST = 99;

	/**
	 * Started in the constructor so that its looper is already running when onCreate queues work
	 * on it; it is quit in onDestroy.
	 */
	private UpdatesThread mUpdatesThread;
	
	/**
	 * Scene whose audio data is edited here. It is read in onCreate, and a null scene ends the
	 * activity.
	 */
	private Scene mSrcScene;

	private AudioManager mAudioManager = AudioManager.getInstance();

	/**
	 * Created lazily by showMethodChooser and reused on later calls.
	 */
	private SoundMethodDialog mMethodFrag;
	
	public SoundMakerActivity() {
		super();
		mStartAnimOrientation = 1;
		mFinishAnimOrientation = 1;
		mUpdatesThread = new UpdatesThread("updates");
		mUpdatesThread.start();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sound_maker2);
		
		initUI();

		// 1: playback finished, 0: advance the seek bar by one frame
		setHandler(new Handler(new Handler.Callback() {
			
			@Override
			public boolean handleMessage(Message msg) {
				if (msg.what == PreviewWidget.FINISH_SIG) {
					stopAll();
				} else if (msg.what == PreviewWidget.UPD_SIG) {
					int pr = mSeeker.getProgress();
					// Stops the bar at its max, which updateUIState sets to the frame count, so
					// update signals after the last frame do not push it further.
					if (pr < mSeeker.getMax()) {
						mSeeker.setProgress(pr + 1);
					}
				}
				return true;
			}
		}));
		
		mSrcScene = mSceneManager.getCurrentScene();
		
		// finish does not return from onCreate, so the else branch is what skips the rest of the
		// setup.
		if (mSrcScene == null)
		{
			finish();
		}
		else
		{
			mPreviewWidget.setScene(mSrcScene);
			mPreviewWidget.updateViewportProps();
			mPreviewWidget.fitSceneIntoScreen();

			// Bound before the hasVoiceRecorded and hasMusicSelected checks so that they answer
			// for this scene's audio.
			mAudioManager.setData(mSrcScene.mAudioData);
			
            mUpdatesThread.prepareScene();
            
            if (mAudioManager.hasVoiceRecorded()) {
            	// false asks for the existing voice buffer to be reused, unlike the dialog's voice
            	// button, which passes true.
            	mUpdatesThread.prepareVoice(false);
            }
            else if (mAudioManager.hasMusicSelected()) {
            	mUpdatesThread.prepareMusic(mSrcScene.mAudioData.mMusicPath);
            }
            else {
            	// The scene has no audio yet, so the user must choose a method; cancelling that
            	// dialog ends the activity.
            	showMethodChooser();
            }
		}


	}
	
	private void initUI() {
		mPlayButton.setOnClickListener(this);
		mRecordButton.setOnClickListener(this);
		mStopButton.setOnClickListener(this);
		mAudioApply.setOnClickListener(this);
		mSelect.setOnClickListener(this);

        // transparent 1x1 thumb hides the seek bar handle
        Bitmap b = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        b.setPixel(0, 0, Color.TRANSPARENT);
        mSeeker.setThumb(new BitmapDrawable(b));
        mSeeker.setVisibility(View.GONE);
		
		toggleMainButtonsVis(false);
		
		setButtonsVisibility(false, false, false);
		
		mSeeker.setProgress(0);

		mPrepareLab.setText(com.lansatro.fingerpaint.R.string.preparing);
		mPrepareLab.setVisibility(View.VISIBLE);
	}
		
	/**
	 * Switches between two states based on whether the scene is a movie. A movie shows the
	 * controls: record only in voice mode, play only when voice or music exists, and a seek bar
	 * with one step per frame. Otherwise the screen returns to the preparing label with every
	 * control hidden.
	 */
	private void updateUIState() {
		
		if (mPreviewWidget.getScene().isMovie()) {

			mPrepareLab.setVisibility(View.GONE);
			toggleMainButtonsVis(true);

			boolean hasToPlay = mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected();
			
			setButtonsVisibility(
					mAudioManager.getMode() == AudioManager.MODE.VOICE,
					hasToPlay, 
					false);

			mSeeker.setVisibility(View.VISIBLE);
			mSeeker.setMax(mPreviewWidget.getScene().getFramesNumber());
		}
		else { 

			toggleMainButtonsVis(false);
			mPrepareLab.setVisibility(View.VISIBLE);
			setButtonsVisibility(false, false, false);
			mSeeker.setVisibility(View.GONE);
		}

	}
	
	private void toggleMainButtonsVis(boolean on) {
		mAudioApply.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
		mSelect.setVisibility(on ? View.VISIBLE : View.INVISIBLE);
	}
	
	/**
	 * Resets the seek bar so that the UPD_SIG messages count frames from zero, starts the preview
	 * with audio from frame 0, and leaves only the stop button visible.
	 */
	private void playAudio() {
		setButtonsVisibility(false, false, false);
		toggleMainButtonsVis(false);
		
		mPrepareLab.setText(com.lansatro.fingerpaint.R.string.preparing);
		mPrepareLab.setVisibility(View.VISIBLE);
		
		mSeeker.setProgress(0);
		mPreviewWidget.playVideoAudio(0);

		setButtonsVisibility(false, false, true);

		mPrepareLab.setVisibility(View.GONE);
	}
	
	private void startRecording() {
		// The audio manager and the preview both start from the beginning, time 0 and frame 0.
		mAudioManager.startAtTime(0L, true);

		mPreviewWidget.playVideo(0);
		
		setButtonsVisibility(false, false, true);
		toggleMainButtonsVis(false);

		mPrepareLab.setVisibility(View.GONE);
	}
	
	/**
	 * Called for FINISH_SIG, the stop button, onPause and before the method dialog. It returns the
	 * screen to idle with play shown, and record shown only in voice mode (see
	 * setButtonsVisibility).
	 */
	private void stopAll() {
		mAudioManager.stopAll();
		mPreviewWidget.stopAll();

		mSeeker.setProgress(0);
		setButtonsVisibility(true, true, false);
		toggleMainButtonsVis(true);
		
		mPreviewWidget.invalidate();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.audio_apply:
            Analytics.event("sound_maker", "apply", "apply");
			// Apply does no saving of its own here; it only closes the activity.
			finish();
			break;
		case R.id.recaudio:
            Analytics.event("sound_maker", "record", "record");
			startRecording();
			break;
		case R.id.stopaudio:
            Analytics.event("sound_maker", "stopAll", "stopAll");
			stopAll();
			break;
		case R.id.playaudio:
            Analytics.event("sound_maker", "play", "play");
			playAudio();
			break;
		case R.id.audio_select_btn:
			// Playback is stopped before the chooser opens so that nothing keeps playing while the
			// user picks.
			stopAll();
			showMethodChooser();
			break;
		default:
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// The key is still passed to super after finish is requested.
			cancel();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void removeAudio() {
		mAudioManager.setModeNoAudio(mSrcScene.mAudioData);
		finish();
	}
	
	private void cancel() {
		finish();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops audio and preview whenever the activity leaves the foreground.
		stopAll();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Quitting the looper drops any preparation messages that have not run yet.
		mUpdatesThread.quit();
	}
	
	@SuppressLint("ValidFragment")
	public static class SoundMethodDialog extends DialogFragment {
		
		/**
		 * Key of the last list entry, which opens the file picker instead of naming an embedded
		 * song.
		 */
		private static final String PICK_SUBST = ":pick";
		private MusicAdapter mAdapter;
		private SoundMakerActivity mHost;
		private View mRoot;
		
		private AudioManager mAudioManager = AudioManager.getInstance();

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mAdapter = new MusicAdapter();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			mRoot = LayoutInflater.from(getActivity()).inflate(R.layout.sound_method_dialog, null);
			return mRoot;
			
		}
		
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Dialog dlg = super.onCreateDialog(savedInstanceState);
			dlg.setTitle(getString(R.string.add_audio));
			// Touches outside do not dismiss the dialog; a back press still cancels it and reaches
			// onCancel.
			dlg.setCanceledOnTouchOutside(false);
			return dlg;
		}
		
		@Override
		public void onAttach(Context context) {
			super.onAttach(context);
			mHost = (SoundMakerActivity) context;
		}
		
		@Override
		public void onCancel(DialogInterface dialog) {
			//finish activity if no audio set
			if (mAudioManager.hasNothing()) {
				getActivity().finish();
			}
		}
		
		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			Button del = (Button) mRoot.findViewById(R.id.audio_method_delete);
			Button voice = (Button) mRoot.findViewById(R.id.audio_method_voice);
			// INVISIBLE rather than GONE, so the hidden voice button keeps its space in the
			// layout.
			voice.setVisibility(Constants.USE_VOICE_REC ? View.VISIBLE : View.INVISIBLE);
			final Button music = (Button) mRoot.findViewById(R.id.audio_method_music);
			final ListView list = (ListView) mRoot.findViewById(R.id.audio_method_list);
			list.setAdapter(mAdapter);
			list.setVisibility(View.GONE);
			
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					String[] data = (String[]) mAdapter.getItem(position);
					// Each entry holds a key at index 0 and a display name at index 1.
					if (PICK_SUBST.equals(data[0])) {
						Intent intent = new Intent(SoundMethodDialog.this.getActivity(), ExFilePickerActivity.class);
						intent.putExtra("type", "audio");
						intent.putExtra("formats", AudioUtils.SUPPORTED_FORMATS);
						// Started from the fragment so that the result arrives in this fragment's
						// onActivityResult.
						startActivityForResult(intent, PICK_MUSIC_REQUEST);
					}
					else {
						String path = AudioManager.ensureEmbeddedSong(data[0]);
						// An empty or null path counts as failure; the toast shows and the dialog
						// stays open so the user can choose again.
						if (!TextUtils.isEmpty(path)) {
							dismiss();
							mHost.mUpdatesThread.prepareMusic(path);
						}
						else {
							Toast.makeText(SoundMethodDialog.this.getActivity(), 
								getString(com.lansatro.newvp.R.string.error), Toast.LENGTH_SHORT).show();
						}
					}

				}
			});
			
			// Delete is offered only when the scene already has some audio.
			if (mAudioManager.hasNothing()) {
				del.setVisibility(View.GONE);
			}
			else { 
				del.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the scene's audio, then closes both the dialog and the activity.
						mAudioManager.setModeNoAudio(mHost.mSrcScene.mAudioData);
						dismiss();
						getActivity().finish();
					}
				});
			}
			voice.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mHost.mUpdatesThread.prepareVoice(true);
					dismiss();
				}
			});
			music.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// The list stays hidden until music is chosen, then takes the button's place.
					list.setVisibility(View.VISIBLE);
					music.setVisibility(View.GONE);
				}
			});
		}
		
		@Override
		public void onActivityResult(int requestCode, int resultCode,
		  		   									Intent data) {
		  // Other results, including a cancelled picker, are ignored and leave the dialog open.
		  if (requestCode == PICK_MUSIC_REQUEST && resultCode == Activity.RESULT_OK) {
			  String path = data.getStringExtra("path");
			  String name = data.getStringExtra("name");
			  dismiss();
			  mHost.mUpdatesThread.prepareMusic(path);
			}
		}
		
		/**
		 * Six fixed rows: five embedded song keys followed by the file-pick entry. The instance
		 * initializer fills them when the adapter is built in the dialog's onCreate, after
		 * onAttach, so getString has a host.
		 */
		class MusicAdapter extends BaseAdapter {
			
			List<String[]> mData = new LinkedList<String[]>();
			{
				update();
			}
			
			void update() {
				
				mData.clear();
				
				mData.add(new String[] {"adventure", getString(R.string.music_name_adventure)});
				mData.add(new String[] {"battle", getString(R.string.music_name_battle)});
				mData.add(new String[] {"mcdonald", getString(R.string.music_name_mcdonald)});
				mData.add(new String[] {"playful", getString(R.string.music_name_playful)});
				mData.add(new String[] {"space", getString(R.string.music_name_space)});
				mData.add(new String[] {PICK_SUBST, getString(R.string.music_pick)});
				
			}
			
			@Override
			public int getCount() {
				return mData.size();
			}

			@Override
			public Object getItem(int position) {
				return mData.get(position);
			}

			@Override
			public long getItemId(int position) {
				// Ids are plain positions because the row set never changes order.
				return position;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				
				// Inflates only when there is no recycled row; a reused row just gets its text
				// replaced.
				if (convertView == null) {
					convertView = LayoutInflater.from(getActivity()).inflate(R.layout.music_list_elem, null);
				}
				
				TextView text = (TextView) convertView.findViewById(R.id.music_elem_list_text);
				text.setText(((String[]) getItem(position))[1]);
				
				return convertView;
			}
			
		}

	}

	private void setButtonsVisibility(boolean rec, boolean play, boolean stop) {
		// All three false hides the whole dashboard. Otherwise record also depends on voice mode;
		// for example, stopAll's (true, true, false) in music mode shows play only.
		if (!rec && !play && !stop) {
			mDashboard.setVisibility(View.INVISIBLE);
		}
		else {
			mDashboard.setVisibility(View.VISIBLE);
			mPlayButton.setVisibility(play ? View.VISIBLE : View.INVISIBLE);
			mStopButton.setVisibility(stop ? View.VISIBLE : View.INVISIBLE);
			boolean v = rec && mAudioManager.getMode() == AudioManager.MODE.VOICE;
			mRecordButton.setVisibility(!v ? View.INVISIBLE : View.VISIBLE);
		}
	}
	
	private void showMethodChooser() {
		
		if (mMethodFrag == null) {
			mMethodFrag = new SoundMethodDialog();
		}
		
		// The tag check prevents a second show while a "method" fragment already exists, for
		// example when select is pressed again.
		if (getSupportFragmentManager().findFragmentByTag("method") == null) {
			mMethodFrag.show(getSupportFragmentManager(), "method");
		}
		
	}
	
	/**
	 * Worker that serialises preparation requests. Message 1 prepares the scene, 2 carries a music
	 * path, and 3 carries the voice buffer flag.
	 */
	private class UpdatesThread extends HandlerThread
	{
		private Handler mHandler;
		
		UpdatesThread(String name) {
			super(name);
		}
		
		@Override
		protected void onLooperPrepared() {
			// Built here because the thread's looper exists only once the thread is running.
			mHandler = new Handler(getLooper()) {
				@Override
				public void handleMessage(Message msg) {
					if (msg.what == 1) {
						doPrepareScene();
					} else if (msg.what == 2) {
						doPrepareMusic(msg.obj.toString());
					} else if (msg.what == 3) {
						doPrepareVoice((Boolean) msg.obj);
					}
				}
			};
		}
		
		private void prepareMusic(String path) {
			send(2, path);
		}
		
		private void prepareVoice(boolean createNewBuffer) {
			send(3, createNewBuffer);
		}
		
		private void prepareScene() {
			send(1, null);
		}
		
		/**
		 * Until onLooperPrepared has made mHandler, the message is handled from the looper, after it has
		 */
		private void send(final int what, final Object obj) {
			if (mHandler != null) {
				mHandler.obtainMessage(what, obj).sendToTarget();
			} else {
				new Handler(getLooper()).post(new Runnable() {
					@Override
					public void run() {
						mHandler.dispatchMessage(mHandler.obtainMessage(what, obj));
					}
				});
			}
		}
		
		/**
		 * The work is posted to the UI thread. It does nothing until the scene is a movie, then
		 * records music mode in the scene's audio data and rebinds that data.
		 */
		private void doPrepareMusic(final String path) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {

					if (!mPreviewWidget.getScene().isMovie()) return;
					AudioData data = mSrcScene.mAudioData;
					mAudioManager.setModeMusic(path, data);
					mAudioManager.setData(data);
					updateUIState();
				}
			});
			
		}
		
		private void doPrepareVoice(final boolean createNewBuffer) {

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mPreviewWidget.getScene().isMovie()) return;
					// Playtime in milliseconds is what setModeVoice receives as the length for
					// voice mode.
					long length = Scene.playtimeInMs(mPreviewWidget.getScene());
					mAudioManager.setModeVoice(createNewBuffer, length);
					updateUIState();
					
				}
			});
			
		}
		
		/**
		 * Runs on the worker thread. It skips scenes that are already movies, prepares the
		 * preview, then checks the result on the UI thread. Success shows the controls and refits
		 * the viewport; failure shows an error and finishes.
		 */
		private void doPrepareScene() {
			if (mHandler == null) return;
			if (mPreviewWidget.getScene().isMovie()) return;

			preparePreview(mSceneManager.getCurrentScene());

			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (mPreviewWidget.getScene().isMovie()) {
						updateUIState();
						mPreviewWidget.updateViewportProps();
						mPreviewWidget.fitSceneIntoScreen();
					}
					else { 
						Toast.makeText(SoundMakerActivity.this,
                                com.lansatro.newvp.R.string.error, Toast.LENGTH_LONG).show();
						finish();
					}
				}
			});

		}
	}
}
