/*
 * Lets the user finish a cropped picture before it is handed back. It takes the bitmap and outline
 * path left in AppStatic and shows them in the nested ItemPreview, where a seek bar sets the
 * border width and the palette sets the border color. Color picks arrive as local "color_changed"
 * broadcasts, which are handled only between onStart and onStop. Pressing create asks the preview
 * for an Edge, which holds the picture cropped to its bounds and the offset of a horizontal edge
 * line. It packs that Edge with the edge id, sends it as a local broadcast and finishes. When the
 * launching intent carries "edge_bundle", that bundle's length and id are used instead.
 */
package ru.prinoto.stickman.editor2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.fingerpaint.SaveTools;
import ru.prinoto.stickman.editor2.holocolorpicker.PaletteFragment;
import ru.prinoto.stickman.editor2.holocolorpicker.PickerFragment;
import ru.prinoto.stickman.editor2.skeleton.CustomUnitIO;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

/**
 * An activity that adds final details to cropped item: border, style
 *
 */
public class CroppedSetupActivity extends BaseActivity {

    /**
     * Intent extra naming the broadcast action for the result; when it is absent or empty,
     * broadcastResult falls back to "vector_cut".
     */
    public static final String EXTRA_RESULT_ACTION = "extra_result_action";

    private PickerFragment mPickerFragment;
    private PaletteFragment mPaletteFragment;


    private ImageButton mColor;
    private SeekBar mSeekBorder;
    public ItemPreview mPreview;
    private ImageButton mDoCreate;
    private RelativeLayout mColorContainer;

    public Bitmap mCropped;

    public Path mBorderPath;
    /**
     * Id sent back with the result; it stays 0 unless an "edge_bundle" extra is present, and
     * becomes -1 if that bundle has no "edge_id".
     */
    private int mEdgeId;

    /**
     * Divisor for the result bitmap size and the edge padding; at 1 the output keeps screen
     * pixels.
     */
    private static float SCALE = 1f;

    /**
     * Set on the first tap of the color button, so the default border width and color are applied
     * only once.
     */
    private boolean mColorFragUsed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

	    ScrProps.initialize(this);
        UIUtils.basicWindowSetup(this);

        setContentView(R.layout.cut_item_setup);

        mPreview = (ItemPreview) findViewById(R.id.item_preview);
        mCropped = AppStatic.sResult;
        mBorderPath = AppStatic.sResultBorder;
        
        // Without both values there is nothing to preview, so the activity closes before any views
        // are wired.
        if (mCropped == null || mBorderPath == null) {
            finish();
            return;
        }

        mPreview.setData(mCropped, mBorderPath);

        mPickerFragment = new PickerFragment();
        mPaletteFragment = new PaletteFragment();

        getFragmentManager().beginTransaction().add(R.id.color_frag, mPaletteFragment).commit();

        mSeekBorder = (SeekBar) findViewById(R.id.seek_border_width);
        mSeekBorder.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                onWidthChanged(progress);
            }

        });

        mColor = (ImageButton) findViewById(R.id.select_color);
        mColor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                showPalette();
                if (!mColorFragUsed) {
                    // On first use the border goes from width 0 (not drawn) to half the seek bar
                    // range, so a max of 40 gives 20, and turns red so there is a visible border
                    // to recolor.
                    int val = mSeekBorder.getMax() / 2;
                    mSeekBorder.setProgress(val);
                    onWidthChanged(val);
                    onColorChanged(Color.RED, Paint.Style.STROKE);
                }
                mColorFragUsed = true;
            }
        });

        mDoCreate = (ImageButton) findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                broadcastResult();
                finish();
            }
        });

        
        mColorContainer = (RelativeLayout) findViewById(R.id.drawing_settings_container);
        ImageButton cl = (ImageButton) findViewById(R.id.close_brush_sett);
        cl.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mColorContainer.setVisibility(View.GONE);
            }
        });
        
        // Seeds the palette with the preview's starting color, red.
        mPaletteFragment.setCurrentColor(mPreview.mBorderColor);

		// Runs during creation so the edge id and length are in place before create can be
		// pressed.
		if (getIntent().hasExtra("edge_bundle"))
		{
			processEditEdge();	
		}

		mColorContainer.setVisibility(View.GONE);


		Analytics.screenView("croppedsetup");
	}

    private void broadcastResult() {
        String intentAction = getIntent().getStringExtra(EXTRA_RESULT_ACTION);
        if (TextUtils.isEmpty(intentAction)) {
            intentAction = "vector_cut";
        }

        
        // Renders the result synchronously on the UI thread, so the broadcast carries a finished
        // bitmap before finish() runs.
        SaveTools.Edge edge = mPreview.getEdgeResult();
        
        Bundle xtrs = CustomUnitIO.packBonePictureData(edge.mBitmap, null, edge.mXPad, edge.mYPad,
                mEdgeId, edge.mLength);

        Intent data = new Intent(intentAction);
        data.putExtra("edge_bundle", xtrs);

        // A local broadcast reaches only receivers registered in this process for the same action.
        LocalBroadcastManager.getInstance(CroppedSetupActivity.this).sendBroadcast(data);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    /**
     * Applies palette picks to the preview; a missing extra falls back to red.
     */
    private BroadcastReceiver mFragmentsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("color_changed".equals(intent.getAction())) {
                int color = intent.getIntExtra("color_changed_extra", Color.RED);
                onColorChanged(color, Paint.Style.STROKE);
            } 
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction("color_changed");
        LocalBroadcastManager.getInstance(CroppedSetupActivity.this).registerReceiver(
                mFragmentsReceiver, filter);
    }

    @Override
    protected void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(CroppedSetupActivity.this).unregisterReceiver(
                mFragmentsReceiver);
    }

    private void processEditEdge() {
        Bundle xtrs = getIntent().getBundleExtra("edge_bundle");
        // Falls back to 100 when the bundle has no "edge_length", which differs from the preview's
        // own default of 300.
        mPreview.mEdgeLength = xtrs.getInt("edge_length", 100);
        mEdgeId = xtrs.getInt("edge_id", -1);
    }

    public void showPalette() {
        mColorContainer.setVisibility(View.VISIBLE);
    }
    
    @Override
    public void onBackPressed() {
        // The first back press only closes the color panel; a second one leaves the activity.
        if (mColorContainer.getVisibility() == View.VISIBLE) {
            mColorContainer.setVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }
    
    
    public void onWidthChanged(int w) {
        mPreview.mBorderWidth = w;
        mPreview.invalidate();
    }

    /**
     * Only the color is stored; doDraw always draws the border as a stroke.
     */
    public void onColorChanged(int color, Paint.Style usage) {
        mPreview.mBorderColor = color;
        mPreview.invalidate();
    }
    
    /**
     * Draws the cropped bitmap through the inherited mMatrix plus a centering offset over a
     * checkerboard, with a border stroke and a fixed centered edge line, and renders the same
     * content off screen for the result.
     */
    public static class ItemPreview extends PictureMoverView {
    
        private Path mBorderPath;
        private Bitmap mCropped;
        /**
         * Reused by matrix() on every call, so a matrix it returned is overwritten by the next
         * call.
         */
        private Matrix mOpMatrix = new Matrix();
        private Paint mPaint = new Paint();
        private Paint mEdgePaint = new Paint(); 
        private Paint mBgPaint = new Paint();
        private int mBorderWidth = 0;
        private int mBorderColor = Color.RED;
        private int mEdgeLength = 300;
        
        private Path mDimArea = new Path();
        private Paint mDimPaint = new Paint();
        /**
         * Translation that centers the bitmap on screen; setData fills it in.
         */
        private float [] mInitialOffset; {
            mInitialOffset = new float[2];
        };
        
        public ItemPreview(Context context, AttributeSet attrs) {
            super(context, attrs);
            
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeJoin(Paint.Join.ROUND);
            mPaint.setAntiAlias(true);

            // The work area spans the whole screen, so mBmX and mBmY come out 0 and each dim strip
            // below has zero width or height.
            mBmWidth = ScrProps.screenWidth;
            mBmHeight = ScrProps.screenHeight;
            mBmX = (ScrProps.screenWidth - mBmWidth)/2;
            mBmY = (ScrProps.screenHeight - mBmHeight)/2;
            
            mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Path.Direction.CCW);
            mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(0, mBmY + mBmHeight, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);
            mDimArea.addRect(mBmX + mBmWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Path.Direction.CCW);

            mDimPaint.setColor(Color.parseColor("#ff444444"));
            mDimPaint.setStyle(Paint.Style.FILL);
            
            // The tiled checker pattern shows through transparent pixels of the crop.
            android.graphics.Bitmap b = BitmapFactory.decodeResource(getResources(), R.drawable.checkers_weak);
            BitmapShader s = new BitmapShader(b, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
            mBgPaint.setShader(s);
        }

        @Override
        public void commit() {
        }
        
        public void setData(Bitmap bm, Path path) {
            mCropped = bm;
            mBorderPath = path;
            
            // Uses integer division: a 400x300 bitmap on a 1080x1920 screen gets an offset of
            // (340, 810).
            mInitialOffset[0] =  ScrProps.screenWidth / 2 - mCropped.getWidth() / 2;
            mInitialOffset[1] =  ScrProps.screenHeight / 2 - mCropped.getHeight() / 2;
        }
        
        @Override
        public void onDraw(Canvas canvas) {
            canvas.drawColor(Color.WHITE);
            // In the layout editor only white is drawn, because the bitmap and path arrive only
            // through setData at runtime.
            if (!isInEditMode()) {
                canvas.drawPaint(mBgPaint);
                doDraw(canvas, matrix(), true);
                canvas.drawPath(mDimArea, mDimPaint);
            }
        }
           
        private Matrix matrix() {
            // preConcat puts mMatrix before the translation, so bitmap points are moved by mMatrix
            // first and then by the centering offset.
            mOpMatrix.reset();
            mOpMatrix.setTranslate(mInitialOffset[0], mInitialOffset[1]);
            mOpMatrix.preConcat(mMatrix);
            return mOpMatrix;
        }

        private Bitmap makeResultBitmap() {
            // Drawn without the edge line, so the line shapes only the crop bounds and padding,
            // never the pixels.
            Bitmap screenshot = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(screenshot);
            doDraw(c, matrix(), false);

            RectF bb = getResultBB();
            Bitmap res = Bitmap.createBitmap(screenshot, (int)bb.left, (int)bb.top, (int)bb.width(), (int)bb.height());
            // With SCALE at 1 the scaled copy has the same size as the crop.
            res = Bitmap.createScaledBitmap(res, (int)(res.getWidth()/SCALE), (int)(res.getHeight()/SCALE), true);
            
            return res;
        }

        /**
         * Builds the result bitmap together with the edge line offsets relative to its bounds.
         */
        private SaveTools.Edge getEdgeResult() {
            SaveTools.Edge edge = new SaveTools.Edge();

            // The bounds and the line start both use the current view size and matrix, which keeps
            // the pads consistent with the bitmap built next.
            RectF combinedBB = getResultBB();
            Point edgeStart = calcEdgeLineStart();
            
            edge.mBitmap = makeResultBitmap();
            // Example: bounds with left 320 and top 790, and a line start of (390, 960), give pads
            // of (70, 170).
            edge.mXPad = (int) ( (edgeStart.x - combinedBB.left)/SCALE );
            edge.mYPad = (int) ( (edgeStart.y - combinedBB.top)/SCALE );
            edge.mLength = mEdgeLength;

            return edge;
        }
        
        private int mBmWidth, mBmHeight;
        int mBmX, mBmY;
        
        private Bitmap getItemBitmap() {
            Bitmap screenshot = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Bitmap res = Bitmap.createBitmap(screenshot, mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight);
            return res;
        }
        
        /**
         * Example: a 400x300 bitmap with border 20 and an identity mMatrix becomes
         * (-20,-20,420,320), then (320,790,760,1130) after the (340,810) offset; a line starting
         * at (390,960) already lies inside.
         */
        private RectF getResultBB() {
            RectF resultBB = new RectF(0, 0, mCropped.getWidth(), mCropped.getHeight());
            // A negative inset grows the rect by the full border width on each side, which covers
            // the stroke because it extends only half its width beyond the path.
            resultBB.inset(-mBorderWidth, -mBorderWidth);
            // mapRect yields the axis-aligned box of the transformed rect, so a rotated picture
            // gets a larger box.
            matrix().mapRect(resultBB);
            
            Point lineStart = calcEdgeLineStart();
            // Including both line ends makes the crop reach the edge line even when the picture
            // has been moved away from it.
            resultBB.union(lineStart.x, lineStart.y + 1);
            resultBB.union(lineStart.x + mEdgeLength, lineStart.y + 1);
            
            RectF workArea = new RectF(mBmX, mBmY, mBmX + mBmWidth, mBmY + mBmHeight);
            // Clips to the work area; if there is no overlap, intersect returns false and leaves
            // the rect as it was.
            resultBB.intersect(workArea);
            
            return resultBB;
        }

        private void doDraw(Canvas canvas, Matrix m, boolean drawEdge) {
            mPaint.setColor(mBorderColor);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setStyle(Paint.Style.STROKE);
            
            // Working on a copy means closing and transforming never alter the path held in
            // AppStatic.
            Path copy = new Path(mBorderPath);
            copy.close();
            copy.transform(m);

            // A stroke width of 0 would draw a hairline, so width 0 means no border at all.
            if (mBorderWidth != 0) {
                canvas.drawPath(copy, mPaint);
            }
            
            // The bitmap is drawn after the stroke, so it covers the inner half of the border.
            canvas.drawBitmap(mCropped, m, null);
            
            if (drawEdge && mEdgeLength != 0) {
                mEdgePaint.setColor(Color.BLACK);
                mEdgePaint.setStyle(Paint.Style.STROKE);
                mEdgePaint.setStrokeWidth(10);

                Point lineStart = calcEdgeLineStart();
                
                canvas.drawLine(lineStart.x, lineStart.y, lineStart.x + mEdgeLength, lineStart.y,
                        mEdgePaint);
            }
        }
        
        private Point calcEdgeLineStart() {
            // Example: a view 1080 wide with a length of 300 gives x = 390. The line depends only
            // on the view size, so it stays put while the picture moves.
            int x = getWidth() / 2 - mEdgeLength / 2;
            int y = getHeight() / 2;
            
            Point p = new Point(x, y);
            return p;
        }
        
    }
}
