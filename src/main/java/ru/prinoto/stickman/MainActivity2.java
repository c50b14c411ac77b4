/*
 * Runs the main editing screen of a frame-by-frame animation: the current scene from the shared
 * SceneManager is bound to the drawing view and the frame seek bar, and button, sidebar and
 * seek-bar events are turned into frame operations, embedded panels or launches of other
 * activities. The embedded panels live in mFragments under short tags, and showSingleFragment,
 * hideAllFragments and getShownFragment keep at most one of them visible inside mFragmentCont.
 * Setup that needs measured view sizes waits for the first global layout pass in
 * GlobalLayoutListener: scene sizing, the first-launch tutorial and background loading. After each
 * click, updateWidgets refreshes the view, the seek bar and the undo and play buttons. Saving
 * prompts for a name, then broadcasts "action_saved" locally.
 */
package ru.prinoto.stickman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;
import com.lansatro.commons.utils.CommonDialog;
import com.lansatro.commons.utils.DevTools;
import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.audio.SoundMakerActivity;
import ru.prinoto.stickman.background.BackgroundUtils;
import ru.prinoto.stickman.background.BgAnimatorActivity2;
import ru.prinoto.stickman.background.BgChooserFragment;
import ru.prinoto.stickman.camera.CameraAnimatorActivity;
import ru.prinoto.stickman.share.ShareFragment;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneHelper;
import ru.prinoto.stickman.units.SceneOps;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.SpeechBubble;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.UndoManager;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.units.UnitAnimation;
import ru.prinoto.stickman.utils.AppRater2;
import ru.prinoto.stickman.utils.IntentConnections;
import ru.prinoto.stickman.utils.ManifestUtils;
import ru.prinoto.stickman.widgets.RangeCallback;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.ScreenFlash;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;
import ru.prinoto.stickman.widgets.Tutorials;

/**
 * Implements IRangeDialog so that other components can ask this screen to open a frame-range
 * picker through showRangeDialog.
 */
public class MainActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    /**
     * When true, onCreate starts playback at once, single-shot and without ads.
     */
    public static final String EXTRA_LAUNCH_DEMO = "demo";
    /**
     * Read by the layout listener to enter the simple tutorial; the play-from-hint path resets it
     * to false before recreating the activity, so the recreated screen opens as the full editor.
     */
    public static final String EXTRA_FIRST_LAUNCH = "first_launch";
    /**
     * The string passed to BgChooserFragment.processEmbeddedBg in the background, used only when
     * the scene is empty at first layout.
     */
    public static final String EXTRA_LOAD_BG = "load_bg";

    // layout
    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;
    @InjectView(R.id.main_btn_play)
    private Button mAnimate;
    /**
     * Hidden during the simple tutorial until six bone moves; its measured width is also the
     * right-hand offset used to size an empty scene.
     */
    @InjectView(R.id.seekbar_margin)
    public View mFramesContainer;
    @InjectView(R.id.main_btn_nav)
    private ImageButton mNavBtn;
    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;
    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;
    @InjectView(R.id.main_btn_insert)
    private Button mInsert;
    @InjectView(R.id.main_btn_undo)
    private Button mUndoBtn;
    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;
    @InjectView(R.id.main_btn_frame)
    private Button mFrames;
    @InjectView(R.id.main_btn_props)
    private Button mEdit;
    @InjectView(R.id.fragment_cont)
    public FrameLayout mFragmentCont;
    @InjectView(R.id.drawer_layout)
    public DrawerLayout mDrawerLayout;
    @InjectView(R.id.scr_flash)
    public ScreenFlash mFlash;
    @InjectView(R.id.main_sidebar_save)
    public Button mSidebarSave;
    @InjectView(R.id.main_sidebar_props)
    public Button mSidebarSceneProps;
    @InjectView(R.id.main_sidebar_settings)
    public Button mSidebarSettings;
    @InjectView(R.id.main_sidebar_share)
    public Button mSidebarStepShare;
    @InjectView(R.id.main_sidebar_audio)
    private Button mAddAudio;
    @InjectView(R.id.main_sidebar_bg)
    private Button mBackground;
    @InjectView(R.id.main_sidebar_camera)
    public Button mCamera;
    @InjectView(R.id.main_sidebar_tutorials)
    public Button mHelp;
    @InjectView(R.id.main_sidebar_varspeeds)
    private Button mVarSpeeds;
    @InjectView(R.id.main_sidebar_constr)
    public Button mSidebarConstr;
    @InjectView(R.id.fs_hint)
    public FullscreenHint mFullscreenHint;
    /**
     * Its measured height sets the top margin of the panel container on portrait phones, and its
     * width is the left offset used to size an empty scene; the tutorial hides it and later shows
     * only the play button in it.
     */
    @InjectView(R.id.controls)
    private LinearLayout mControls;

    // runtime
    private UnitPropertiesFragment2 mPropsFragment;
    private ItemChooserFragment2 mItemsFragment;
    private PresentUnitsFragment mSceneFragment;
    private FrameOpsFragment mFrameOpsFragment;
    private ShareFragment mShareFragment;
    private SelectFaceFragment mFacesFragment;
    /**
     * A one-shot listener: it unregisters itself on its first call.
     */
    private GlobalLayoutListener mListener;
    private SceneManager mSceneManager = SceneManager.getInstance();
    /**
     * Taken from the singleton when the activity is constructed; reloadScene reads it again, and
     * every method here works on this reference.
     */
    private Scene mCurrentScene = mSceneManager.getCurrentScene();
    /**
     * Default shared preferences, used only to store the last saved scene name under "lastSaved".
     */
    private SharedPreferences mPrefs;

    /**
     * Maps the tags "items", "unit", "scene" and "frame" to the panels found in the layout. A
     * value is null when the layout has no such fragment, which is why the hide and lookup loops
     * check for null.
     */
    Map<String, Fragment> mFragments = new HashMap<>();

    /**
     * When true, the layout listener resizes the scene and fits its content, and play runs
     * single-shot without ads.
     */
    private boolean mOnboardingMode = false;
    /**
     * Set from EXTRA_FIRST_LAUNCH in the layout listener, not in onCreate, so it stays false until
     * the first layout pass.
     */
    private boolean mSimpleTutorial = false;
    /**
     * Counts bone drags during the simple tutorial; the third drag shows a toast, and the sixth
     * reveals the frame controls and the next-frame hint.
     */
    private int mTutorialBonesMoved = 0;

    /**
     * Runs after the first layout, because mControls, mSeekBar and mFramesContainer report zero
     * sizes before they have been measured.
     */
    private class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        @Override
        public void onGlobalLayout() {
            View root = findViewById(android.R.id.content);
            // Removed first, so that later layout passes (including the one triggered by
            // setLayoutParams below) do not run this setup again.
            root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            // On portrait phones the panel container is right-aligned and fills the gap between
            // the controls bar and the seek bar, with 10 pixels on each side.
            if ( !EnvUtils.isTablet() && !EnvUtils.isLandscape(MainActivity2.this)) {
                RelativeLayout.LayoutParams pars = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                pars.setMargins(0, mControls.getHeight() + 10, 0, mSeekBar.getHeight() + 10);
                pars.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                mFragmentCont.setLayoutParams(pars);
            }

            mSimpleTutorial = getIntent().getBooleanExtra(EXTRA_FIRST_LAUNCH, false);
            if (mSimpleTutorial) {
                // Locks the drawer and hides the controls, the frames and the panels, and turns
                // off handlers, gestures and scene movement, leaving the stick figure for
                // dragging, which onBoneMoved counts.
                mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mFramesContainer.setVisibility(View.GONE);
                mControls.setVisibility(View.GONE);
                mFragmentCont.setVisibility(View.GONE);
                mStickmanView.mUseHandlers = false;
                mStickmanView.mAllowGestures = false;
                mStickmanView.mAllowSceneMovements = false;
                mStickmanView.updateViewportProps();
                mStickmanView.invalidate();
                UIUtils.niceToast(MainActivity2.this, getString(R.string.move_me), Toast.LENGTH_LONG);
            } else {
                // Computed before any change, so the size branch and the background branch below
                // both see the scene's original emptiness.
                boolean empty = mCurrentScene.isEmpty();
                if ( mOnboardingMode || empty) {
                    // Scene width is the screen width left between the controls and the frame
                    // strip, in scene units, and the height is two thirds of it with integer
                    // division done first. Example: screen 1920, controls 200, frames 150, offset
                    // 20 and multiplier 1 give (1920 - 220 - 170) / 1 = 1530, so h = 1530/3*2 =
                    // 1020.
                    int basicOffset = ScrProps.scale(10);
                    int offsetLeft = mControls.getWidth() + basicOffset;
                    int offsetRight = mFramesContainer.getWidth() + basicOffset;
                    mCurrentScene.mSize = SceneSize.findById(9);
                    mCurrentScene.mSize.w = (int) ((ScrProps.screenWidth - offsetLeft - offsetRight) / ScrProps.getMultiplier());
                    mCurrentScene.mSize.h = mCurrentScene.mSize.w/3*2;
                }
                if (empty) {
                    if (getIntent().hasExtra(EXTRA_LOAD_BG)) {
                        // Shows a progress dialog, prepares the embedded background at the current
                        // scene size on a worker thread, then sets it on the current frame and
                        // redraws on the main thread.
                        new AsyncTask<String, Void, String>() {

                            ProgressDialog mPd = new ProgressDialog(MainActivity2.this);

                            @Override
                            protected void onPreExecute() {
                                mPd.setMessage(getString(R.string.loading));
                                mPd.show();

                            }

                            @Override
                            protected String doInBackground(String... loadBg) {
                                // Runs off the main thread and reads the scene size as it was set
                                // just above.
                                return BgChooserFragment.processEmbeddedBg(loadBg[0],
                                        mCurrentScene.mSize.w, mCurrentScene.mSize.h);
                            }

                            protected void onPostExecute(String preparedBgString) {
                                // The prepared string becomes the background of the current frame
                                // and is looked up in the shared thumbnail cache before the dialog
                                // closes and the view redraws.
                                mCurrentScene.currentFrame().setBg(preparedBgString);
                                BackgroundUtils.sAsyncThumbsCache.get(preparedBgString);
                                mPd.dismiss();
                                mStickmanView.updateViewportProps();
                                mStickmanView.invalidate();
                            };

                        }.execute(getIntent().getStringExtra(EXTRA_LOAD_BG));
                    }
                } else if (mOnboardingMode) {
                    // Scales the content of every frame around the centre of the current frame's
                    // joined bounding box, so that the box height is the scene height / 1.5.
                    // Example: scene height 600 and box height 200 give a target of 400 and scale
                    // 2.
                    RectF bb = mCurrentScene.currentFrame().joinedBB();
                    float[] center = new float[] {bb.centerX(), bb.centerY()};
                    float targetBBHeight = mCurrentScene.mSize.h / 1.5f;
                    float scale = targetBBHeight / bb.height();
                    SceneOps.scale(mCurrentScene, scale, center);
                    // Measures the box again after scaling, then shifts the scene so the box's
                    // bottom-right corner sits on the scene's bottom-right corner; box right 700
                    // in a 1000-wide scene gives dx = 300.
                    bb = mCurrentScene.currentFrame().joinedBB();
                    float dx = mCurrentScene.mSize.w - bb.right;
                    float dy = mCurrentScene.mSize.h - bb.bottom;
                    SceneOps.moveBy(mCurrentScene, dx, dy);

                    // Every unit of type "bubble" in every frame is cast to SpeechBubble and gets
                    // the press_blue text.
                    String msg = getString(R.string.press_blue);
                    for (Frame f : mCurrentScene.getFrames()) {
                        for (Unit u : f.getUnits()) {
                            if ("bubble".equals(u.getType())) {
                                ((SpeechBubble)u).setText(msg);
                            }
                        }
                    }
                }
                // Points the seek bar at the first frame of the active range once the scene size
                // is final.
                mSeekBar.setActiveFrameIndex(mCurrentScene.getActiveRange()[0], false);
                mStickmanView.updateViewportProps();
                mStickmanView.invalidate();
            }
        }
    }

    /**
     * Order matters: setContentView binds the injected views, reloadScene then fixes
     * mCurrentScene, and setListeners runs after it because it attaches the undo callback to
     * whatever mCurrentScene holds at that moment.
     */
    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.main_activity2);


        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        reloadScene();
        setListeners();

        registerForContextMenu(mStickmanView);

        // Each panel is declared in the layout and looked up by id; a lookup returns null when the
        // current layout configuration lacks that fragment.
        final Fragment items = getSupportFragmentManager().findFragmentById(R.id.items_fragment);
        if (items != null) {
            mItemsFragment = (ItemChooserFragment2) items;
        }
        final Fragment props = getSupportFragmentManager().findFragmentById(R.id.props_fragment);
        if (props != null) {
            mPropsFragment = (UnitPropertiesFragment2) props;
        }
        Fragment sceneFragment = getSupportFragmentManager().findFragmentById(R.id.scene_fragment);
        if (sceneFragment != null) {
            mSceneFragment = (PresentUnitsFragment) sceneFragment;
        }
        final Fragment frames = getSupportFragmentManager().findFragmentById(R.id.frame_ops_fragment);
        if (frames != null) {
            mFrameOpsFragment = (FrameOpsFragment) frames;
        }

        // Created here but kept out of mFragments; setFace shows it as a dialog under the tag
        // "faces".
        mFacesFragment = new SelectFaceFragment();

        mFragments.put("items", mItemsFragment);
        mFragments.put("unit", mPropsFragment);
        mFragments.put("scene", mSceneFragment);
        mFragments.put("frame", mFrameOpsFragment);

        // The listener must exist before scheduleUpdateControls, which registers mListener.
        mListener = new GlobalLayoutListener();
        scheduleUpdateControls();

        for (String fn : mFragments.keySet()) {
            mFragments.get(fn).setRetainInstance(true);
        }

        // A tablet opening an empty scene starts with the item chooser open; otherwise every panel
        // is hidden and the three toggle buttons are deactivated.
        if (EnvUtils.isTablet() && mCurrentScene.isEmpty()) {
            insertItem();
        } else {
            hideAllFragments();
        }

        if (getIntent().getBooleanExtra(EXTRA_LAUNCH_DEMO, false)) {
            startPlay(true, true);
        }

        // The hint's "do not show" link hides the hint and turns tips off through
        // TipsList.turnOff.
        mFullscreenHint.mDoNotShow.setText(R.string.do_not_show_tutorial);
        mFullscreenHint.mDoNotShow.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mFullscreenHint.setVisibility(View.GONE);
                TipsList.turnOff();
            }
        });

        mCurrentScene.ffToStart();

        // Typeface 3 for the main bar buttons; the sidebar entries get font 2 in setListeners.
        for (Button b : new Button[] {mAnimate, mInsert, mFrames, mUndoBtn, mEdit}) {
            b.setTypeface(Fonts.getTypeface(3));
        }

        Analytics.screenView("main");
    }

    /**
     * Reads the current scene from the manager again and hands the same object to the seek bar and
     * the drawing view, so all three refer to one scene.
     */
    private void reloadScene() {
        mCurrentScene = mSceneManager.getCurrentScene();
        mSeekBar.setScene(mCurrentScene);
        mStickmanView.setScene(mCurrentScene);
        updateWidgets();
    }

    /**
     * Marks the tip as shown before displaying it. The next-frame hint waits 200 ms; the props
     * hint waits 1 s, then selects the unit named "jungle:pirat" in the current frame before
     * pointing at the edit button.
     */
    public void triggerHint(int type) {
        TipsList.onShown(type);
        switch(type) {
            case TipsList.MAIN_NEXT_FRAME:
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        mFullscreenHint.setContent(getString(R.string.tips_select_next_frame), 0);
                        mFullscreenHint.show(mNextFrame);
                    }
                }, 200);
                break;
            case TipsList.MAIN_PLAY:
                mFullscreenHint.setContent(getString(R.string.tips_watch_cartoon), 0);
                mFullscreenHint.show(mAnimate);
                break;
            case TipsList.MAIN_INSERT:
                mFullscreenHint.setContent(getString(R.string.tips_add_chars), 0);
                mFullscreenHint.show(mInsert);
                break;
            case TipsList.MAIN_PROPS:
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        Unit unit = mCurrentScene.currentFrame().findUnitByExactName("jungle:pirat");
                        mStickmanView.selectUnit(unit);
                        mFullscreenHint.setContent(getString(R.string.tips_props_chars), 0);
                        mFullscreenHint.show(mEdit);
                    }
                }, 1000);

                break;
        }
    }

    /**
     * Registers the one-shot layout listener only while the observer is alive; the listener then
     * removes itself.
     */
    private void scheduleUpdateControls() {
        final View root = findViewById(android.R.id.content);
        final ViewTreeObserver observer = root.getViewTreeObserver();
        if (observer.isAlive()) {
            observer.addOnGlobalLayoutListener(mListener);
        }
    }

    private void giveAwayDailyItems(final String packName) {
        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                if(!isFinishing()) {
                    List<Manifest.Item> rewarded = ManifestUtils.checkRandomRewards(MainActivity2.this, packName);
                    int gap = EnvUtils.isTablet() ? 100 : 80;
                    UPoint insertPoint = new UPoint(gap, gap);
                    for (Manifest.Item i : rewarded) {
                        insertPoint.x += gap;
                        insertPoint.y += gap;
                        mCurrentScene.instantiateItem(i, insertPoint, mCurrentScene.currentFrame());
                    }
                    mStickmanView.invalidate();
                }
            }
        }, 1500);
    }

    /**
     * Looks a panel up by its tag; returns null for an unknown tag or a fragment missing from the
     * layout.
     */
    public Fragment getFragment(String name) {
        return mFragments.get(name);
    }

    /**
     * Reverse lookup by identity. It returns "" for null or an unregistered fragment, so callers
     * can compare the result with equals without a null check.
     */
    private String getFragmentTag(Fragment f) {
        if (f != null) {
            for (String fn : mFragments.keySet()) {
                if (mFragments.get(fn) == f) {
                    return fn;
                }
            }
        }
        return "";
    }

    /**
     * Collapses the active range to the current frame on each start and reselects the unit that
     * the current frame stores as selected.
     */
    @Override
    protected void onStart() {
        super.onStart();
        mCurrentScene.setActiveRange(mCurrentScene.getCurrentIndex(), mCurrentScene.getCurrentIndex());
        updateWidgets();

        mStickmanView.selectUnit(mCurrentScene.currentFrame().getSelected());
    }

    /**
     * Refreshes again on every resume, for example after returning from the sound, background,
     * camera or preview activities started here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        updateWidgets();
    }

    /**
     * Undo is enabled from the undo manager's state, and play is enabled for any frame count
     * except exactly 1; the play click itself still rejects fewer than 2 frames.
     */
    void updateWidgets() {
        mStickmanView.update();
        mSeekBar.refresh();
        mSeekBar.invalidate();
        UIUtils.setButtonEnabled(mUndoBtn, mCurrentScene.getUndoManager().isUndoAvailable());
        UIUtils.setButtonEnabled(mAnimate, mCurrentScene.getFramesNumber() != 1);

        mStickmanView.requestFocus();
    }

    private void setListeners() {
        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mUndoBtn.setOnClickListener(this);
        mInsert.setOnClickListener(this);
        mAnimate.setOnClickListener(this);
        mEdit.setOnClickListener(this);
        mNavBtn.setOnClickListener(this);
        mFrames.setOnClickListener(this);

        // sidebar
        TextView[] views = new TextView[] {mSidebarSave, mSidebarSceneProps,
                mSidebarSettings, mSidebarStepShare, mAddAudio,
                mBackground, mVarSpeeds, mSidebarConstr, mHelp,
                mCamera};

        // All sidebar entries share font 2 and route their clicks to onClick.
        for (TextView tw : views) {
            Fonts.setFont(tw, 2);
            tw.setOnClickListener(this);
        }

        // The tutorials entry is hidden for one build type.
        if (BuildType.isKDDI()) {
            mHelp.setVisibility(View.GONE);
        }

        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress,
                                          boolean fromUser) {
                // Only changes made by the user move the scene, so programmatic position updates
                // of the bar do not feed back into frame changes.
                if (fromUser) {
                    int oldFrame = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(progress);
                    // The view gets the frame index from before the change as well as the new one.
                    mStickmanView.onFrameChanged(oldFrame, progress);
                    updateWidgets();

                    if (mFrameOpsFragment != null) {
                        mFrameOpsFragment.updateUI();
                    }
                }
            }
        });

        mStickmanView.setOnSelectedListener(new StickmanView.OnItemsChangedListener() {
            @Override
            public void onSelected(Unit unit) {
                updateWidgets();

                // If the unit or scene panel is open, showProps reopens the matching one for the
                // new selection: the scene panel when nothing is selected, the unit panel
                // otherwise.
                String type = getFragmentTag(getShownFragment());

                // if some option is open right now, show new unit props instead
                if ("unit".equals(type) || "scene".equals(type)) {
                    showProps();
                }
            }

            @Override
            public void onUnitPresenceChanged(Unit unit, boolean addedOrRemoved) {

            }

            @Override
            public void onBoneMoved(Unit unit, UPoint id, float dx, float dy) {
                // Counts only in the simple tutorial, and reacts only at exactly 3 and 6 drags, so
                // later drags change nothing.
                if (mSimpleTutorial) {
                    mTutorialBonesMoved++;
                    if (mTutorialBonesMoved == 3) {
                        UIUtils.niceToast(MainActivity2.this, getString(R.string.move_me_more), Toast.LENGTH_SHORT);
                    } else if (mTutorialBonesMoved == 6) {
                        mFramesContainer.setVisibility(View.VISIBLE);
                        triggerHint(TipsList.MAIN_NEXT_FRAME);
                    }
                }
            }
        });

        // Bound to the undo manager of the scene held at this moment; frame additions and cleanups
        // rebuild the seek bar's frames before the general refresh.
        mCurrentScene.getUndoManager().setCallback(new UndoManager.Callback() {
            @Override
            public void onFrameAdded() {
                mSeekBar.updateFrames();
                updateWidgets();
            }

            @Override
            public void onClean() {
                mSeekBar.updateFrames();
                updateWidgets();
            }
        });

    }

    /**
     * Shown when the scene refuses to add a frame, with a button that opens Settings.
     */
    private void framesWarning() {
        AlertDialog.Builder bui = new AlertDialog.Builder(this);
        bui.setMessage(R.string.infinite_frames_warn);
        bui.setPositiveButton(com.lansatro.fingerpaint.R.string.settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(MainActivity2.this, Settings.class);
                startActivity(i);
            }
        });
        bui.create().show();
    }

    /**
     * Flashes at the seek bar's active point, blue for an added frame and red for a removed one.
     */
    private void flashActiveFrame(boolean add) {
        mFlash.setVisibility(View.VISIBLE);
        int[] coord = mSeekBar.activePointPosition();
        mFlash.start(coord[0], coord[1], add ? ScreenFlash.TYPE.BLUE: ScreenFlash.TYPE.RED);
    }

    private void flashView(View view) {
        mFlash.setVisibility(View.VISIBLE);
        int[] coord = new int[2];
        view.getLocationOnScreen(coord);
        coord[0] += view.getWidth()/2;
        coord[1] += view.getHeight()/2;
        mFlash.start(coord[0], coord[1], ScreenFlash.TYPE.ORANGE);
    }

    /**
     * On success the view is told the frame changed from and to the same current index, unlike the
     * forward button, which passes index - 1 as the old frame.
     */
    public void addFrame() {
        if (mCurrentScene.addFrame()) {
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
            mSeekBar.updateFrames();
            flashActiveFrame(true);
        } else {
            framesWarning();
        }
    }

    public void deleteFrame() {
        // The flash runs before the removal, so it appears at the position of the frame being
        // deleted.
        if (mSceneManager.canDelete()) {
            flashActiveFrame(false);
            mCurrentScene.removeCurrentFrame();
            mSeekBar.updateFrames();
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
        }
    }

    public void copyFrame() {
        // Only stores the frame in the manager's buffer; pasteFrame reads it back from there.
        mSceneManager.copyFrameIntoBuffer(mCurrentScene.currentFrame());
        Toast.makeText(this, R.string.frame_into_buffer, Toast.LENGTH_SHORT).show();
    }

    public void pasteFrame() {
        // Does nothing when the buffer is empty; otherwise pastes and moves the view to the
        // resulting current index.
        if (SceneManager.getInstance().hasFrameToPaste()) {
            mSceneManager.pasteFrameIntoScene(mCurrentScene);
            int index = mCurrentScene.getCurrentIndex();
            mStickmanView.onFrameChanged(index, index);
            updateWidgets();
            flashActiveFrame(true);
        }
    }

    public void pasteUnit() {
        if (mSceneManager.hasUnitToPaste()) {
            // The buffered unit is pasted into every frame of the active range, not just the
            // current one.
            for (Frame f : mCurrentScene.getActiveFrames()) {
                mSceneManager.pasteUnitIntoFrame(f);
            }
            updateWidgets();
        }
    }

    /**
     * Every branch, including the early breaks, ends at the shared updateWidgets call after the
     * switch.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();

        switch (id) {
            case R.id.btn_back:
                int oldFrame = mCurrentScene.getCurrentIndex();
                // The view is notified only when showPrevious reports that the frame actually
                // changed.
                if (mCurrentScene.showPrevious()) {
                    mStickmanView.onFrameChanged(oldFrame, mCurrentScene.getCurrentIndex());
                }
                break;
            case R.id.btn_fwd:
                // Forward on the last frame appends a frame, and the view is told it moved from
                // index - 1 to the new index; if adding fails, the frame warning appears instead.
                if (mCurrentScene.isEnd()) {
                    if (mCurrentScene.addFrame()) {
                        mSeekBar.updateFrames();
                        int index = mCurrentScene.getCurrentIndex();
                        mStickmanView.onFrameChanged(index - 1, index);
                        flashActiveFrame(true);
                    } else {
                        framesWarning();
                    }
                } else {
                    int oldFrame2 = mCurrentScene.getCurrentIndex();
                    mCurrentScene.showNext();
                    mStickmanView.onFrameChanged(oldFrame2, mCurrentScene.getCurrentIndex());

                    // In the tutorial, reaching one of the last three frames schedules the play
                    // hint: with 10 frames this is index 7, 8 or 9.
                    if (mSimpleTutorial && mCurrentScene.getCurrentIndex() >= mCurrentScene.getFramesNumber() - 3) {
                        if (TipsList.shouldShow(TipsList.MAIN_PLAY)) {
                            // Marked as shown straight away, so extra forward clicks during the 1
                            // s delay do not schedule the hint again.
                            TipsList.onShown(TipsList.MAIN_PLAY);
                            new Handler().postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    triggerHint(TipsList.MAIN_PLAY);
                                    mControls.setVisibility(View.VISIBLE);
                                    // Shows the controls bar with only the play button visible;
                                    // the others become INVISIBLE, so they keep their space.
                                    for (int i = 0 ; i < mControls.getChildCount() ; i++) {
                                        View c = mControls.getChildAt(i);
                                        c.setVisibility(c.getId() == R.id.main_btn_play ? View.VISIBLE : View.INVISIBLE);
                                    }
                                }
                            }, 1000);
                        }
                    }
                }
                break;
            case R.id.main_btn_nav:
                mDrawerLayout.openDrawer(Gravity.LEFT);
                break;
            case R.id.main_btn_play:
                // Fewer than 2 frames gives a warning toast instead of playback.
                if (mCurrentScene.getFramesNumber() < 2) {
                    showAnimationWarning();
                    break;
                }

                // A click is treated as coming from the hint when the view's tag is
                // "passed_from_hint"; the tag is cleared after use, so a later ordinary click
                // counts as normal.
                boolean fromTip = "passed_from_hint".equals(v.getTag());
                boolean oneShotNoAds = fromTip || mOnboardingMode || mSimpleTutorial;
                startPlay(oneShotNoAds, oneShotNoAds);
                v.setTag(null);

                // After a play from the hint, the tutorial is recorded in preferences, the
                // first-launch extra is cleared and the activity is recreated 1 s later, so the
                // layout listener builds the full editor.
                if (fromTip) {
                    new Handler().postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // preferences
                            PrefUtils.writeBoolean("simple_tutorial", true);

                            // extras
                            getIntent().putExtra(EXTRA_FIRST_LAUNCH, false);
                            recreate();
                        }
                    }, 1000);
                } else {
                    // save a backup copy
                    try {
                        // Writes a backup under a fixed name with blank 80x80 and 100x150 RGB_565
                        // bitmaps, then broadcasts "action_saved"; any failure only logs and shows
                        // a toast, and playback has already started.
                        SceneHelper.performSave("aaa_autosaved",
                                Bitmap.createBitmap(80, 80, Bitmap.Config.RGB_565),
                                Bitmap.createBitmap(100, 150, Bitmap.Config.RGB_565),
                                mCurrentScene, true);
                        Intent intent2 = new Intent("action_saved");
                        LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent2);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(this, "Failed to autosave", 0).show();
                    }

                }
                break;
            case R.id.main_btn_insert:
                insertItem();
                break;
            case R.id.main_btn_props:
                // Toggles the edit panel: if the unit or scene panel is open, everything is
                // hidden, otherwise the one that matches the selection is shown.
                String tag = getFragmentTag(getShownFragment());
                if ("unit".equals(tag) || "scene".equals(tag)) {
                    hideAllFragments();
                    mEdit.setActivated(false);
                    mFrames.setActivated(false);
                    mInsert.setActivated(false);
                } else {
                    showProps();
                    mEdit.setActivated(true);
                    mFrames.setActivated(false);
                    mInsert.setActivated(false);
                }
                mSeekBar.updateFrames();
                break;
            case R.id.main_btn_frame:
                // Toggles the frame operations panel, keeping the button activation in step with
                // its visibility.
                tag = getFragmentTag(getShownFragment());
                if ("frame".equals(tag)) {
                    showEmbeddedFragment(mFrameOpsFragment, false);
                    mEdit.setActivated(false);
                    mFrames.setActivated(false);
                    mInsert.setActivated(false);
                } else {
                    showEmbeddedFragment(mFrameOpsFragment, true);
                    mEdit.setActivated(false);
                    mFrames.setActivated(true);
                    mInsert.setActivated(false);
                }
                break;
            case R.id.main_btn_undo:
                // The selection is captured before undo and restored by name afterwards; the props
                // panel is refreshed only while it is the panel shown.
                Unit activeUnit = mCurrentScene.currentFrame().getSelected();
                mCurrentScene.getUndoManager().undo();

                if (getShownFragment() == mPropsFragment) {
                    mPropsFragment.updateUI();
                }
                if (activeUnit != null) {
                    mStickmanView.selectByName(activeUnit.getName());
                }
                break;
            case R.id.main_sidebar_save:
                save(null);
                break;
            case R.id.main_sidebar_share:
                // Opening share also closes any embedded panel.
                share();
                hideAllFragments();
                break;
            case R.id.main_sidebar_constr:
                startActivity(IntentConnections.itemsEditor(null));
                break;
            case R.id.main_sidebar_props:
                showScenePropsDialog();
                break;
            case R.id.main_sidebar_audio:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                addSound();
                break;
            case R.id.main_sidebar_bg:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                setBackground();
                break;
            case R.id.main_sidebar_camera:
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                setCamera();
                break;
            case R.id.main_sidebar_varspeeds:
                // With fewer than 2 frames this warns and leaves the drawer open.
                if (mCurrentScene.getFramesNumber() < 2) {
                    showAnimationWarning();
                    break;
                }
                mDrawerLayout.closeDrawer(Gravity.LEFT);
                setVarSpeeds();
                break;
            case R.id.main_sidebar_settings:
                Intent i = new Intent(this, Settings.class);
                startActivity(i);
                break;
            case R.id.main_sidebar_tutorials:
                Tutorials.showDialog(this);
                break;
        }

        updateWidgets();
    }

    public void addSound() {

        // Adding sound needs at least 2 frames. The unlocked unit name is cleared before the sound
        // screen opens after 150 ms.
        if (mCurrentScene.getFramesNumber() < 2) {
            showAnimationWarning();
            return;
        }

        mCurrentScene.setUnlockedUnitName(null);

        new Handler().postDelayed(new Runnable() {

            @Override
            public void run() {
                // The orientation field is set to portrait only while startActivity runs and reset
                // to 0 right after; setBackground and setCamera do the same.
                mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                Intent i = new Intent(MainActivity2.this, SoundMakerActivity.class);
                startActivity(i);
                mStartAnimOrientation = 0;
            }
        }, 150);
    }

    public void setBackground() {
        Intent goPlay = new Intent(this, BgAnimatorActivity2.class);
        mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        startActivity(goPlay);
        mStartAnimOrientation = 0;
    }

    public void setCamera() {
        Intent goPlay = new Intent(this, CameraAnimatorActivity.class);
        mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        startActivity(goPlay);
        mStartAnimOrientation = 0;
    }

    /**
     * With no active unit this opens the scene panel, otherwise the unit properties panel; edit is
     * marked active either way.
     */
    public void showProps() {
        if (mStickmanView.getActiveUnit() == null) {
            showEmbeddedFragment(mSceneFragment, true);
        } else {
            showEmbeddedFragment(mPropsFragment, true);
        }
        mEdit.setActivated(true);
        mFrames.setActivated(false);
        mInsert.setActivated(false);
    }

    /**
     * Hiding closes everything, but only when f is the panel currently shown. Showing makes f the
     * only visible panel and re-initialises it with current data each time.
     */
    private void showEmbeddedFragment(Fragment f, boolean show) {
        if (!show) {
            if (getShownFragment() == f) {
                hideAllFragments();
            }
        } else {
            showSingleFragment(f);
            initFragment(f);
            mFragmentCont.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each panel type gets what it edits. The item chooser gets the scene centre as insertion
     * point: a 1000x600 scene gives (500, 300).
     */
    private void initFragment(Fragment f) {
        if (f instanceof ItemChooserFragment2) {
            UPoint center = new UPoint(mCurrentScene.mSize.w/2, mCurrentScene.mSize.h/2);
            ((ItemChooserFragment2)f).init(center);
        } else if (f instanceof UnitPropertiesFragment2) {
            ((UnitPropertiesFragment2)f).init(mStickmanView, mStickmanView.getActiveUnit());
        } else if (f instanceof PresentUnitsFragment) {
            ((PresentUnitsFragment)f).init(mStickmanView, mCurrentScene);
        } else if (f instanceof SelectFaceFragment) {
            ((SelectFaceFragment)f).init(mCurrentScene, mCurrentScene.currentFrame().getSelected());
        } else if (f instanceof FrameOpsFragment) {
            ((FrameOpsFragment)f).init(mStickmanView);
        }
    }

    /**
     * Toggles the item chooser and marks insert active only when it ended up shown.
     */
    public void insertItem() {
        boolean show = toggleEmbeddedFragment(getFragment("items"));
        mEdit.setActivated(false);
        mFrames.setActivated(false);
        mInsert.setActivated(show);
    }

    /**
     * Shows f unless it is already the shown panel, and returns whether it is shown now.
     */
    boolean toggleEmbeddedFragment(Fragment f) {
        boolean show2 = getShownFragment() == f ? false : true;
        showEmbeddedFragment(f, show2);
        return show2;
    }

    /**
     * Hides the container and every registered panel in one transaction, then calls onClose on the
     * properties panel, which therefore must not be null, and clears all three toggle highlights.
     */
    public void hideAllFragments() {
        mFragmentCont.setVisibility(View.GONE);

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

        for (String fn : mFragments.keySet()) {
            Fragment f = mFragments.get(fn);
            if (f != null) {
                tr.hide(f);
            }
        }
        tr.commit();

        mPropsFragment.onClose();
        mEdit.setActivated(false);
        mFrames.setActivated(false);
        mInsert.setActivated(false);
    }

    /**
     * Returns null while the container is GONE; otherwise it returns the first non-hidden panel in
     * HashMap order, which is unspecified, so it depends on showSingleFragment having hidden all
     * the others.
     */
    Fragment getShownFragment() {

        if (mFragmentCont.getVisibility() != View.GONE) {
            for (String fn : mFragments.keySet()) {
                Fragment f = mFragments.get(fn);
                if (f != null && ( !f.isHidden())) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Hides every other registered panel and shows f in one transaction, committed even if the
     * activity state was already saved.
     */
    void showSingleFragment(Fragment f) {
        mFragmentCont.setVisibility(View.VISIBLE);

        FragmentTransaction tr = getSupportFragmentManager().beginTransaction();

        for (String fn : mFragments.keySet()) {
            Fragment f2 = mFragments.get(fn);
            if (f2 != null && f2 != f) {
                tr.hide(f2);
            }
        }
        tr.show(f);
        tr.commitAllowingStateLoss();
    }

    /**
     * Chooses the proposed name: with no proposal the last saved name, or a generated one if there
     * is none; a proposal that fails the file-name check is replaced by a generated name. The
     * prompt is asynchronous, so the method returns true before the user answers.
     */
    protected boolean save(String nameProposal) {

        String fName;
        if (nameProposal == null) {
            fName = mCurrentScene.mLastSavedName;
            fName = fName == null ? SceneManager.generateSaveName() : fName;
        } else {
            fName = FileUtils.isGoodFileName(nameProposal) ? nameProposal : SceneManager.generateSaveName();
        }

        CommonDialog.askForInput(fName, new CommonDialog.PromptDialogCallback() {
            @Override
            public void perform(String givenName) {

                try {
                    // Name, metadata name and creation time are set before doSave; if it throws,
                    // the stack trace is sent, a toast is shown and the success steps below are
                    // skipped.
                    mCurrentScene.mLastSavedName = givenName;
                    mCurrentScene.mMetadata.mName = givenName;
                    mCurrentScene.mMetadata.mCreatedAt = System.currentTimeMillis();
                    SceneManager.doSave(givenName, MainActivity2.this);

                } catch (Exception e) {
                    e.printStackTrace();
                    DevTools.sendStacktrace(MainActivity2.this, e);
                    Toast.makeText(MainActivity2.this, "Cannot save a file", Toast.LENGTH_SHORT).show();
                    return;
                }

                Toast.makeText(MainActivity2.this, getString(R.string.scene_was_saved_as) + "  " + givenName, Toast.LENGTH_SHORT).show();
                // After a successful save the name is stored as "lastSaved", "action_saved" is
                // broadcast locally and a rating prompt may be offered.
                SharedPreferences.Editor ed = mPrefs.edit();
                ed.putString("lastSaved", givenName);
                ed.apply();

                Intent intent = new Intent("action_saved");
                LocalBroadcastManager.getInstance(getApplication()).sendBroadcast(intent);

                AppRater2.maybeOffer(MainActivity2.this);

            }

            @Override
            public boolean hasWarning(String fileName) {
                return FileUtils.exists(StickmanApp.getSaveArchiveName(fileName.replace(' ', '_')));
            }
        }, this, getString(R.string.saving_file), true);

        return true;
    }

    void showAnimationWarning() {
        Toast.makeText(this, R.string.warning_add_more_frames, Toast.LENGTH_SHORT).show();
    }

    /**
     * Both flags go to the preview as the "autoexit" and "no_ads" extras.
     */
    private void startPlay(boolean singleShot, boolean withoutAds) {
        Intent goPlay = new Intent(this, FullPreviewOld.class);
        goPlay.putExtra("autoexit", singleShot);
        goPlay.putExtra("no_ads", withoutAds);
        startActivity(goPlay);
    }

    /**
     * Opens the same preview activity with the "varspeeds" extra instead of the playback flags.
     */
    private void setVarSpeeds() {
        Intent goPlay = new Intent(this, FullPreviewOld.class);
        goPlay.putExtra("varspeeds", true);
        startActivity(goPlay);
    }

    public void setFace() {
        // Acts only with an active unit, and only when no "faces" fragment is present, so a second
        // tap does not stack another dialog; init runs after show.
        if (mStickmanView.hasActiveUnit()) {
            Fragment f = getSupportFragmentManager().findFragmentByTag("faces");
            if (f == null) {
                mFacesFragment.show(getSupportFragmentManager(), "faces");
                mFacesFragment.init(mCurrentScene, mStickmanView.getActiveUnit());
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;

        // Back is handled in order: tutorial exit (preference reset, default back), open hint,
        // open drawer, the item or props panel's own back handling, closing any panel, and finally
        // leaving. Leaving asks for confirmation only with more than 3 frames; with 3 or fewer the
        // default back runs at once.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (mSimpleTutorial) {
                PrefUtils.writeBoolean("simple_tutorial", false);
                handled = super.onKeyDown(keyCode, event);
            } else if (mFullscreenHint.getVisibility() == View.VISIBLE) {
                mFullscreenHint.setVisibility(View.GONE);
                return true;
            } else if (mDrawerLayout.isDrawerOpen(Gravity.LEFT)) {
                mDrawerLayout.closeDrawer(Gravity.LEFT);
            } else if (mItemsFragment == getShownFragment() && mItemsFragment.onBackPressed()) {
                // handled by the items fragment
            } else if (mPropsFragment == getShownFragment() && mPropsFragment.onBackPressed()) {
                // handled by the properties fragment
            } else if (getShownFragment() != null) {
                hideAllFragments();
            } else {
                handled = mCurrentScene.getFramesNumber() > 3 && CommonDialog.askClosingConfirmation(this, "askCloseMain") ? true : super.onKeyDown(keyCode, event);
            }
        } else {
            // Keys other than back get the default handling.
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only RESULT_OK results are processed. An edited item comes back as the "edited_bm"
        // extra: its assets are reloaded, every instance named "@:" + name in every frame is
        // re-sorted by layer, and its cached thumbnail is rebuilt.
        if (resultCode == RESULT_OK) {
            if (requestCode == StickmanView.REQUEST_EDIT_ITEM) {
                String name = data.getStringExtra("edited_bm");
                mCurrentScene.reloadAssetsForUnit(name);
                String fullname = "@:" + name;
                for (Frame f: mCurrentScene.getFrames()) {
                    for (Unit u: f.findInstancesOfUnitByName(fullname)) {
                        u.sortByLayer();
                    }
                }
                mSceneManager.getCachedItemThumb(fullname, true);
                mStickmanView.invalidate();
            } else {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    public void editCustomItem(Unit unit) {
        // Opens the item editor for the unit's name and expects its result under REQUEST_EDIT_ITEM
        // in onActivityResult.
        Intent i = IntentConnections.itemsEditor(unit.getName());
        startActivityForResult(i, StickmanView.REQUEST_EDIT_ITEM);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void share() {
        // Exactly one frame gives the warning. Otherwise the share fragment is created once and
        // reused, and shown only when no "share" fragment is present.
        if (mCurrentScene.getFramesNumber() == 1) {
            showAnimationWarning();
        } else {
            Analytics.event("share", "video_convert_from_main", "share");

            if (mShareFragment == null) {
                mShareFragment = new ShareFragment();
            }

            if (getSupportFragmentManager().findFragmentByTag("share") == null) {
                mShareFragment.show(getSupportFragmentManager(), "share");
            }
        }
    }

    private void makeScreenshots() {
        File dir = new File(Environment.getExternalStorageDirectory(), "scr");
        dir.mkdirs();

        try {
            FileUtils.cleanDirectory(dir);
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String packName: Manifest.getInstance().getPacksNames()) {
            if (!ExternalPack.sHiddenPacks.contains(packName)) {
                List<Manifest.Item> items = Manifest.getInstance().getPack(packName).mItems;
                for (Manifest.Item i: items) {
                    Bitmap bm = StickmanView.makeItemScreenshot(this, i);
                    File f = new File(dir, i.mSystemName + ".png");
                    f.delete();
                    try {
                        f.createNewFile();
                        FileOutputStream fos = new FileOutputStream(f);
                        bm.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Fullscreen mode is reapplied on every focus change while the setting is on.
        if (StickmanApp.getSettings().mFullScreen) {
            UIUtils.makeFullScreen(hasFocus, this);
        }
    }

    void showScenePropsDialog() {
        // The title is set only on tablets.
        AlertDialog.Builder b = new AlertDialog.Builder(MainActivity2.this);

        if (EnvUtils.isTablet()) {
            b.setTitle(getString(R.string.edit_scene));
        }

        View root = LayoutInflater.from(this).inflate(R.layout.scene_props_dialog, null);

        // scene size ids offered in the dialog
        final int[] mSizes = new int[] {
               9, 7, 6, 5, 8, 10
        };

        final Spinner sizeSpinner = (Spinner) root.findViewById(R.id.scene_props_size);
        final ArrayAdapter<Integer> sizesAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                final SceneSize size = SceneSize.findById(getItem(position));
                View view = super.getDropDownView(position, convertView, parent);
                // Dropdown rows read "name (w x h)" for the size behind that position.
                String text = String.format(Locale.getDefault(), "%s (%d x %d)", size.mName, size.w, size.h);
                ((TextView) view.findViewById(android.R.id.text1)).setText(text);
                return view;
            }

            // The closed spinner shows a two-line row: the scene-size label and the selected
            // size's name.
            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }

            private View initView(int position, View convertView) {
                if(convertView == null) {
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
                }
                final SceneSize size = SceneSize.findById(getItem(position));
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(getResources().getString(R.string.scene_size));
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(size.mName);
                return convertView;
            }

            @Override
            public Integer getItem(int position) {
                return mSizes[position];
            }

            @Override
            public int getCount() {
                return mSizes.length;
            }
        };
        sizesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sizeSpinner.setAdapter(sizesAdapter);
        // Position 0 is the default; the loop then selects the entry whose id equals the scene's
        // current size id, if one does.
        sizeSpinner.setSelection(0, false);
        for (int i = 0 ; i < mSizes.length ; i++) {
            if (mSizes[i] == mCurrentScene.mSize.id) {
                sizeSpinner.setSelection(i);
            }
        }


        final Spinner speedSpinner = (Spinner) root.findViewById(R.id.scene_props_speed);
        // Items of this adapter are indexes into INTERFRAMES_NUMBER, and the selected index is
        // turned back into a value when OK is pressed.
        final ArrayAdapter<Integer> speedAdapter = new ArrayAdapter<Integer>(this, android.R.layout.simple_spinner_item) {

            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                int speed = StickmanApp.getSettings().INTERFRAMES_NUMBER[position];
                String sName = StickmanApp.getSettings().mSpeedNames[position];
                View view = super.getDropDownView(position, convertView, parent);
                ((TextView) view.findViewById(android.R.id.text1)).setText(sName);
                return view;
            }

            public View getView(int position, View convertView, ViewGroup parent) {
                return initView(position, convertView);
            }

            private View initView(int position, View convertView) {
                if(convertView == null) {
                    convertView = View.inflate(getContext(), android.R.layout.simple_list_item_2, null);
                }
                // Closed view: the speed label over the speed name at that index.
                String sName = StickmanApp.getSettings().mSpeedNames[position];
                ((TextView)convertView.findViewById(android.R.id.text1)).setText(getResources().getString(R.string.scene_sp));
                ((TextView)convertView.findViewById(android.R.id.text2)).setText(sName);
                return convertView;
            }
        };

        // Adds indexes 0 to n - 1, one for each entry in INTERFRAMES_NUMBER.
        for (int i = 0 ; i < StickmanApp.getSettings().INTERFRAMES_NUMBER.length ; i++) {
            speedAdapter.add(i);
        }
        speedAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        speedSpinner.setAdapter(speedAdapter);

        // Preselects the index whose value equals the scene's current interframe count; if none
        // matches, the adapter's default stays selected.
        for (int i = 0 ; i < StickmanApp.getSettings().INTERFRAMES_NUMBER.length; i++) {
            if (StickmanApp.getSettings().INTERFRAMES_NUMBER[i] == mCurrentScene.mInterframesNum) {
                speedSpinner.setSelection(i);
            }
        }



        b.setView(root);
        b.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // OK replaces the scene size with the looked-up SceneSize and the interframe count
                // with the value at the selected index, then refreshes the widgets and the
                // viewport; cancel changes nothing.
                mCurrentScene.mSize = SceneSize.findById(((Integer)sizeSpinner.getSelectedItem()));
                mCurrentScene.mInterframesNum = StickmanApp.getSettings().INTERFRAMES_NUMBER[(Integer)speedSpinner.getSelectedItem()];
                updateWidgets();
                mStickmanView.updateViewportProps();
            }
        });

        b.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        b.create().show();
    }

    @Override
    public void showRangeDialog(final Scene scene, Bundle extra) {
        // Opens the picker only when no "range" fragment is showing.
        if (getSupportFragmentManager().findFragmentByTag("range") == null) {
            final RangeOpsFragment rangeOpsFrag = new RangeOpsFragment();
            if (extra != null && extra.containsKey("animation")) {
                // The animation is decoded from JSON, and -1 bounds become the full scene: start 0
                // and end at the last index, so 12 frames give end 11.
                final UnitAnimation animation = StickmanApp.sGson.fromJson(extra.getString("animation"), UnitAnimation.class);
                final int[] range = new int[] {
                        animation.startFrame == -1 ? 0 : animation.startFrame,
                        animation.endFrame == -1 ? mCurrentScene.getFramesNumber() - 1 : animation.endFrame
                };
                rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(), new RangeCallback() {
                    @Override
                    public void onRangeSelected(int sp, int ep) {
                        // The picker reports positions one greater than the stored frame indexes,
                        // so sp = 1 becomes startFrame 0. The updated animation is broadcast as
                        // "unit_animation_range" and the picker is dismissed.
                        animation.startFrame = sp - 1;
                        animation.endFrame = ep - 1;

                        Intent i = new Intent("unit_animation_range");
                        i.putExtra("animation", animation.toString());
                        LocalBroadcastManager.getInstance(MainActivity2.this).sendBroadcast(i);

                        rangeOpsFrag.dismiss();
                    }
                }, range, getString(R.string.range_unit_frames));
            } else {
                // Without an animation the picker starts from the scene's active range and writes
                // the chosen range back minus one, then redraws the seek bar; this callback leaves
                // the picker open.
                String caption = getString(R.string.range_bw_frames);
                rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(), new RangeCallback() {
                    @Override
                    public void onRangeSelected(int i, int j) {
                        scene.setActiveRange(i - 1, j - 1);
                        mSeekBar.invalidate();
                    }
                }, scene.getActiveRange(), caption);
            }

            rangeOpsFrag.show(getSupportFragmentManager(), "range");
        }
    }
}
