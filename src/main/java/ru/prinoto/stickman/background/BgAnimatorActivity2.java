/*
 * Lets the user edit the backgrounds of a scene's frames. A BgMovingView draws the current frame's
 * background, and its live gesture updates are copied into each active frame. The seek bar and the
 * arrow buttons change the current frame, and the view's matrix is then reloaded from that frame's
 * PictureMove. A vertical RecyclerView lists each distinct background used by the frames, plus
 * backgrounds received through local broadcasts in this session, followed by add and hint buttons.
 * Tapping a thumbnail assigns it to the current frame, and long-tapping opens a context menu that
 * leads to range dialogs; all of these paths edit the one shared Scene.
 */
package ru.prinoto.stickman.background;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BuildType;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.BaseRoboActivity;
import ru.prinoto.stickman.IRangeDialog;
import ru.prinoto.stickman.SceneManager;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.RangeCallback;
import ru.prinoto.stickman.widgets.RangeOpsFragment;
import ru.prinoto.stickman.widgets.SeekFramesBar;
import ru.prinoto.stickman.widgets.StickmanView;

public class BgAnimatorActivity2 extends BaseRoboActivity implements View.OnClickListener, IRangeDialog {

    /**
     * Preference keys; each checkbox listener writes its current state under one of these keys
     * whenever the box changes.
     */
    private static final String PREF_NEXT_FRAMES = "bg_apply_to_next";
    private static final String PREF_FIXED_SCALE = "bg_fixed_scale";

    /**
     * Key inside the EXTRA_BG_BUNDLE bundle of an ACTION_BG broadcast; setupBitmap reads the
     * background string from it.
     */
    public static final String EXTRA_BG_STRING = "bg_string";
    public static final String EXTRA_FROM_SDCARD = "ext";
    public static final String EXTRA_BG_BUNDLE = "bg_changed_bundle";

    // intent actions
    public static final String ACTION_BG = "bg_changed";
    /**
     * Handed to PickerFragment as the action it answers with; mColorSelectedReceiver listens for
     * it and reads the color from the "color_created" extra.
     */
    public static final String ACTION_PICKED_SOLID = "bg.pick_solid";

    @InjectView(R.id.bg_animator)
    private BgMovingView mBgView;
    @InjectView(R.id.frame_seekbar)
    private SeekFramesBar mSeekBar;
    @InjectView(R.id.btn_fwd)
    private ImageButton mNextFrame;
    @InjectView(R.id.btn_back)
    private ImageButton mPrevFrame;
    @InjectView(R.id.bg_choose_another)
    private Button mChooseAnother;
    @InjectView(R.id.bg_choose_reset)
    private Button mReset;
    @InjectView(R.id.open_bg_sidebar)
    private ImageButton mOpenSidebar;
    @InjectView(R.id.close_bg_sidebar)
    private ImageButton mCloseSidebar;
    
    @InjectView(R.id.bg_apply_to_next)
    private CheckBox mToAllFrames;
    @InjectView(R.id.bg_animator_sidebar)
    private LinearLayout mSidebar;
    @InjectView(R.id.bg_fix_scale)
    private CheckBox mNoScale;

    @InjectView(R.id.scene_view)
    public StickmanView mStickmanView;

    /**
     * Both are read once, when the activity object is constructed and before onCreate runs; every
     * listener below edits this same Scene object.
     */
    private SceneManager mSceneManager = SceneManager.getInstance();
    private Scene mCurrentScene = mSceneManager.getCurrentScene();

    private BgChooserFragment mChooserFrag;

    private boolean mApplyToAllFrames = true;
    private SharedPreferences mPrefs;
    /**
     * Given to both the stickman view and the background view so the two draw at the same default
     * multiplier.
     */
    private float mMultiplier = 1;

    /**
     * Padding on each side of a thumbnail; a list cell and the list container are THUMB_SIZE + 2 *
     * 6 wide, so a THUMB_SIZE of 100 gives 112 pixels.
     */
    private static int THUMB_PADDING = 6;

    /** Local Set<String> used as simple store of bgs */
    private Set<String> mTempBgs = new HashSet<String>();
    private BgAdapter mBgThumbsAdapter;

    /**
     * Both the opening and the closing animation orientations are set to portrait.
     */
    public BgAnimatorActivity2() {
        mStartAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        mFinishAnimOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bg_constructor_2);

        // The stickman view becomes a preview overlay that draws no background of its own, so only
        // BgMovingView underneath shows it, while frame bounds are still drawn.
        mStickmanView.mNoBackground = true;
        mStickmanView.mDrawBound = true;
        mStickmanView.mDrawBoundFrame = true;
        mStickmanView.mDefaultMultiplier = mMultiplier;
        mStickmanView.setPreviewMode(true);
        mStickmanView.setScene(mCurrentScene);

        mSeekBar.setScene(mCurrentScene);

        // The background view shares the scene, multiplier and constant offsets of the stickman
        // view so the background lines up with the figures; the offsets are copied once, here.
        mBgView.mScene = mCurrentScene;
        mBgView.mDefaultMultiplier = mMultiplier;
        mBgView.mConstantXOffset = mStickmanView.mConstantXOffset;
        mBgView.mConstantYOffset = mStickmanView.mConstantYOffset;


        // Only onProgress acts: each intermediate move from a gesture is copied into every frame
        // returned by getActiveFrames, so one drag edits the whole active range while it happens.
        mBgView.setOnTransformListener(new PictureMoverView.OnTransformListener() {

            @Override
            public void onScale(float newScale) {
            }

            @Override
            public void onRotate(float newRotate) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFinish(PictureMove last) {
            }

            @Override
            public void onTranslate(float[] newTranslate) {
            }

            @Override
            public void onProgress(PictureMove move) {
                for (Frame each : mCurrentScene.getActiveFrames()) {
                    each.mBgMove.set(move);
                }
            }
        });

        // The frame count is loaded into the seek bar before its listener is attached.
        mSeekBar.updateFrames();
        mSeekBar.setOnSeekListener(new SeekFramesBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekFramesBar seekBar, int progress, boolean fromUser) {
                // Only user drags change the current frame; for any progress change, user or not,
                // the background matrix is reloaded from the now current frame and the widgets are
                // refreshed.
                if (fromUser) {
                    int oldIndex = mCurrentScene.getCurrentIndex();
                    mCurrentScene.setFrame(progress);
                    mStickmanView.onFrameChanged(oldIndex, progress);
                }
                // and adjust background
                PictureMove bgMove = mCurrentScene.currentFrame().mBgMove;
                mBgView.updateMatrix(bgMove);
                updateWidgets();
            }
        });

        // A long press on either arrow pages the seek bar instead of stepping one frame.
        mNextFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSeekBar.nextPage();
                return true;
            }
        });

        mPrevFrame.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                mSeekBar.prevPage();
                return true;
            }
        });

        // The apply-to-next checkbox starts unchecked on each creation; its listener then keeps
        // the field and the preference in step with the box.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mApplyToAllFrames = false;
        mToAllFrames.setChecked(mApplyToAllFrames);
        mToAllFrames.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mApplyToAllFrames = isChecked;
                mPrefs.edit().putBoolean(PREF_NEXT_FRAMES, isChecked).apply();
            }
        });

        // The fixed-scale flag is restored from preferences, defaulting to false, and the checkbox
        // writes every change back both to the view and to preferences.
        mBgView.mNoScaling = mPrefs.getBoolean(PREF_FIXED_SCALE, false);

        mNoScale.setChecked(mBgView.mNoScaling);
        mNoScale.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mBgView.mNoScaling = isChecked;
                mPrefs.edit().putBoolean(PREF_FIXED_SCALE, isChecked).apply();
            }
        });
        
        
        // Short clicks on these buttons all go to the onClick switch below.
        mNextFrame.setOnClickListener(this);
        mPrevFrame.setOnClickListener(this);
        mChooseAnother.setOnClickListener(this);
        mReset.setOnClickListener(this);
        
        mOpenSidebar.setOnClickListener(this);
        mCloseSidebar.setOnClickListener(this);

        
        // Three local receivers are registered here and unregistered in onDestroy;
        // "bg_thumb_loaded" triggers a rebind of the thumbnail list.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
              new IntentFilter(ACTION_BG));
        LocalBroadcastManager.getInstance(this).registerReceiver(mColorSelectedReceiver,
                new IntentFilter(ACTION_PICKED_SOLID));
        LocalBroadcastManager.getInstance(this).registerReceiver(mThumbLoadedReceiver,
                new IntentFilter("bg_thumb_loaded"));

        // The RecyclerView is built in code and placed in the layout container, whose width is
        // then fixed to one thumbnail cell so the list shows a single column.
        LinearLayoutManager linearLayoutManager = 
                new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        RecyclerView rv = new RecyclerView(this);
        rv.setLayoutManager(linearLayoutManager);
        FrameLayout cont = (FrameLayout) findViewById(R.id.recycle_list_cont);
        cont.addView(rv);
        mBgThumbsAdapter = new BgAdapter();
        rv.setAdapter(mBgThumbsAdapter);
        cont.setLayoutParams(
                new LinearLayout.LayoutParams(BackgroundData.THUMB_SIZE + THUMB_PADDING * 2, LinearLayout.LayoutParams.WRAP_CONTENT));
        // Sets the enabled state of the sidebar controls for the frame shown at start.
        updateWidgets();

        // The adapter list is the distinct backgrounds plus the two alias entries, so a size of 3
        // means the scene uses exactly one background; if that one is the white solid, the chooser
        // opens straight away.
        if (mBgThumbsAdapter.mBgs.size() == 3 && 
                mBgThumbsAdapter.mBgs.get(0).equals(BackgroundData.WHITE_SOLID)) {
            openBgChooser();
        }

        Analytics.screenView("bg");
    }
  
    /**
     * Returns early if a "range" fragment is already showing, so repeated menu taps cannot stack
     * dialogs. The "what" entry of the bundle picks one of three modes: assign an image, tween
     * moves, or set the active range.
     */
    @Override
    public void showRangeDialog(final Scene scene, final Bundle what) {
        if (getSupportFragmentManager().findFragmentByTag("range") != null) {
            return;
        }

        String caption;
        RangeOpsFragment rangeOpsFrag = new RangeOpsFragment();
        // Image mode assigns the bundle's "bg" string to every frame in the chosen range and
        // resets its move; with start 2 and end 4, zero-based frames 1, 2 and 3 change. An empty
        // or missing string changes nothing.
        if ("image".equals(what.getString("what"))) {

            caption = getString(R.string.apply_bg_range);

            rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(),
                    new RangeCallback() {
                        @Override
                        public void onRangeSelected(int start, int end) {
                            String activeBg = what.getString("bg");
                            if (!TextUtils.isEmpty(activeBg)) {
                                // range bounds are 1-based and inclusive
                                for (int i = start - 1; i <= end - 1; ++i) {
                                    mCurrentScene.getFrameByIndex(i).setBg(activeBg);
                                    mCurrentScene.getFrameByIndex(i).mBgMove.reset();
                                }
                                updateWidgets();
                            }
                        }
            }, scene.getActiveRange(), caption);
        } else if ("tween".equals(what.getString("what"))) {

            caption = getString(R.string.range_tween_bg);

            Scene currentScene = SceneManager.getInstance().getCurrentScene();
            // Tweening runs only when at least one frame lies between the two ends: start 2 and
            // end 3 gives 1 and is skipped, while start 2 and end 5 asks tween for 2 frames. Entry
            // i of the result is written to zero-based frame start - 1 + i; entry 0 is skipped, so
            // the start frame keeps its move.
            RangeCallback callback = new RangeCallback() {
                @Override
                public void onRangeSelected(int start, int end) {
                    if (end - start > 1) {
                        PictureMove move1 = scene.getFrameByIndex(start - 1).mBgMove;
                        PictureMove move2 = scene.getFrameByIndex(end - 1).mBgMove;
                        List<PictureMove> gen = PictureMove.tween(move1, move2, end - start - 1);
                        for (int i = 1; i < gen.size(); ++i) {
                            scene.getFrameByIndex(start - 1 + i).mBgMove.set(gen.get(i));
                        }
                    }
                }
            };
            // The suggested range is the current index and the one after it, or the same index
            // twice when the scene is at its end.
            rangeOpsFrag.setup(currentScene,
                    callback,
                    new int[]{scene.getCurrentIndex(), scene.getCurrentIndex() + (scene.isEnd() ? 0 : 1)},
                    caption);
        } else {
            // The default mode stores the chosen range, converted to zero-based, as the scene's
            // active range; gesture updates then reach those frames.
            caption = getString(R.string.range_bw_frames);
            rangeOpsFrag.setup(SceneManager.getInstance().getCurrentScene(),
                    new RangeCallback() {
                        @Override
                        public void onRangeSelected(int start, int end) {
                            scene.setActiveRange(start - 1, end - 1);
                            updateWidgets();
                        }
                    },
                    scene.getActiveRange(), caption);
        }
        rangeOpsFrag.show(getSupportFragmentManager(), "range");

    }

    /**
     * A new background is added only for ACTION_BG, but the widgets are refreshed for any intent
     * this receiver gets.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_BG.equals(intent.getAction())) {
                setupBitmap(intent);
            }
            updateWidgets();
        }
    };

    /**
     * Redraws all three views. When the current frame's background is solid, the reset,
     * apply-to-next and fixed-scale controls are disabled.
     */
    private void updateWidgets() {
        mStickmanView.invalidate();
        mBgView.invalidate();              
        boolean solid = BackgroundData.isSolid(mCurrentScene.currentFrame().getBg());
        mReset.setEnabled(!solid);
        mToAllFrames.setEnabled(!solid);
        mNoScale.setEnabled(!solid);
        mSeekBar.invalidate();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mColorSelectedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mThumbLoadedReceiver);
    }

    private BroadcastReceiver mColorSelectedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (ACTION_PICKED_SOLID.equals(intent.getAction())) {
                setupSolidColor(intent.getIntExtra("color_created", Color.WHITE));
            }
        }
    };

    /**
     * The color becomes an eight-digit ARGB hex string; Color.WHITE gives "#ffffffff". It joins
     * the session list and shows up as a thumbnail, but no frame uses it until that thumbnail is
     * tapped.
     */
    private void setupSolidColor(int color) {
        mBgView.reset();
        mTempBgs.add(String.format("#%08x", color));
        mBgThumbsAdapter.update();
        mBgView.invalidate();
    }

    /**
     * Adds the string only when the bundle exists and holds the key; it always returns true, and
     * the caller ignores the result.
     */
    private boolean setupBitmap(Intent intent) {
        Bundle b = intent.getBundleExtra(EXTRA_BG_BUNDLE);
        if (b != null && b.containsKey(EXTRA_BG_STRING)) {
            mTempBgs.add(b.getString(EXTRA_BG_STRING));
            mBgThumbsAdapter.update();
        }
        mBgView.invalidate();
        return true;
    }

    /**
     * Rebinding lets thumbnails pick up bitmaps that have just entered the cache. The null check
     * covers the adapter not existing yet, since this receiver is registered before the adapter is
     * created.
     */
    private BroadcastReceiver mThumbLoadedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mBgThumbsAdapter != null) {
                mBgThumbsAdapter.notifyDataSetChanged();
            }
        }
    };

    /**
     * The OK button only dismisses the dialog, which is returned already shown.
     */
    private AlertDialog showHint() {

        AlertDialog.Builder helpBuilder = new AlertDialog.Builder(this);

        helpBuilder.setTitle(R.string.hint_bg);
        helpBuilder.setMessage(R.string.hint_bg_long_tap);

        // Add the button
        helpBuilder.setPositiveButton(
                getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });

        AlertDialog helpDialog = helpBuilder.create();
        helpDialog.show();
        return helpDialog;
    }

    @Override
    public void onClick(View v) {

        // Every click, handled or not, ends with a refresh and redraw of the seek bar.
        switch (v.getId()) {
            // sidebar
            case R.id.open_bg_sidebar: {
                mSidebar.setVisibility(View.VISIBLE);
            } break;
            case R.id.close_bg_sidebar: {
                mSidebar.setVisibility(View.GONE);
            } break;
            // sidebar buttons
            case R.id.bg_choose_another: {
                openBgChooser();
                break;
            }
            // Asks for confirmation; on OK every background move in the scene is reset, and the
            // view reloads its matrix from the current frame so the display matches the reset
            // data.
            case R.id.bg_choose_reset: {
                AlertDialog alertDialog;
                AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
                alertBuilder.setTitle(getString(R.string.warning));
                alertBuilder.setMessage(getString(R.string.bg_reset_warning));
                alertBuilder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mCurrentScene.resetBackgroundMoves();
                                mStickmanView.invalidate();
                                mBgView.updateMatrix(mCurrentScene.currentFrame().mBgMove);
                                mBgView.invalidate();
                                mSeekBar.refresh();
                            }
                        });
                alertDialog = alertBuilder.create();
                alertDialog.show();

                break;
            }
            // arrow navigation
            case R.id.btn_back: {
                // onFrameChanged runs only when showPrevious reports a move, so on the first frame
                // nothing happens.
                int oldFrameBack = mCurrentScene.getCurrentIndex();
                if (mCurrentScene.showPrevious()) {
                    mStickmanView.onFrameChanged(oldFrameBack, mCurrentScene.getCurrentIndex());
                }
                break;
            }
            // Before the last frame this steps forward. At the last frame it appends a frame
            // instead; if that succeeds, the seek bar reloads the frame count and the view is told
            // of a change from the index before the current one to the current one.
            case R.id.btn_fwd: {
                if (!mCurrentScene.isEnd()) {
                    int oldFrameNext = mCurrentScene.getCurrentIndex();
                    mCurrentScene.showNext();
                    mStickmanView.onFrameChanged(oldFrameNext, mCurrentScene.getCurrentIndex());
                } else {
                    if (mCurrentScene.addFrame()) {
                        mSeekBar.updateFrames();
                        int i = mCurrentScene.getCurrentIndex();
                            mStickmanView.onFrameChanged(i-1, i);
                    }
                }
                break;
            }
            // Reports success to the caller and closes the screen.
            case R.id.apply: {
                setResult(RESULT_OK);
                finish();
                break;
            }
            default:
                break;
        }
        mSeekBar.refresh();
        mSeekBar.invalidate();
    }

    /**
     * The "bg" tag check keeps a second chooser from opening while one is showing.
     */
    public void openBgChooser() {
        if (getSupportFragmentManager().findFragmentByTag("bg") == null) {
            mChooserFrag = new BgChooserFragment();
            mChooserFrag.show(getSupportFragmentManager(), "bg");
        }
    }

    /**
     * Neither super nor anything else is called, so the framework saves no view or fragment state
     * for this activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // intentionally empty: no instance state is saved
    }

    /**
     * The picker answers with an ACTION_PICKED_SOLID broadcast, which mColorSelectedReceiver turns
     * into a new solid thumbnail.
     */
    public void pickSolidColor() {
        PickerFragment.showPicker(
                getFragmentManager(), ACTION_PICKED_SOLID, 0xff00ffff, true);
    }

    /**
     * The background string comes from the view's tag, set in showContextMenu. Both items carry
     * the same intent, and their ids 1 and 2 are matched in onContextItemSelected; the tweening
     * item is left out for one build type.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        Intent myIntent = new Intent();
        myIntent.putExtra("bgString", v.getTag().toString());
        MenuItem itemRange = menu.add(0, 1, 0, getString(R.string.apply_bg_range));
        itemRange.setIntent(myIntent);
        if (!BuildType.isKDDI()) {
            MenuItem itemTweening = menu.add(0, 2, 0, "Tweening");
            itemTweening.setIntent(myIntent);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Repacks the tagged string into the bundle format that showRangeDialog reads; any other
        // item id shows no dialog, but true is still returned.
        String bgString = item.getIntent().getStringExtra("bgString");
        Bundle b = new Bundle();
        switch (item.getItemId()) {
            case 1:
                b.putString("what", "image");
                b.putString("bg", bgString);
                showRangeDialog(mCurrentScene, b);
                break;
            case 2:
                b.putString("what", "tween");
                b.putString("bg", bgString);
                showRangeDialog(mCurrentScene, b);
                break;
        }
        return true;
    }

    /**
     * Backs the thumbnail list: background strings first, then the add and hint aliases, which use
     * a second view type and an icon instead of a thumbnail.
     */
    private class BgAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * These sentinels must match the literals in getItemViewType; the leading "~" keeps them
         * apart from background strings.
         */
        final String ALIAS_BG = "~add";
        final String ALIAS_HINT = "~hint";

        List<String> mBgs = new LinkedList<String>();

        private BgAdapter() {
            update();
        }

        /**
         * Duplicates collapse through the HashSet, so two frames sharing a background give one
         * thumbnail, but thumbnail order is not kept between updates. The two aliases are always
         * appended last.
         */
        void update() {
            Set<String> bgs = new HashSet<>();
            for (Frame each : mCurrentScene.getFrames()) {
                bgs.add(each.getBg());
            }

            bgs.addAll(mTempBgs);
            mBgs.clear();
            mBgs.addAll(bgs);
            mBgs.add(ALIAS_BG);
            mBgs.add(ALIAS_HINT);

            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            ImageView thumb = new ImageView(BgAnimatorActivity2.this);
            ViewGroup.LayoutParams glp = new ViewGroup.LayoutParams(
                    BackgroundData.THUMB_SIZE + THUMB_PADDING * 2,
                    BackgroundData.THUMB_SIZE + THUMB_PADDING * 2);
            thumb.setLayoutParams(glp);
            int p = THUMB_PADDING;
            thumb.setPadding(p, p, p, p);
            thumb.setBackgroundResource(R.drawable.orange_flash_btn_color);
            if (i == 0) {
                thumb.setScaleType(ImageView.ScaleType.FIT_XY);
            } else {
                thumb.setScaleType(ImageView.ScaleType.CENTER);
            }
            return (i == 0)
                ?  new BgThumbHolder(thumb)
                : new ButtonHolder(thumb);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {

            // When getItemViewType returns 1, the entry is one of the aliases and binds to an icon
            // button; otherwise it is a background string.
            final String str = mBgs.get(i);
            final String bgString = getItem(i);

            if (getItemViewType(i) == 1) {
                final ImageView tv = ((ButtonHolder)viewHolder).mThumb;
                if (ALIAS_BG.equals(str)) {
                    tv.setImageResource(R.drawable.ic_add_white_36dp);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openBgChooser();
                        }
                    });
                } else  if (ALIAS_HINT.equals(str)) {
                    tv.setImageResource(R.drawable.ic_help_outline_white_36dp);
                    tv.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showHint();
                        }
                    });
                }
            } else {
                final ImageView tv = ((BgThumbHolder)viewHolder).mThumb;
                // The cached bitmap may be missing until loading finishes; the thumb-loaded
                // broadcast then rebinds this cell.
                Bitmap bm = BackgroundUtils.sAsyncThumbsCache.get(bgString);
                tv.setImageBitmap(bm);
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The tapped background is assigned to the current frame only, and the
                        // list is rebound.
                        mCurrentScene.currentFrame().setBg(str);
                        BgAdapter.this.notifyDataSetChanged();
                    }
                });
                tv.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        showContextMenu(tv, bgString);
                        return true;
                    }
                });
            }
        }

        /**
         * The tag carries the background string to onCreateContextMenu, which reads it when the
         * menu is built.
         */
        private void showContextMenu(View tv, String bgString) {
            tv.setTag(bgString);
            registerForContextMenu(tv);
            openContextMenu(tv);
        }

        public String getItem(int i) {
            return mBgs.get(i);
        }

        @Override
        public int getItemCount() {
            return mBgs.size();
        }

        /**
         * Returns 1 for the two alias entries and 0 for every real background.
         */
        @Override
        public int getItemViewType(int position) {
            if ("~hint".equals(mBgs.get(position)) || "~add".equals(mBgs.get(position))) {
                return 1;
            }
            return 0;
        }

        /**
         * Both holders wrap a bare ImageView; the class chosen in onCreateViewHolder is the one
         * cast back in onBindViewHolder.
         */
        class BgThumbHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public BgThumbHolder(ImageView itemView) {
                super(itemView);
                mThumb = itemView;
            }
        }

        class ButtonHolder extends RecyclerView.ViewHolder {
            ImageView mThumb;

            public ButtonHolder(ImageView itemView) {
                super(itemView);
                mThumb = itemView;
            }
        }

    }

}
