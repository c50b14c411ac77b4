/*
 * Plays back a scene frame by frame inside a camera-applied, clipped view that is put in preview
 * mode outside the layout editor. playVideo schedules a Timer that advances the scene on the timer
 * thread, invalidates the view and reports each new index to an optional Handler. At the end the
 * playback cancels itself and sends FINISH_SIG, or REPLAY_SIG when cycling is on, leaving any
 * restart to the handler. Audio is started separately from the frame's play time through the
 * shared AudioManager, and stopAll halts both; preparePreview builds the scene to play on a worker
 * thread.
 */
package ru.prinoto.stickman.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.WorkerThread;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ru.prinoto.stickman.audio.AudioManager;
import ru.prinoto.stickman.units.Scene;

public class PreviewWidget extends StickmanView {
	
	/**
	 * The view is invalidated only when the frame index is a multiple of this; 1 redraws every
	 * frame, 2 every other one.
	 */
	public static int UPDATE_PERIOD = 1;
	
	protected VideoPlaybackThread mVideoPlaybackThread;
	protected Handler mHandler;

	public static final int UPD_SIG = 0;
	public static final int FINISH_SIG = 1;
	public static final int REPLAY_SIG = 2;
	private boolean mIsCycled = false;
	public int mOptionalFPS = 0; 
	
	protected int mLastFrame;
	private View.OnClickListener mOnSimpleClickListener;
	private AudioManager mAudioManager = AudioManager.getInstance();
	
	public PreviewWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		mApplyCamera = true;
		mClipMovieArea = true;
		mDrawBound = false;
		if (!isInEditMode()) {
			setPreviewMode(true);
		}
	}
	
	public PreviewWidget(Context context) {
		super(context);
		mApplyCamera = true;
		mClipMovieArea = true;
		mDrawBound = false;
		if (!isInEditMode()) {
			setPreviewMode(true);
		}
	}

	public void setOnSimpleClickListener(android.view.View.OnClickListener onSimpleClickListener) {
		mOnSimpleClickListener = onSimpleClickListener;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Returning false leaves the gesture unconsumed, so Android sends this view none of its
		// later events and the listener fires once per gesture.
		if (mOnSimpleClickListener != null) {
			mOnSimpleClickListener.onClick(this);
		}
		
		return false;
	}
	
	@Override
	public void setScene(Scene scene) {
		super.setScene(scene);
		mLastFrame = getScene().getCurrentIndex();
	}
	
	public boolean isVideoPlaying() {
		return mVideoPlaybackThread != null || mTimer != null;
	}
	
	public boolean isAudioPlaying() {
		return AudioManager.getInstance().isPlayingOrRecording();
	}
	
	/**
	 * Начать воспроизведение фильма
	 * См также {@link #setPreviewMode(boolean)} 
	 */
	public void playVideo(int fromFrame) {
		// Stopping first leaves mTimer null, so a fresh timer is always created below.
		stopVideo();
		getScene().setFrame(fromFrame);
		if (mTimer == null) {
			// Delay 0 and period 16 ms, about 60 frames per second; the task runs on the timer's
			// own thread, hence postInvalidate in mPlayTask.
			mTimer = new Timer();
			// frame time in ms
			mTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					mPlayTask.run();
					
				}
			}, 0, 16);
		}
	}
	
	public void playVideoAudio(int fromFrame) {
		playVideo(fromFrame);
		playAudio(fromFrame);
	}
	
	public void playAudio(int fromFrameIndex) {
        stopAudio();
        // Audio applies only to movie scenes and starts only when a voice recording or music is
        // present, at the millisecond time of the requested frame.
        if (mScene.isMovie()) {
            long timeOfCurrentFrame = Scene.playtimeInMs(mScene, fromFrameIndex);
            mAudioManager.setData(mScene.mAudioData);
            if (mAudioManager.hasVoiceRecorded() || mAudioManager.hasMusicSelected()) {
                mAudioManager.startAtTime(timeOfCurrentFrame, false);
            }
        }
	}
	
	/**
	 * Установить прогресс проигрывания фильма
	 * 
	 * @param progress в %
	 */
	public void setProgress(int progress) {
		// Percent to frame index: 50 on a 120-frame scene gives frame 60.
		float fProgress = progress / 100f;
		getScene().setFrame((int)(getScene().getFramesNumber() * fProgress));

		invalidate();
	}
	
	public float getProgress() {
		// Float division, so 0 of 0 frames yields NaN rather than an exception.
		return (getScene().getCurrentIndex() / (float)getScene().getFramesNumber());
	}

	/**
	 * Зациклить проигрывание
	 * По умолчанию false
	 */
	public void setCycled(boolean isCycled) {
		mIsCycled = isCycled;
	}
	
	private Timer mTimer;

	private Runnable mPlayTask = new Runnable() {

		@Override
		public void run() {
			long timestamp = System.currentTimeMillis();
			
			// Calling stopVideo from inside the task cancels the timer after this run, so no
			// further ticks arrive.
			if (getScene().isEnd()) {
				stopVideo();

				if (mHandler != null) {
					int msg = mIsCycled ? REPLAY_SIG : FINISH_SIG;
					mHandler.obtainMessage(msg).sendToTarget();
				}
				
				long elapsed = System.currentTimeMillis() - timestamp;
				// Estimated playback time at 16 ms per step: a 61-frame scene gives 960 ms.
				long slept = (getScene().getFramesNumber() - 1) * 16;
				long overhead = elapsed - slept;
				Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d", elapsed, slept, overhead));
			} else {
				getScene().showNext();

				if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
					postInvalidate();
				}

				if (mHandler != null) {
					Message msg = mHandler.obtainMessage(UPD_SIG);
					msg.obj = getScene().getCurrentIndex();
					msg.sendToTarget();
				}
			}
			
		}
	};
	
	/**
	 * Остановить воспроизведение аудио и видео
	 */
	public void stopAll() {
		stopVideo();
		stopAudio();
	}
	
	private void stopVideo() {
		if (mVideoPlaybackThread != null) {
			mVideoPlaybackThread.interrupt();
			mVideoPlaybackThread = null;
		}
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	
	private void stopAudio() {
		AudioManager.getInstance().stopAll();
	}
	
	/**
	 * Заполнить виджет кадрами используя исходную сцену как "шаблон"
	 *
	 * Фактически - рендеринг плавного видео из ключевых кадров
	 * 
	 * @param sequence
	 * @return Новая сцена с прорисованным превью.
	 * Null если что-то пошло не так.
	 */
	@WorkerThread
	public Scene preparePreview(Scene sequence) {
		// The generated scene is installed only when it is not null; any exception is printed and
		// null returned, so callers must check the result.
		Scene temp = null;
		try {
			temp = sequence.generateMovie(mHandler);
			
			if (temp != null) {
				setScene(temp);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return temp;
	}

	/**
	 * Слушатель вызовы которого происходят в процессе воспроизведения
	 */
	public void setHandler(Handler handler) {
		mHandler = handler;
	}
	
	/**
	 * Loop-based player that sleeps 1000 / fps ms per frame: 16 ms at the default 60, and 41 ms at
	 * 24 fps.
	 */
	class VideoPlaybackThread extends Thread {
		
		@Override
		public void run() {
			long timestamp = System.currentTimeMillis();
			try {
				
				// Thread.interrupted clears the flag. An interrupt during sleep instead throws and
				// returns without the finish message, though the finally block still logs.
				while (!Thread.interrupted()) {

					if (getScene().isEnd()) break;
					
					getScene().showNext();

					if (getScene().getCurrentIndex() % UPDATE_PERIOD == 0) {
						postInvalidate();
					}
					
					int usedFps = (mOptionalFPS == 0) ? 60 : mOptionalFPS;
					
					Thread.sleep(1000  / usedFps);

					if (mHandler != null) {
						Message msg = mHandler.obtainMessage(UPD_SIG);
						msg.obj = getScene().getCurrentIndex();
						msg.sendToTarget();
					}
				}

				// Reached when the scene ends or the interrupt flag was seen; both send FINISH_SIG
				// or REPLAY_SIG.
				if (mHandler != null) {
					int msg = mIsCycled ? REPLAY_SIG : FINISH_SIG;
					mHandler.obtainMessage(msg).sendToTarget();
				}

			} catch (InterruptedException e) {
				return;
			} finally {
				long elapsed = System.currentTimeMillis() - timestamp;
				long slept = (getScene().getFramesNumber() - 1) * 16;
				long overhead = elapsed - slept;
				Log.d("PreviewWidget", String.format(Locale.getDefault(), "elapsed %d, slept %d, overhead %d", elapsed, slept, overhead));
			}

		}
		
	}
}
