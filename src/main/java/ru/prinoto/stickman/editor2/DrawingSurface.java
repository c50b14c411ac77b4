/*
 * Draws the editor scene on a navigable view and sends touches to the current tool. onDraw picks
 * the canvas matrix: the view matrix normally, or mAdditMat while crop runs. It then paints the
 * grid background, a centred imported bitmap, the commands of the shared CommandsManager and a
 * bone-length guide line. Touches go first to the pinch and double-tap detectors, then
 * single-pointer events reach the inner listener. That listener maps them to scene coordinates and
 * either drives the tool or pans the canvas. crop() renders the scene through a translation into a
 * mask-sized bitmap and cuts the mask's alpha out of it.
 */
package ru.prinoto.stickman.editor2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.Environment;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.widget2.NavigableView;

public class DrawingSurface extends NavigableView {

    /**
     * Set when a pinch ends so the remaining moves and the up of that gesture are not passed to
     * the tool; cleared on the next up or cancel.
     */
    private boolean mStopDrawing;

    public int mSystemBackground = Color.parseColor("#545454");

    private Paint mFramePaint, mClearPaint, mEdgePaint;

    private boolean mCropMode = true;
    private Path mClipPath;
    private int mMaskOffsetX, mMaskOffsetY;

    private ScaleGestureDetector mScaleDetector;
    private SceneScaleGestureListener mGestListener;
    private DrawingSurfaceListener mSimpleListener = new DrawingSurfaceListener();
    private GestureDetector mGestureDetector;
    public OnTouch mOnTouchListener;

    public boolean mMovingCanvas = true;
    public boolean mNoMultitouch = true;
    public boolean mDrawBackground = true;

    private float mLastX = -Float.MIN_VALUE;
    private float mLastY = -Float.MIN_VALUE;

    /**
     * When non-null it replaces the view matrix in onDraw, and only the commands are drawn, not
     * the full manager output.
     */
    public Matrix mAdditMat;

    private float mMatrixData[] = new float[9];

    private Bitmap mBm;

    private CommandsManager mCommandManager = CommandsManager.sInstance;

    public DrawingSurface(Context context, AttributeSet attrSet) {
        super(context, attrSet);
        init();
    }

    public DrawingSurface(Context context) {
        super(context);
        init();
    }

    @Override
    protected void init() {
        super.init();
        mFramePaint = new Paint();
        mFramePaint.setColor(Color.GREEN);
        mFramePaint.setStyle(Paint.Style.STROKE);

        mClearPaint = new Paint();
        mClearPaint.setColor(Color.RED);
        mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        mEdgePaint = new Paint();
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setAntiAlias(true);
        mEdgePaint.setStrokeWidth(3.f);

        mScaleDetector = new ScaleGestureDetector(getContext(), new SceneScaleGestureListener());
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                float[] mxs = new float[]{e.getX(), e.getY()};
                inverseTransform(mxs);
                ToolsManager.getCurrentTool().onDoubleTap(new PointF(mxs[0], mxs[1]));
                return true;
            }
        });

        mMaskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mMaskPaint.setColor(Color.BLACK);
        mMaskPaint.setAlpha(150);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // setMaskBitmap needs screen sizes from ScrProps, so they must be known before the view is
        // built.
        setMaskBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.face_mask, opts));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event, even ones consumed below, so pinch state stays
        // consistent.
        mScaleDetector.onTouchEvent(event);
        if (mGestureDetector.onTouchEvent(event))
            return true;

        float[] mxs = new float[]{event.getX(), event.getY()};

        // With two or more pointers the tool gets nothing and only the pinch detector acts.
        if (event.getPointerCount() < 2) {
            return mSimpleListener.onTouch(this, event);
        } else {
            return false;
        }
    }

    private Bitmap mTop;

    int mScreenShotCount = 0;

    public boolean mMakeScreenshot = false;

    Bitmap pMask;

    @Override
    protected void onDraw(Canvas canvas) {

        if (isInEditMode()) {
            canvas.drawColor(Color.BLUE);
            return;
        }

        // apply matrix only for common drawing (additional matrix
        // is used for cropping, for example)
        if (mAdditMat == null) {
            // Normal path: keeps the inverse matrix current and passes the horizontal scale entry
            // (index 0) to the commands manager.
            canvas.setMatrix(mMatrix);

            mMatrix.invert(mInvertMatrix);
            mMatrix.getValues(mMatrixData);
            mCommandManager.setScaleFactor(mMatrixData[0]);

        } else {
            canvas.setMatrix(mAdditMat);
        }

        // The grid and border are drawn only when the fill colour is transparent; an opaque fill
        // hides them anyway.
        if (mDrawBackground && mCommandManager.getState().getFillColor() == Color.TRANSPARENT) {
            canvas.drawColor(mSystemBackground);
            drawGrid(canvas);
            drawBorder(canvas);
        }
        if (mBm != null) {
            int x = ScrProps.screenWidth / 2 - mBm.getWidth() / 2;
            int y = ScrProps.screenHeight / 2 - mBm.getHeight() / 2;
            canvas.drawBitmap(mBm, x, y, null);
        }

        if (mAdditMat == null) {
            mCommandManager.draw(canvas);
        } else {
            mCommandManager.drawCommandsOnly(canvas);
        }

        if (mMakeScreenshot) {
            // Commands are redrawn into an off-screen screen-sized bitmap and saved as scr0.png,
            // scr1.png and so on in external storage; the flag is cleared so each request gives
            // one file.
            Bitmap overlay = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Bitmap.Config.ARGB_8888);
            Canvas overlayCanvas = new Canvas(overlay);
            mCommandManager.redraw();
            mCommandManager.draw(overlayCanvas);

            File file = new File(Environment.getExternalStorageDirectory(), "scr" + (mScreenShotCount++) + ".png");
            FileOutputStream out;
            try {
                out = new FileOutputStream(file);
                overlay.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
            mMakeScreenshot = false;
        }

        Point[] drawBoneHandle = edgeDrawingPoints();
        if (drawBoneHandle != null) {
            // A 4px black line under a 2px white one gives an outlined guide that shows on light
            // and dark content.
            mEdgePaint.setColor(Color.BLACK);
            mEdgePaint.setStrokeWidth(4.f);
            canvas.drawLine(drawBoneHandle[0].x, drawBoneHandle[0].y, drawBoneHandle[1].x, drawBoneHandle[1].y,
                    mEdgePaint);

            mEdgePaint.setColor(Color.WHITE);
            mEdgePaint.setStrokeWidth(2.f);
            canvas.drawLine(drawBoneHandle[0].x, drawBoneHandle[0].y, drawBoneHandle[1].x, drawBoneHandle[1].y,
                    mEdgePaint);
        }

        // Drawn last with no offset, so it sits on top of everything else.
        if (pMask != null) {
            canvas.drawBitmap(pMask, 0, 0, mFramePaint);
        }
    }

    private void drawBorder(Canvas canvas) {
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setAlpha(32);
        mEdgePaint.setStyle(Paint.Style.STROKE);
        canvas.drawRect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight, mEdgePaint);
    }

    private void drawGrid(Canvas canvas) {
        mEdgePaint.setColor(Color.WHITE);
        mEdgePaint.setAlpha(16);
        float step = 45.f;
        // With screenHeight 800 and step 45: 17 + 1 = 18 horizontal lines at y = 0 … 765.
        int horizNum = (int) (ScrProps.screenHeight / step) + 1;
        float[] pts = new float[horizNum * 4];
        for (int i = 0; i < horizNum; ++i) {
            pts[4 * i] = 0;
            pts[4 * i + 1] = i * step;
            pts[4 * i + 2] = ScrProps.screenWidth;
            pts[4 * i + 3] = i * step;

        }
        canvas.drawLines(pts, mEdgePaint);

        int vertNum = (int) (ScrProps.screenWidth / step) + 1;
        pts = new float[vertNum * 4];
        for (int i = 0; i < vertNum; ++i) {
            pts[4 * i] = i * step;
            pts[4 * i + 1] = 0;
            pts[4 * i + 2] = i * step;
            // Vertical lines stop at the last horizontal line (17 * 45 = 765 for height 800), not
            // at the screen bottom.
            pts[4 * i + 3] = (int) (ScrProps.screenHeight / step) * step;

        }

        canvas.drawLines(pts, mEdgePaint);
    }

    /**
     * Called after every up or cancel of a single-pointer touch.
     */
    public static interface OnTouch {
        public void onUp();
    }

    public Point[] edgeDrawingPoints() {
        // A missing bone or zero length means no guide line.
        int screenLen = mCommandManager.getState().mBone == null
                ? 0 : mCommandManager.getState().mBone.mLength;
        if (screenLen == 0) {
            return null;
        } else {
            Bitmap bm = mCommandManager.mCommandDrawer.mPrimaryBitmap;
            // The segment is centred on the primary bitmap's middle row: width 1080 and length 300
            // give x from 390 to 690.
            int lineFrom = (bm.getWidth() - screenLen) / 2;
            int lineTo = lineFrom + screenLen;
            int y = bm.getHeight() / 2;
            return new Point[]{new Point(lineFrom, y), new Point(lineTo, y)};
        }
    }

    private Bitmap mMask;

    private Paint mMaskPaint;

    /**
     * bm must not be null. Only its alpha is kept; the mask is centred horizontally with its top
     * at one sixth of screen height.
     */
    public void setMaskBitmap(Bitmap bm) {
        mMask = bm.extractAlpha();
        int mwidth = mMask.getWidth();
        int mheight = mMask.getHeight();
        // For a 1080x1920 screen and a 600x800 mask: offset x = 540 - 300 = 240, offset y = 1920 /
        // 6 = 320.
        mMaskOffsetX = ScrProps.screenWidth / 2 - mwidth / 2;
        mMaskOffsetY = ScrProps.screenHeight / 6;


        int width = ScrProps.screenWidth;
        int height = ScrProps.screenHeight;
        // Four rectangles cover the screen outside the mask's bounding box: the band above, the
        // strips left and right, and the band below.
        mClipPath = new Path();
        mClipPath.addRect(0, 0, width, mMaskOffsetY, Path.Direction.CW);
        mClipPath.addRect(0, mMaskOffsetY, mMaskOffsetX, mMaskOffsetY + mheight, Path.Direction.CW);
        mClipPath.addRect(mMaskOffsetX + mwidth, mMaskOffsetY, width, mMaskOffsetY + mheight, Path.Direction.CW);
        mClipPath.addRect(0, mMaskOffsetY + mheight, width, height, Path.Direction.CW);
    }

    public Bitmap crop() {
        mCropMode = true;
        Bitmap.Config conf = Bitmap.Config.ARGB_8888;
        Bitmap squareFace = Bitmap.createBitmap(mMask.getWidth(), mMask.getHeight(), conf);

        Canvas canvasRev = new Canvas(squareFace);

        Matrix m = new Matrix();
        // Shifting by minus the mask offset puts the mask's on-screen area at the bitmap origin,
        // so only that region is captured.
        m.setTranslate(-mMaskOffsetX, -mMaskOffsetY);
        mAdditMat = m;

        canvasRev.setMatrix(m);

        mMaskPaint.setAlpha(0);
        // onDraw sees mAdditMat and takes the commands-only path.
        onDraw(canvasRev);
        mMaskPaint.setAlpha(128);

        int width = mMask.getWidth();
        int height = mMask.getHeight();

        Bitmap face = Bitmap.createBitmap(width, height, conf);
        Canvas canvas = new Canvas(face);

        // The off-screen layer keeps the DST_OUT step from acting on anything but this bitmap.
        int sc = canvas.saveLayer(0, 0, width, height, null, Canvas.ALL_SAVE_FLAG);

        Paint paint = new Paint();
        canvas.drawBitmap(squareFace, 0, 0, paint);

        // cut out the masked area
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(mMask, 0, 0, paint);
        paint.setXfermode(null);

        if (mTop != null) {
            canvas.drawBitmap(mTop, 0, 0, paint);
        }

        canvas.restoreToCount(sc);

        mCropMode = false;
        // Clearing the matrix returns onDraw to the normal view-matrix path.
        mAdditMat = null;
        return face;
    }

    public void setImageBitmap(Bitmap bm) {
        // Only downscales; a bitmap that already fits is kept as it is.
        if (bm != null && (bm.getHeight() > ScrProps.screenHeight || bm.getWidth() > ScrProps.screenWidth)) {
            float coeffh = (float) ScrProps.screenHeight / bm.getHeight();
            float coeffw = (float) ScrProps.screenWidth / bm.getWidth();
            // The smaller ratio keeps aspect and fits both sides: 2000x1000 on a 1080x1920 screen
            // gives min(1.92, 0.54) = 0.54, so 1080x540.
            float coeff = Math.min(coeffh, coeffw);
            mBm = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * coeff), (int) (bm.getHeight() * coeff), true);
            invalidate();
            // The source is recycled only when scaling produced a separate bitmap, so the kept one
            // is never freed.
            if (mBm != bm) {
                bm.recycle();
            }
        } else {
            mBm = bm;
        }

    }

    public Bitmap getImageBitmap() {
        return mBm;
    }

    @Override
    protected float getMultiplier() {
        return 1.0f;
    }

    private class DrawingSurfaceListener implements View.OnTouchListener {

        private boolean mShiftMode = false;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            float cords[] = {event.getX(), event.getY()};
            inverseTransform(cords);

            PointF p = new PointF(cords[0], cords[1]);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // The down point in scene coordinates; pan deltas on later moves are measured
                    // from it, since moves do not update it.
                    mLastX = cords[0];
                    mLastY = cords[1];

                    final boolean handled = ToolsManager.getCurrentTool().handleDown(p);
                    // If the tool declines the down, the whole gesture pans the canvas instead of
                    // drawing.
                    mShiftMode = !handled;
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                    mShiftMode = false;

                    // After a pinch the tool gets no handleUp; the flag is reset so the next
                    // gesture draws again.
                    if (!mStopDrawing) {
                        ToolsManager.getCurrentTool().handleUp(p);
                    }
                    mStopDrawing = false;

                    if (mOnTouchListener != null) {
                        mOnTouchListener.onUp();
                    }
                    break;
                case MotionEvent.ACTION_MOVE:

                    if (!mStopDrawing) {
                        if (mShiftMode) {
                            if (mMovingCanvas) {
                                shift(cords[0] - mLastX, cords[1] - mLastY);
                            }
                        } else {
                            ToolsManager.getCurrentTool().handleMove(p);
                        }
                    } else {
                        // Returns before invalidate, so moves left over from a pinch cause no
                        // redraw.
                        return true;
                    }

                    break;
            }
            invalidate();
            return true;
        }
    }

    private class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

        /**
         * местоположение начала скалирования. идет в пару с mStartScaleMatrix
         */
        float[] mCenter;
        /**
         * матрица состояния в момент начала скалирования. Позволяет плавно
         * скалировать картинку относительно начальной точки
         */
        Matrix mStartScaleMatrix;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            // скалируемся только в случае актуальности текущего значения коэффициента
            float scaleFactor = (float) Math.sqrt(detector.getScaleFactor());

            // Inside (MIN_ZOOM, MAX_ZOOM) any scale is applied. Outside it, only a change back
            // toward the range is applied.
            boolean validScaling = mScaleKoeff < MAX_ZOOM && mScaleKoeff > MIN_ZOOM;
            boolean scalingUp = mScaleKoeff < MIN_ZOOM && scaleFactor > 1.0f;
            boolean scalingDown = mScaleKoeff > MAX_ZOOM && scaleFactor < 1.0f;

            if (validScaling || scalingUp || scalingDown) {
                // Rebuilt from the current focus if a step arrives without a begin having set it.
                if (mCenter == null) {
                    mCenter = new float[2];
                    mCenter[0] = detector.getFocusX();
                    mCenter[1] = detector.getFocusY();
                }
                // The new scale is applied to the matrix and focus saved at begin, so each step
                // works from the starting state.
                simpleScale(mScaleKoeff * scaleFactor, mCenter, mStartScaleMatrix);
            }

            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            // скалируем весь рисунок => никакие тривиальные уже не нужны
            mCommandManager.deleteTrivialCommands();

            // Saves a snapshot of the view matrix taken at the start of the pinch.
            mStartScaleMatrix = new Matrix(mMatrix);

            // копируем массив, а не ссылку
            mCenter = new float[2];
            mCenter[0] = detector.getFocusX();
            mCenter[1] = detector.getFocusY();

            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Blocks the tool for the rest of this touch sequence; the pinch fingers must not
            // leave a stroke.
            mStopDrawing = true;
            mCenter = null;
            mStartScaleMatrix = null;
        }
    }
}
