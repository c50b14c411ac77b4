/*
 * Runs a finger-drawing editor that works on either a background or a skeleton bone picture,
 * chosen by the launching intent's action in onCreate. onCreate builds the drawing view, the
 * toggle panels, the seek bars and the color fragment, then restores the last color, width and
 * opacity from default shared preferences. The tool methods mostly switch the draw view's mode and
 * paint. Local broadcasts bring fragment color choices, background colors and vector cuts back
 * into the activity, and a state-change broadcast re-binds the picture to the view. Apply saves
 * either a zipped background, returned as a result intent carrying its path and name, or the bone
 * picture, and then finishes.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;
import com.lansatro.commons.utils.ui.FullscreenHint;
import com.lansatro.fingerpaint.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import ru.prinoto.stickman.editor2.BaseActivity;
import ru.prinoto.stickman.editor2.VectorCropActivity;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;

/**
 *  Output params for a background: 
 *  - path
 *  - name
 */
public class FingerPaint extends BaseActivity {

	/**
	 * Tool strip from the layout; onCreate gives it a back-reference to this activity and calls
	 * init on it again after each vector cut.
	 */
	private ControlsWidget mControls;
	private FingerDrawView mDrawView;

	private RelativeLayout mColorContainer;
	private FrameLayout mStatesContainer;
	private ImageButton mToggleBrushSettings;
	private ImageButton mToggleStatesSettings;
	private FullscreenHint mHint;

	/**
	 * True in both background modes; doCreate uses it to pick between saving a background and
	 * saving the bone picture. The draw view keeps its own copy of the flag.
	 */
	boolean mBackground;

	public static final String EXTRA_EDGE_BUNDLE = "edge_bundle";

	public static final String EXTRA_BONEPIC_LENGTH = "edge_length";

	public static final String EXTRA_BONEPIC_ID = "edge_id";

	public static final String EXTRA_TEMP_DIR = "temp_dir";

	public static final String EXTRA_ONION_PATH = "onion_path";
	
	public static final String EXTRA_META = "meta";

	/**
	 * Key and action for colors sent by broadcastColorSelected; they are only handled between
	 * onStart and onStop.
	 */
	public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";

	public static final String ACTION_COLOR_CHANGED = "color_changed";

	public static final String EXTRA_EDIT_BG_PATH = "edit_bg_path";

	public static final String EXTRA_EDIT_BG_NAME = "edit_bg_name";

	public static final String ACTION_EDIT_BG = "edit_bg";

	public static final String ACTION_NEW_BG = "new_bg";

	public static final String EXTRA_BG_COLOR = "bg_color_extra";

	public static final String ACTION_BG_COLOR = "bg_color";

	public static final String ACTION_VECTOR_CUT = "vector_cut";

	/**
	 * EXTRA_PATH and EXTRA_BM_PATH share the key "path": one is read from a vector-cut bundle, the
	 * other is written into the background result.
	 */
	public static final String EXTRA_PATH = "path";

	public static final String EXTRA_YPAD = "ypad";

	public static final String EXTRA_XPAD = "xpad";

	public static final String ACTION_EDIT_PICTURE = "edit_picture";

	public static final String ACTION_NEW_PICTURE = "new_picture";

	public static final String ACTION_STATE_CHANGED = "pic_state_changed";

	public static final String EXTRA_BM_PATH = "path";

	public static final String CURRENT_BRUSH_OFFSET = "last_brush_offset";

    private static final String CURRENT_COLOR_PREFS = "last_color";

    private static final String CURRENT_WIDTH_PREFS = "last_width";
    
    private static final String CURRENT_OPACITY_PREFS = "last_opacity";

	public static final String EXTRA_NAME = "name";

	public static final String EXTRA_BG = "draw_bg";

	public static final String EXTRA_PICTURE_ARCHIVE_MANIFEST = "pic_archive_manifest";

	public static final String EXTRA_PICTURE_ARCHIVE = "pic_archive";

	public static final String EXTRA_SVG_PATH = "svg_path";

	private LinearLayout mPaletteContainer;

	private PaletteFragment mPaletteFragment;
	
	private PickerFragment mPickerFragment;

	private SeekBar mSeekBorder;
	
	private SeekBar mSeekOpacity;

	/**
	 * Copy of mBonePicture.mId, passed to the crop activity in onClickCut.
	 */
	private int mBonePictureId;

	private BonePicture mBonePicture;

	private StatesFragment mStatesFragment;

	/**
	 * Set by the onClick* tool methods; updateBrushPanel hides the palette and opacity controls
	 * only for ERASE.
	 */
	public enum DRAW_MODE {
		BRUSH, FILL, ERASE, SQUARE, CIRCLE, LINE, MOVE, BITMAP, CPICKER
	};

	/**
	 * Opaque value taken from the launching intent and echoed back unchanged in a background
	 * result.
	 */
	private String mMeta;

	private SharedPreferences mPrefs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ScrProps.initialize(this);
		UIUtils.basicWindowSetup(this);

		// If inflation fails, the activity finishes before any receiver is registered or any view
		// is looked up.
		try {
			setContentView(R.layout.fingerpaint);
		} catch (Throwable e) {
			e.printStackTrace();
			finish();
			return;
		}

        // These two receivers live from here until onDestroy, unlike the color receiver, which is
        // tied to onStart and onStop.
        IntentFilter messageFilter = new IntentFilter();
        messageFilter.addAction(ACTION_BG_COLOR);
        messageFilter.addAction(ACTION_VECTOR_CUT);
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, messageFilter);
        LocalBroadcastManager.getInstance(this).registerReceiver(mStateReceiver, new IntentFilter(
                ACTION_STATE_CHANGED));

		mDrawView = new FingerDrawView(this);

		FrameLayout frame = (FrameLayout) findViewById(R.id.raster_frame);
		FrameLayout.LayoutParams pars = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		frame.addView(mDrawView, pars);

		mControls = (ControlsWidget) findViewById(R.id.finger_controls);
		mControls.mFingerpaint = this;

		mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
		mPaletteContainer = (LinearLayout) findViewById(R.id.palette_cont);
		mStatesContainer = (FrameLayout) findViewById(R.id.states_cont);
		
		mToggleBrushSettings = (ImageButton) findViewById(R.id.toggle_brush_sett);
		mToggleBrushSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opening one panel first closes the other, so at most one is visible;
				// updateBrushPanel then matches the panel's controls to the current mode.
				final boolean open = (mColorContainer.getVisibility() == View.GONE);
                if(open) {
                    toggleStatesPanel(false);
                    toggleBrushPanel(true);
                    updateBrushPanel();
                } else {
                    toggleBrushPanel(false);
                }
			}
		});
		mToggleStatesSettings = (ImageButton) findViewById(R.id.toggle_states_sett);
		mToggleStatesSettings.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
                boolean toOpen = (mStatesContainer.getVisibility() == View.GONE);
                if(toOpen) {
                    toggleBrushPanel(false);
                    toggleStatesPanel(true);
                } else {
                    toggleStatesPanel(false);
                }
			}

		});

		mHint = (FullscreenHint) findViewById(R.id.fs_hint);

		// states fragment
		mStatesFragment = new StatesFragment();

		try {
            // Any action that is missing or unknown is treated as a new background. An exception
            // from any branch, such as a missing picture bundle, finishes the activity.
            if(ACTION_NEW_PICTURE.equals(getIntent().getAction())) {
                processNewPicture();
            } else if(ACTION_EDIT_PICTURE.equals(getIntent().getAction())) {
                processEditPicture(getIntent().getExtras());
            } else if(ACTION_EDIT_BG.equals(getIntent().getAction())) {
                processEditBg();
            } else if(ACTION_NEW_BG.equals(getIntent().getAction())) {
                processNewBg();
            } else {
                processNewBg();
            }
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
			
		getFragmentManager().beginTransaction().add(R.id.states_cont, mStatesFragment).commit();

		if (getIntent().hasExtra(EXTRA_TEMP_DIR)) {
			// Overrides the static utility directory; doCreateBg later puts new background zips
			// there.
			BitmapUtils.sUtilDir = new File(getIntent().getStringExtra(EXTRA_TEMP_DIR));
		}
		
		mMeta = getIntent().getStringExtra(EXTRA_META);

		// color choice frag

		mPaletteFragment = new PaletteFragment();
		// Only the palette fragment is attached here; the picker is created but not added.
		mPickerFragment = new PickerFragment();
		getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

		mSeekBorder = (SeekBar) findViewById(R.id.seek_brush_width);
		mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Also fires for the programmatic setProgress below. Width is persisted only when
                // the user lets go, in onStopTrackingTouch.
                onWidthChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // While the thumb is dragged, the draw view shows a labelled demo stroke so the
                // user can preview the change.
                mDrawView.mDemoText = getString(R.string.brush_size);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_WIDTH_PREFS, seekBar.getProgress()).apply();
            }
        });

        mSeekOpacity = (SeekBar) findViewById(R.id.seek_brush_opacity);
        mSeekOpacity.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onOpacityChanged(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mDrawView.mDemoText = getString(R.string.brush_opacity);
                mDrawView.mDrawDemoLine = true;
                mDrawView.invalidate();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mDrawView.mDrawDemoLine = false;
                mDrawView.invalidate();
                mPrefs.edit().putInt(CURRENT_OPACITY_PREFS, seekBar.getProgress()).apply();
            }
        });

		mControls.init();

		// color
		mPrefs = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
		// Falls back to an orange when no color has been saved yet.
		int color = mPrefs.getInt(CURRENT_COLOR_PREFS, Color.parseColor("#ff9a10"));
		mPaletteFragment.setCurrentColor(color);
		onColorChanged(color);

		// brush width
        int syncedWidth = mPrefs.getInt(CURRENT_WIDTH_PREFS, mSeekBorder.getMax() / 3);
        mSeekBorder.setProgress(syncedWidth);
        // Called explicitly because setProgress reports nothing when the progress is already at
        // that value, and the width would then never reach the view.
        onWidthChanged(syncedWidth);

        // opacity
        int syncedOpacity = mPrefs.getInt(CURRENT_OPACITY_PREFS, mSeekOpacity.getMax());
        mSeekOpacity.setProgress(syncedOpacity);
        onOpacityChanged(syncedOpacity);

		// brush offset
		int offset = mPrefs.getInt(CURRENT_BRUSH_OFFSET, 0);
		mDrawView.mBrushOffset = offset;

		// Both panels start closed, which also gives the toggle buttons their closed colors.
		toggleBrushPanel(false);
        toggleStatesPanel(false);

        Analytics.screenView("fingerpaint");

        if(!PrefUtils.isCancelled("fingerpaint.tools")) {
            if(PrefUtils.increment("fingerpaint.tools") == 3) {
                // TODO trigger some hint, advice
            }
        }
	}

    @Override
    protected void onStart() {
        super.onStart();

        // Color broadcasts from the fragments are handled only while the activity is started.
        IntentFilter fragmentsMessageFilter = new IntentFilter();
        fragmentsMessageFilter.addAction(ACTION_COLOR_CHANGED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mFragmentsReceiver, fragmentsMessageFilter);

    }

    @Override
    protected void onStop() {
        super.onStop();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mFragmentsReceiver);
    }

    private void processNewBg() {
		// A blank canvas with background controls shown; the states toggle is hidden because
		// backgrounds have no states.
		mBackground = true;
		mDrawView.mBackground = true;
		mDrawView.setFullInitialBitmap(null);
		mControls.mHideBg = false;
		mToggleStatesSettings.setVisibility(View.GONE);
	}

	private void processEditBg() throws Exception {

		mBackground = true;
		mDrawView.mBackground = true;

        mToggleStatesSettings.setVisibility(View.GONE);

        String edit = getIntent().getStringExtra(EXTRA_EDIT_BG_PATH);
        // An empty path means a new background with a fresh command history. Otherwise the archive
        // is opened as raster (bitmap shown, background controls hidden) or as SVG (commands
        // replayed). An archive with neither entry loads nothing.
        if (TextUtils.isEmpty(edit)) { // new bg
            mControls.mHideBg = false;
            mDrawView.setHistory(new CommandsQueue());
            mDrawView.setFullInitialBitmap(null);
        } else { // edit
            File srcBg = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
            String raster = rasterEntry(srcBg.getAbsolutePath());
            if (raster != null) {
                Bitmap toEdit = ZipUtils.getBitmap(srcBg, raster);
                mDrawView.setFullInitialBitmap(toEdit);
                mControls.mHideBg = true;
            } else if (ZipUtils.hasFile(srcBg.getAbsolutePath(), "bg.svg")) {
                ByteArrayOutputStream abos = ZipUtils.fetchFileAsByteArray(srcBg.getAbsolutePath(), "bg.svg");
                CommandsQueue history = SVGHelper.readCommandsFromString(abos.toString("UTF-8"));
                // the first path is the background rectangle that getBgResult() put under the drawing
                if (history.mList.peekFirst() instanceof PathCommand) {
                    mDrawView.updateBgColor(((PathCommand) history.mList.removeFirst()).mBezierCurve.mFillColor);
                }
                mDrawView.setHistory(history);
                mControls.mHideBg = false;
            }
        }
	}

	/** The raster picture of a background archive: bg.jpg (a photo) or bg.png (saved here); null for a vector one */
	private static String rasterEntry(String zip) throws IOException {
		// SVG takes precedence, so an archive holding both bg.svg and a bitmap counts as vector.
		if (ZipUtils.hasFile(zip, "bg.svg")) {
			return null;
		}
		// bg.jpg is checked before bg.png.
		return ZipUtils.hasFile(zip, "bg.jpg") ? "bg.jpg" : ZipUtils.hasFile(zip, "bg.png") ? "bg.png" : null;
	}

	private void processEditPicture(Bundle xtrs) throws Exception {
		// The nested bundle reuses the key EXTRA_PICTURE_ARCHIVE for the archive path inside it.
		// The edge length defaults to 100 before it is scaled into view units.
		Bundle pictureData = xtrs.getBundle(EXTRA_PICTURE_ARCHIVE);

		String path = pictureData.getString(EXTRA_PICTURE_ARCHIVE);
		String manifest = pictureData.getString(EXTRA_PICTURE_ARCHIVE_MANIFEST);
		int edgeLen = (int) (pictureData.getInt(EXTRA_BONEPIC_LENGTH, 100) * FingerDrawView.SCALE);
		int boneId = pictureData.getInt(FingerPaint.EXTRA_BONEPIC_ID, 0);

		mBonePicture = new BonePicture();
		CustomUnitIO.unpackBonePictureData(mBonePicture, manifest, path);
		mBonePicture.mId = boneId;
		mDrawView.mEdgeLength = edgeLen;
		mControls.mHideBg = true;

		mBonePictureId = boneId;

		// The working bitmap is cleared before the unpacked picture is bound to the view and to
		// the states fragment, and the first state is selected.
		mDrawView.clearWorkingBitmap();
		mDrawView.setPicture(mBonePicture);
		mStatesFragment.setPicture(mBonePicture);
		mStatesFragment.selectState(mBonePicture.firstState());
		Bundle onionBundle = xtrs.getBundle(EXTRA_ONION_PATH);
		// The onion skin is optional and is ignored if it fails to decode. It is scaled by SCALE
		// and placed 300 scaled units left of and above the edge start. With SCALE 1 and an edge
		// start of (500,400), it lands at (200,100).
		if(onionBundle != null) {
		    Bitmap bm = BitmapFactory.decodeFile(onionBundle.getString("path"));
		    if(bm != null) {
		        bm = Bitmap.createScaledBitmap(bm, (int)(bm.getWidth()*FingerDrawView.SCALE), (int)(bm.getHeight()*FingerDrawView.SCALE), true);
	            final Point edgeStart = mDrawView.calcEdgeLineStart();
		        mDrawView.setFullInitialBitmap(bm, (int)(edgeStart.x-300*FingerDrawView.SCALE), (int)(edgeStart.y-300*FingerDrawView.SCALE));
		    }
		    
		}
	}

	private void processNewPicture() {
		// Reads from the activity intent rather than from passed extras. A new picture starts with
		// one frame. A missing length makes Bundle.getInt return 0, so the edge length is 0.
		Bundle pictureData = getIntent().getBundleExtra(EXTRA_PICTURE_ARCHIVE);
		mBonePicture = new BonePicture();
		mBonePicture.mId = pictureData.getInt(FingerPaint.EXTRA_BONEPIC_ID);
		mBonePictureId = mBonePicture.mId;
		mBonePicture.addFrame();
		mDrawView.setPicture(mBonePicture);
		mStatesFragment.setPicture(mBonePicture);
		mDrawView.mEdgeLength = (int) (pictureData.getInt(EXTRA_BONEPIC_LENGTH) * FingerDrawView.SCALE);
		mControls.mHideBg = true;
	}

	private void processVectorCut(Bundle xtrs) {
		String path = xtrs.getString(EXTRA_PATH);
		// A missing or empty path is ignored. Padding is negated, so the cut bitmap moves up and
		// left: xpad 20 and ypad 10 give an offset of (-20,-10).
		if (!TextUtils.isEmpty(path)) {
			Bitmap bm = BitmapFactory.decodeFile(path);
			int xoffset = -xtrs.getInt(EXTRA_XPAD, 0);
			int yoffset = -xtrs.getInt(EXTRA_YPAD, 0);
			mDrawView.addBitmapCommand(bm, xoffset, yoffset);
		}
	}

	public void onClickEraseAll() {
		mDrawView.eraseAllCommand();
	}

	public void onClickBg() {
		// The picker starts from the brush color and tags its result with ACTION_BG_COLOR, so the
		// chosen color arrives in mMessageReceiver as "color_created".
		PickerFragment.showPicker(getFragmentManager(), ACTION_BG_COLOR, mDrawView.mBrushColor, true);
	}

	public void onClickFill() {
		// Drawing tools reset the paint to the brush color. The picker, erase and move tools leave
		// the paint alone, and move does not refresh the brush panel.
		mDrawView.mMode = DRAW_MODE.FILL;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
	}

	public void onClickBrush() {
		mDrawView.mMode = DRAW_MODE.BRUSH;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
	}

	public void onClickColorPicker() {
		mDrawView.mMode = DRAW_MODE.CPICKER;
        updateBrushPanel();
	}

	public void onClickErase() {
        mDrawView.mMode = DRAW_MODE.ERASE;
        updateBrushPanel();
	}

	public void onClickMove() {
		mDrawView.mMode = DRAW_MODE.MOVE;
	}

	public void onClickSquare() {
		mDrawView.mMode = DRAW_MODE.SQUARE;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
	}

	public void onClickCircle() {
		mDrawView.mMode = DRAW_MODE.CIRCLE;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
	}

	public void onClickLine() {
		mDrawView.mMode = DRAW_MODE.LINE;
		mDrawView.mPaint.setColor(mDrawView.mBrushColor);
        updateBrushPanel();
	}

	public void onClickApply() {
		doCreate();
	}

	public void onClickUndo() {
		mDrawView.undo();
	}

	public void onClickCut() {
		// Started without requesting a result; the cut is expected back as an ACTION_VECTOR_CUT
		// broadcast carrying the EXTRA_EDGE_BUNDLE key.
		Intent i = new Intent(this, VectorCropActivity.class);
		Bundle xtrs = new Bundle();
		xtrs.putInt(EXTRA_BONEPIC_LENGTH, mDrawView.mEdgeLength);
		xtrs.putInt(EXTRA_BONEPIC_ID, mBonePictureId);
		i.putExtra(EXTRA_EDGE_BUNDLE, xtrs);
		startActivity(i);
	}

	private void doCreate() {
		Intent data = null;
		// A background yields a result intent, or null after a save error. A bone picture is saved
		// in place and returns RESULT_OK with no data.
		if (mBackground) {
			data = doCreateBg();
		} else {
		    SaveTools.saveBonePicture(mBonePicture, mDrawView.mEdgeLength, mBonePicture.mId);
		}

		if (data != null) {
			setResult(RESULT_OK, data);
			if(!TextUtils.isEmpty(mMeta)) {
			    data.putExtra(EXTRA_META, mMeta);
			}
		} else if (!mBackground) {
			setResult(RESULT_OK);
		} else {
			// A failed background save returns without finishing, so the drawing stays open and
			// the user can apply again.
			return;
		}

        finish();
    }

	private Intent doCreateBg() {
		try {
			final String name;
			final File dst;
			SaveTools.Bg bg;
			// An edit writes back into the same archive under its original name. The raster flag,
			// and its negation, follow whether that archive held a raster entry.
			boolean gonnaEdit = !TextUtils.isEmpty(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
			if (gonnaEdit) {
				name = getIntent().getStringExtra(EXTRA_EDIT_BG_NAME);
				dst = new File(getIntent().getStringExtra(EXTRA_EDIT_BG_PATH));
				boolean rasterMode = rasterEntry(dst.getAbsolutePath()) != null;
				bg = mDrawView.getBgResult(rasterMode, !rasterMode);
			} else {
				// A new background is named by the current millisecond count and zipped into the
				// utility directory.
				name = System.currentTimeMillis() + "";
				bg = mDrawView.getBgResult(false, true);
				dst = new File(BitmapUtils.sUtilDir, name + ".zip");
			}

			SaveTools.saveStickmanBg(bg, dst);
			Intent intent = new Intent();
			intent.putExtra(EXTRA_BM_PATH, dst.getAbsolutePath());
			intent.putExtra(EXTRA_NAME, name);
			return intent;
		} catch(IOException e1) {
			Toast.makeText(this, getString(R.string.save_error), Toast.LENGTH_SHORT).show();
			e1.printStackTrace();
			return null;
		}
	}

	public void setBrushOffset(int val) {
		mDrawView.mBrushOffset = val;
	}

	public void onOpacityChanged(int opacity) {
	    mDrawView.mBrushOpacity = opacity;
	    // The progress goes straight into Paint.setAlpha, which works on the 0 to 255 scale.
	    mDrawView.mPaint.setAlpha(opacity);
	    mDrawView.invalidate();
	}
	
    public void onWidthChanged(int width) {
        // Progress maps to width as (p+2)*1.2 cut to an int, so progress 0 gives 2 and progress 10
        // gives 14; the width is never below 2 for non-negative progress.
        mDrawView.mBrushWidth = (int) ((width + 2) * 1.2);
        mDrawView.mPaint.setStrokeWidth(mDrawView.mBrushWidth);
        mDrawView.invalidate();
    }

	public void onColorChanged(int color) {
		mDrawView.mBrushColor = color;
		mDrawView.mPaint.setColor(color);
		mDrawView.invalidate();
		
		// Every color change is persisted at once, unlike width and opacity, which are saved only
		// when a seek bar is released.
		mPrefs.edit().putInt(CURRENT_COLOR_PREFS, color).apply();
	}

	public void updateBrushPanel() {
		// Color and opacity are not offered while erasing.
		if (mDrawView.mMode == DRAW_MODE.ERASE) {
			mPaletteContainer.setVisibility(View.GONE);
            mSeekOpacity.setVisibility(View.GONE);
		} else {
			mPaletteContainer.setVisibility(View.VISIBLE);
            mSeekOpacity.setVisibility(View.VISIBLE);
		}
	}

	public void toggleBrushPanel(boolean on) {
	    // The button turns dark grey while its panel is open and goes back to its orange (brush)
	    // or green (states) color when closed.
	    mToggleBrushSettings.setBackgroundColor(on ? getResources().getColor(R.color.dark_grey) : getResources().getColor(
	            R.color.bright_orange));
	    mColorContainer.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	public void toggleStatesPanel(boolean on) {
	    mToggleStatesSettings.setBackgroundColor(on ? getResources().getColor(R.color.dark_grey) : getResources().getColor(
	            R.color.bright_green));
	    mStatesContainer.setVisibility(on ? View.VISIBLE : View.GONE);
	}

	private String doSaveBg(String dir, Bitmap bitmap) throws FileNotFoundException {
		// Writes the full PNG and a thumbnail named after the same "bg" plus millisecond stem,
		// recycles both bitmaps, and returns the stem without an extension.
		Bitmap thumb = makeThumb(bitmap);

		String name = "bg" + System.currentTimeMillis();
		File cf = new File(dir, name + ".png");
		File ct = new File(dir, "thumb_" + name + ".png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(cf));
		bitmap.recycle();
		thumb.compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(ct));
		thumb.recycle();

		return name;
	}

	private static Bitmap makeThumb(Bitmap src) {
		final int THUMB_SIZE = 256;

		// Takes a centered 256-pixel square with no scaling; a 1024x768 source gives the crop
		// origin (384,256).
		int x = (src.getWidth() - THUMB_SIZE) / 2;
		int y = (src.getHeight() - THUMB_SIZE) / 2;

		return Bitmap.createBitmap(src, x, y, THUMB_SIZE, THUMB_SIZE);
	}

	@Override
	public void onBackPressed() {
		// Back closes the first open layer in this order: the hint, then the brush panel (which
		// also closes states), then the controls. Only when none are open does it leave the
		// activity.
		if (mHint.getVisibility() == View.VISIBLE) {
			mHint.hide();
        } else if(mColorContainer.getVisibility() == View.VISIBLE) {
            toggleBrushPanel(false);
            toggleStatesPanel(false);
		} else {
			if (mControls.isOpen()) {
				mControls.close();
			} else {
				super.onBackPressed();
			}
		}

	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // After a cut is inserted, the controls are re-initialised. A background color
            // defaults to white if the extra is missing.
            if (ACTION_VECTOR_CUT.equals(intent.getAction())) {
                Bundle xtrs = intent.getBundleExtra(FingerPaint.EXTRA_EDGE_BUNDLE);
                processVectorCut(xtrs);
                mControls.init();
                Analytics.event("ui", "vector_cut", "");
            } else if (ACTION_BG_COLOR.equals(intent.getAction())) {
                final int color = intent.getIntExtra("color_created", Color.WHITE);
                mDrawView.updateBgColor(color);
                Analytics.event("ui", "bg_color", Integer.toHexString(color));
            }
        }
    };

    private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(FingerPaint.ACTION_COLOR_CHANGED.equals(intent.getAction())) {
                int color = intent.getIntExtra(EXTRA_COLOR_CHANGED, Color.RED);
                onColorChanged(color);
                // Picking a color while in move mode switches the tool strip and the view to the
                // brush, so the new color is usable at once.
                if (mDrawView.mMode == DRAW_MODE.MOVE) {
                    mControls.setBrushMode();
                    onClickBrush();
                }
                Analytics.event("ui", "brush_color", Integer.toHexString(color));
            }
        }
    };

    private BroadcastReceiver mStateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Re-binds the picture after a state change, such as the frame deletion in
            // onContextItemSelected.
            mDrawView.setPicture(mBonePicture);
        }
    };
	
	@Override
	protected void onDestroy() {
	    // Only the lifetime receivers are removed here; the color receiver was already removed in
	    // onStop.
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
	    LocalBroadcastManager.getInstance(this).unregisterReceiver(mStateReceiver);
		super.onDestroy();
	}

	/**
	 * Static and sent through the static context, so fragments can report a color without a
	 * reference to the activity. It is delivered only while a FingerPaint is started.
	 */
	public static void broadcastColorSelected(int color) {
	    Intent i = new Intent(ACTION_COLOR_CHANGED);
	    i.putExtra(EXTRA_COLOR_CHANGED, color);
        LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
	}
	
	public void triggerHint() {
			int[] loc = new int[2];
			View anchor = mControls.findViewById(R.id.tools_string);

			// Half the anchor's height is added to both x and y to aim at its center. An
			// 80-pixel-high anchor at (10,500) points the hint at (50,540).
			final int size = anchor.getHeight() / 2;
			anchor.getLocationOnScreen(loc);
			loc[0] += size;
			loc[1] += size;
			mHint.show(loc);
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Intent info = new Intent();
		// The clicked view's tag must be an Integer state index; it travels in the menu item's
		// intent to onContextItemSelected.
		info.putExtra("state", ((Integer) v.getTag()).intValue());
		MenuItem delItem = menu.add(0, 1, 0, getString(R.string.delete));
		delItem.setIntent(info);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int state = item.getIntent().getIntExtra("state", 0);
		switch (item.getItemId()) {

		case 1: {
			// Deletes the frame, refreshes the states list, then broadcasts ACTION_STATE_CHANGED
			// so mStateReceiver re-binds the picture to the draw view. The method returns true for
			// any item id.
			mBonePicture.deleteFrame(state);
			mStatesFragment.update();
            Intent intent = new Intent(ACTION_STATE_CHANGED);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
			break;
		}
		}
		return true;
	}
}
