/*
 * Lets the user set a camera move for each frame. A PictureMoverView captures the gesture,
 * applyMove copies the resulting PictureMove into every active frame, and the StickmanView redraws
 * the scene. Moving between frames with the seek bar or the buttons ends in updateWidgets, which
 * loads the current frame's move back into the mover so the next gesture starts from it.
 */
package ru.prinoto.stickman.camera;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.animation.animator.videocreator.R;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.background.PictureMove;
import ru.prinoto.stickman.background.PictureMoverView;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * Per-frame camera moves: drag, pinch and rotate the scene as the movie will show it;
 * the move is written into Frame.mCameraMove of the active frames.
 */
public class CameraAnimatorActivity extends BaseRoboActivity implements View.OnClickListener {

    @InjectView(R.id.scene_view)
    private StickmanView mStickmanView;
    @InjectView(R.id.camera_mover)
    private PictureMoverView mMover;
    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;
    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;
    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;
    @InjectView(R.id.camera_reset)
    private Button mReset;

    /**
     * Read once when the activity object is constructed, before onCreate, from whatever scene
     * SceneManager holds at that moment.
     */
    private Scene mCurrentScene = SceneManager.getInstance().getCurrentScene();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.camera_animator);

        mStickmanView.mDefaultMultiplier = 1;
        mStickmanView.mApplyCamera = true;
        mStickmanView.mDrawBound = false;
        mStickmanView.mBoldBoundFrame = true;
        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);

        // Scale, rotate, progress and finish each push a move into the frames; translation alone
        // and the gesture's start do nothing here.
        mMover.setOnTransformListener(new PictureMoverView.OnTransformListener() {
            @Override
            public void onScale(float newScale) {
                applyMove(mMover.mMove);
            }

            @Override
            public void onRotate(float newRotate) {
                applyMove(mMover.mMove);
            }

            @Override
            public void onTranslate(float[] newTranslate) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(PictureMove move) {
                applyMove(move);
            }

            @Override
            public void onFinish(PictureMove last) {
                applyMove(last);
            }
        });

        mSeekBar.setScene(mCurrentScene);
        mSeekBar.updateFrames();
        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {
                // Only user drags move the scene to another frame; other updates just refresh the
                // widgets.
                if (fromUser) {
                    // The old index is read before setFrame, so the view learns both ends of the
                    // change.
                    int oldIndex = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(progress);
                    mStickmanView.onFrameChanged(oldIndex, progress);
                }
                updateWidgets();
            }
        });

        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mReset.setOnClickListener(this);
        updateWidgets();
    }

    /**
     * Every active frame gets the same move, so one gesture sets all selected frames alike.
     */
    private void applyMove(PictureMove move) {
        for (Frame each : mCurrentScene.getActiveFrames()) {
            each.mCameraMove.set(move);
        }
        mStickmanView.invalidate();
    }

    private void updateWidgets() {
        // Loads the current frame's move into the mover, so a new gesture continues from this
        // frame's camera instead of the previous frame's.
        mMover.updateMatrix(mCurrentScene.currentFrame().mCameraMove);
        mStickmanView.invalidate();
        mSeekBar.invalidate();
    }

    @Override
    public void onClick(View v) {
        // Read before any change, so onFrameChanged gets both the frame left and the frame
        // entered.
        int oldIndex = mCurrentScene.getCurrentIndex();
        switch (v.getId()) {
            case R.id.btn_back:
                // The view is told of a change only when showPrevious returns true.
                if (mCurrentScene.showPrevious()) {
                    mStickmanView.onFrameChanged(oldIndex, mCurrentScene.getCurrentIndex());
                }
                break;
            case R.id.btn_fwd:
                // Forward is ignored once isEnd reports the end.
                if (!mCurrentScene.isEnd()) {
                    mCurrentScene.showNext();
                    mStickmanView.onFrameChanged(oldIndex, mCurrentScene.getCurrentIndex());
                }
                break;
            case R.id.camera_reset:
                // Resets only the active frames; updateWidgets below then loads the reset move
                // into the mover.
                for (Frame each : mCurrentScene.getActiveFrames()) {
                    each.mCameraMove.reset();
                }
                break;
        }
        // Every button, reset included, ends by refreshing the bar and resyncing the mover with
        // the current frame.
        mSeekBar.refresh();
        updateWidgets();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
