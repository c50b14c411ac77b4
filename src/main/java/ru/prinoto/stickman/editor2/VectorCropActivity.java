/*
 * Lets the user pick a photo from the camera or gallery, fit it to the screen, and trace a single
 * closed Bezier outline over it, then cuts out the outlined part. onCreate resets the shared
 * command and state singletons, sets up one Bezier command as the outline and launches the photo
 * request. onActivityResult shows the photo through setPhoto. The Done button first calls
 * startOutline, then cropAndSetup. cropAndSetup draws the photo through the background's matrix
 * into a bitmap clipped to the outline, hands it on through AppStatic and opens
 * CroppedSetupActivity.
 */
package ru.prinoto.stickman.editor2;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.utils.Constants;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.widget2.DemoBezier;
import ru.prinoto.stickman.editor2.widget2.Movement;
import ru.prinoto.stickman.editor2.widget2.VectorCropBackground;

/**
 * Cuts a piece out of a photo along a Bezier outline.
 * Input: edge_bundle {edge_length, edge_id, extra_target_dir?}, extra_from_camera, extra_make_face.
 * The photo comes from the camera or the gallery; the user places it, then outlines the piece.
 * The piece goes on to CroppedSetupActivity through AppStatic.sResult / sResultBorder.
 */
public class VectorCropActivity extends BaseActivity {

    /**
     * Boolean extra: when true onCreate asks the camera for a photo, otherwise the gallery.
     */
    public static final String EXTRA_FROM_CAMERA = "extra_from_camera";
    /**
     * Boolean extra: when true cropAndSetup asks CroppedSetupActivity for
     * AppStatic.ACTION_MAKE_FACE.
     */
    public static final String EXTRA_MAKE_FACE = "extra_make_face";
    /**
     * Read from the edge bundle; when present it replaces BitmapUtils.sUtilDir for the whole
     * process.
     */
    public static final String EXTRA_TARGET_DIR = "extra_target_dir";

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    /**
     * PrefUtils key: once cancelled by the demo's Okay button, startOutline no longer shows the
     * demo.
     */
    private static final String DEMO_PREFS = "vector_crop.demo";

    private VectorCropBackground mBackground;
    private DrawingSurface mSurface;
    private DemoBezier mDemo;
    private Button mDone;

    /**
     * Null until onActivityResult delivers a photo; the Done button does nothing while it is null.
     */
    private Bitmap mPhoto;
    /**
     * The only command in the stack, created and committed in onCreate; cropAndSetup reads its
     * curve.
     */
    private BezierCommand mOutline;
    /**
     * False while the user places the photo, true after the first Done press; it decides what Done
     * does next.
     */
    private boolean mOutlining = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The singletons are reset before the layout inflates, so the surface starts from an empty
        // command stack rather than another editor's drawing.
        ScrProps.initialize(this);
        CommandsManager.sInstance.init();
        State.sInstance.initPureStack();
        CommandsManager.sInstance.clear();

        setContentView(R.layout.vector_crop);

        mBackground = (VectorCropBackground) findViewById(R.id.crop_background);
        mSurface = (DrawingSurface) findViewById(R.id.surface);
        // The surface only draws the outline over mBackground; it neither pans nor paints its own
        // background.
        mSurface.mMovingCanvas = false;
        mSurface.mDrawBackground = false;
        mSurface.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        mSurface.mOnTouchListener = new DrawingSurface.OnTouch() {
            @Override
            public void onUp() {
                // a closed outline takes no more points, its points can be moved
                if (mOutline.mCurve.isClosed()) {
                    mOutline.mInitialDrawingMode = false;
                }
            }
        };

        mDemo = (DemoBezier) findViewById(R.id.demo_bezier);
        mDemo.mOkay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrefUtils.cancel(DEMO_PREFS);
                mDemo.setVisibility(View.GONE);
            }
        });

        mDone = (Button) findViewById(R.id.crop_done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPhoto == null) {
                    return;
                }
                if (mOutlining) {
                    cropAndSetup();
                } else {
                    startOutline();
                }
            }
        });

        Bundle xtrs = getIntent().getBundleExtra(State.EXTRA_EDGE_BUNDLE);
        // Without the bundle or the key, sUtilDir keeps whatever value it already had.
        if (xtrs != null && xtrs.getString(EXTRA_TARGET_DIR) != null) {
            BitmapUtils.sUtilDir = new File(xtrs.getString(EXTRA_TARGET_DIR));
        }

        // a single Bezier outline
        BezierTool bezier = (BezierTool) ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
        // The Bezier tool is shared, so leftover curves and flags from another editor are cleared
        // first; single-curve mode keeps the user to this one outline.
        bezier.clear();
        bezier.mAllowCatchingCurves = true;
        bezier.mAllowMoving = true;
        bezier.mAllowClosing = true;
        bezier.mSingleCurveMode = true;
        mOutline = (BezierCommand) bezier.createNewCommand();
        mOutline.mCurve.mFillColor = Color.TRANSPARENT;
        mOutline.mCurve.mStrokeColor = Constants.CROP_BEZIER_COLOR;
        mOutline.mCurve.mControlsColor = Constants.CROP_BEZIER_COLOR;
        bezier.commitNewCommand();

        // Either request ends in onActivityResult, which finishes the activity if no photo comes
        // back.
        if (getIntent().getBooleanExtra(EXTRA_FROM_CAMERA, false)) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            Intent i = new Intent(Intent.ACTION_PICK);
            i.setType("image/*");
            startActivityForResult(i, REQUEST_GALLERY);
        }

        Analytics.screenView("vectorcrop");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bitmap photo = null;
        // The camera returns only the small bitmap in the "data" extra; a gallery pick is decoded
        // down to fit the screen size. A cancelled request, missing data or a failed decode leaves
        // photo null and closes the screen.
        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == REQUEST_CAMERA && data.getExtras() != null) {
                photo = (Bitmap) data.getExtras().get("data");
            } else if (requestCode == REQUEST_GALLERY && data.getData() != null) {
                photo = BitmapUtils.getSafeOptimizedBitmap(this, data.getData(),
                        ScrProps.screenWidth, ScrProps.screenHeight, false);
            }
        }
        if (photo == null) {
            finish();
            return;
        }
        setPhoto(photo);
    }

    /** shows the photo fitted into the screen */
    private void setPhoto(Bitmap photo) {
        mPhoto = photo;
        mBackground.setImageBitmap(photo);

        // Scales by the smaller of the two ratios so the whole photo fits, then centres it. For
        // example, a 2000x1000 photo on a 1080x1920 screen gets scale min(0.54, 1.92) = 0.54 and
        // is drawn at 1080x540, with translate (0, (1920 - 540) / 2 = 690).
        Movement fit = new Movement();
        fit.scale = Math.min((float) ScrProps.screenWidth / photo.getWidth(),
                (float) ScrProps.screenHeight / photo.getHeight());
        fit.translate[0] = (ScrProps.screenWidth - photo.getWidth() * fit.scale) / 2;
        fit.translate[1] = (ScrProps.screenHeight - photo.getHeight() * fit.scale) / 2;
        mBackground.updateMatrix(fit);
        mBackground.invalidate();
    }

    /** the photo stays where the user put it; the touches now draw the outline */
    private void startOutline() {
        mOutlining = true;
        // The surface becomes visible only now, so touches before this go to the background and
        // let the user place the photo.
        mSurface.setVisibility(View.VISIBLE);
        mDone.setText(R.string.vector_ready);
        if (!PrefUtils.isCancelled(DEMO_PREFS)) {
            mDemo.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Cuts what the screen shows inside the outline. The piece goes to AppStatic.sResult and the outline,
     * in the piece's coordinates, to AppStatic.sResultBorder.
     */
    private void cropAndSetup() {
        BezierCurve curve = mOutline.mCurve;
        // A copy of the curve's path, closed here so the clip and bounds cover an area even if the
        // user left the curve open.
        Path outline = new Path(curve.updatePath(true));
        outline.close();
        RectF bounds = new RectF();
        outline.computeBounds(bounds, true);
        Rect crop = new Rect();
        bounds.roundOut(crop);
        // An outline with fewer than three points, or one with an empty bounding box, cannot
        // enclose an area, so a toast is shown and the user stays on the screen.
        if (curve.mPoints.size() < 3 || crop.isEmpty()) {
            Toast.makeText(this, getString(R.string.vector_crop_outline), Toast.LENGTH_SHORT).show();
            return;
        }

        Bitmap result = Bitmap.createBitmap(crop.width(), crop.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(result);
        // The canvas is shifted so that the outline's bounding box starts at 0,0. The clip and the
        // photo, drawn with the background's own matrix, both stay in screen coordinates and land
        // on the same pixels that were visible on screen.
        c.translate(-crop.left, -crop.top);
        c.clipPath(outline);
        c.drawBitmap(mPhoto, mBackground.mMatrix, new Paint(Paint.FILTER_BITMAP_FLAG));
        // The border is moved into the piece's coordinates. For example, with crop at left 100,
        // top 200, a screen point (150, 260) becomes (50, 60).
        outline.offset(-crop.left, -crop.top);

        AppStatic.sResult = result;
        AppStatic.sResultBorder = outline;

        Intent i = new Intent(this, CroppedSetupActivity.class);
        // The incoming edge bundle is passed on unchanged for the next screen.
        i.putExtra(State.EXTRA_EDGE_BUNDLE, getIntent().getBundleExtra(State.EXTRA_EDGE_BUNDLE));
        if (getIntent().getBooleanExtra(EXTRA_MAKE_FACE, false)) {
            i.putExtra(CroppedSetupActivity.EXTRA_RESULT_ACTION, AppStatic.ACTION_MAKE_FACE);
        }
        startActivity(i);
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // intentionally saves no state
    }

    @Override
    protected void onDestroy() {
        // The current tool is the shared Bezier tool set in onCreate; clearing it keeps the
        // outline from appearing in the next editor.
        ToolsManager.getCurrentTool().clear();
        super.onDestroy();
    }
}
