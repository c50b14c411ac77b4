/*
 * Turns touch input into drawing commands over a screen-sized working bitmap and shows them with
 * dim, base-line, demo and crosshair overlays. A touch down starts a BezierCurve, moves reshape it
 * according to mMode, and lift sets its stroke and fill colours, wraps it in a PathCommand or
 * EraseCommand, draws it once into the working bitmap and queues it shifted by the base-line
 * start, so stored coordinates are relative to that point. update() rebuilds the working bitmap by
 * clearing it and replaying the onion image and every queued command with that offset added back,
 * so any change to the queue must be followed by update(). onDraw only composites the cached
 * bitmap, the in-progress curve and the overlays. Results leave the view as a cropped bitmap, a
 * thumbnail or a cloned command queue moved back to screen coordinates.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.Path.Direction;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Shader.TileMode;
import android.graphics.Typeface;
import android.support.v4.content.LocalBroadcastManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.lansatro.commons.utils.EnvUtils;
import com.lansatro.commons.utils.GraphicUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

import java.util.Iterator;

import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.fingerpaint.SaveTools.Bg;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.skeleton.BonePicture;
import ru.prinoto.stickman.editor2.skeleton.BonePicture.PictureFrame;
import ru.prinoto.stickman.editor2.skeleton.EditView;
import ru.prinoto.stickman.utils.MathUtils;
import ru.prinoto.stickman.editor2.tools.points.BezierControl;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint.PROP;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.widget2.Movement;
import ru.prinoto.stickman.editor2.widget2.PictureMoverView;

/**
 * Finger drawing view: records strokes and shapes as commands and renders them
 * into a working bitmap.
 */
public class FingerDrawView extends PictureMoverView {

    /**
     * Minimum movement in pixels along either axis before onTouchMove changes the curve; smaller
     * moves are ignored and the last accepted point stays, so a slow drag accumulates until it
     * crosses 3 px.
     */
    private static final float TOUCH_TOLERANCE = 3;

    /**
     * Factor applied to both dimensions and to the padding of the bitmap given to
     * setEdgeInitialBitmap; e.g. a 100x50 bitmap with padding 10,5 becomes 200x100 stored at
     * -20,-10. It is public and mutable, so changing it affects later calls.
     */
    public static float SCALE = 2.0f;
    public static int MAX_BRUSH_OFFSET = EnvUtils.isTablet() ? 180 : 120;
    /**
     * Scratch rectangle for layer bounds and demo-text placement in onDraw; it is static, so every
     * instance shares it, and each use fills it before reading it.
     */
    private static RectF mOpsRectF = new RectF();
	
	/**
	 * Fill colour of the frame outside the drawing rectangle; onDraw briefly switches mDimPaint to
	 * white for the demo backdrop and then restores this value.
	 */
	private static final int DIM = Color.parseColor("#ff444444");
	
	/**
	 * Size of the drawing rectangle from setupWorkingAreas; with mBmX and mBmY it sets the crop in
	 * getBitmapResult and the centre used by calcEdgeLineStart.
	 */
	private int mAreaHeight;
	private int mAreaWidth;
	
	/**
	 * Pale reference image set by the three-argument setFullInitialBitmap. It is drawn under the
	 * queued commands on every rebuild but kept out of the queue, so undo does not remove it, yet
	 * it does appear in the working bitmap that exports and colour picking read.
	 */
	private BitmapCommand mOnionCommand;
	
	/**
	 * Top-left of the drawing rectangle in screen coordinates; fullScreenResult clamps both to
	 * non-negative.
	 */
	int mBmX;
	int mBmY;
	
	/**
	 * Current tool: decides how moves shape the curve, how onDraw previews it and which colours it
	 * keeps on lift. MOVE hands touches to the superclass transform handling and CPICKER picks a
	 * colour instead of drawing.
	 */
	FingerPaint.DRAW_MODE mMode = FingerPaint.DRAW_MODE.BRUSH;
	
	/**
	 * Four rectangles around the drawing rectangle, rebuilt by setupWorkingAreas and filled with
	 * DIM unless mFullScreen is set.
	 */
	private Path mDimArea = new Path();
	
    private Paint mBitmapPaint = new Paint(Paint.DITHER_FLAG);
    /**
     * Shared brush paint. onDraw resets its colour and alpha from the mode every frame and
     * onTouchUp and the double-tap handler read that colour, so a committed figure carries the
     * brush opacity as the alpha of its colour.
     */
    Paint mPaint = new Paint();
    private Paint mDimPaint = new Paint();
    private Paint mEdgePaint = new Paint();
    private Paint mTextPaint = new Paint();
    /**
     * Copy of mPaint carrying the brush opacity, used as the layer paint so a semi-transparent
     * shape is composited once as a whole.
     */
    private Paint mLayerAlphaPaint = new Paint();
	
	/**
	 * When true, onDraw skips the dim frame.
	 */
	private boolean mFullScreen = false;
	
	/**
	 * Background colour: canvas fill in background mode, erase brush colour, thumbnail fill and
	 * colour of the background rectangle added to exported vectors.
	 */
	int mBgColor = Color.WHITE;
	int mBrushColor = Color.RED;
	float mBrushWidth = 30f;
	int mBrushOpacity = 255;
    /**
     * Subtracted from every touch y in down and move so the drawn point sits above the finger;
     * e.g. a touch at y=500 with offset 120 draws at 380.
     */
    int mBrushOffset = 0;

    /**
     * Repeating tile swapped into mPaint only while the demo stroke is drawn in ERASE mode, then
     * removed.
     */
    private Shader mCheckersShader;

    public CommandsQueue mCommandsQueue = new CommandsQueue();
	
    /**
     * Last accepted touch point after the brush offset; Float.MIN_VALUE in both marks no touch in
     * progress and hides the crosshair in onDraw.
     */
    private float mX = Float.MIN_VALUE;
    private float mY = Float.MIN_VALUE;
    /**
     * Touch-down point: anchor for LINE, CIRCLE and SQUARE shapes and start of the length check on
     * lift.
     */
    private float mStartX;
    private float mStartY;
    
    /**
     * Sample S-curve centred on screen, drawn with the current brush when mDrawDemoLine is set;
     * mBrushDemoDim is its bounds padded by 50 px and painted white behind it.
     */
    private Path mBrushDemo = new Path();
    private Path mBrushDemoDim = new Path();
    
    public boolean mDrawDemoLine = false;
	/**
	 * True while editing a background: the canvas is filled with mBgColor, the base line is hidden
	 * and getBitmapResult returns a bitmap even with an empty queue.
	 */
	boolean mBackground = false;
	/**
	 * Length of the horizontal base line centred in the drawing rectangle; its left end is the
	 * origin of every stored command coordinate. Zero hides the line.
	 */
	int mEdgeLength = 300;
	public String mDemoText = "";
	
	/**
	 * Curve being drawn; null when no touch is active and during MOVE or CPICKER touches.
	 */
	private BezierCurve mCurrentCurve;
    /**
     * Screen-sized cache of all committed commands; the bitmap is created on the first
     * clearWorkingBitmap and afterwards reused by erasing it to transparent.
     */
    private Canvas mWorkingBitmapCanvas;
    private Bitmap mWorkingBitmap;
    private GestureDetector mGestureDetector;
    private PathMeasure mPathMeasure = new PathMeasure();
	
	public FingerDrawView(Context c) {
		super(c);
		init();
	}
	
	public FingerDrawView(Context c, AttributeSet set) {
		super(c);
		init();
	}
	
	/**
	 * Sets up paints, loads the checkers tile, computes the working areas, wires the superclass
	 * transform listener to move, scale and rotate every queued command, and installs a double-tap
	 * detector used in FILL mode. The canvas must exist before any clearWorkingBitmap call binds
	 * the bitmap to it.
	 */
	@Override
	public void init() {
		super.init();
		
		mBitmapPaint = new Paint(Paint.DITHER_FLAG);
        
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(Color.RED);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);
        
        mDimPaint.setColor(DIM);
        mDimPaint.setStyle(Paint.Style.FILL);
        
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.checkers);
        mCheckersShader = new BitmapShader(bitmap, TileMode.REPEAT, Shader.TileMode.REPEAT);

        mTextPaint.setTextSize(EnvUtils.isTablet() ? 50 : 30);
        mTextPaint.setColor(getContext().getResources().getColor(R.color.medium_grey));
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);
        
        mEdgePaint.setAntiAlias(true);

        mWorkingBitmapCanvas = new Canvas();
        setupWorkingAreas();
        
        setOnTransformListener(new OnTransformListener() {
			
			@Override
			public void onStart() {
			}
			
			@Override
			public void onScale(float newScale) {
			}

			@Override
			public void onRotate(float newRotate) {
			}

			// Only the delta callbacks act: each changes the stored command coordinates and
			// rebuilds the bitmap, so the view itself is never transformed.
			@Override
			public void onMoveDif(float[] newTranslate) {
		        FingerDrawView.this.moveEverything(newTranslate[0], newTranslate[1]);
			}

			@Override
			public void onScaleDif(float scaleDif) {
				FingerDrawView.this.scaleEverything(scaleDif);
			}

			@Override
			public void onRotateDif(float rotateDif) {
		        rotateEverything(rotateDif);
			}

			@Override
			public void onFinish(Movement last) {
			}
		});
                
        // A double tap in FILL mode recolours the topmost figure under the finger. The tap point
        // is shifted by the base-line start because stored commands are relative to it. The
        // handler returns true for every double tap, so onTouchEvent consumes that event in any
        // mode.
        mGestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (mMode == FingerPaint.DRAW_MODE.FILL) {
                    // find figure under the finger
                    Point offset = calcEdgeLineStart();
                    ICommand comm = findCommandAtPoint(e.getX() - offset.x, e.getY() - offset.y);
                    // Exact class check: only plain PathCommand objects are recoloured, not
                    // subclasses. Closed curves get a new fill, open ones a new stroke.
                    if (comm != null && comm.getClass() == PathCommand.class) {
                        PathCommand pc = (PathCommand) comm;
                        if (pc.mBezierCurve.isClosed()) {
                            // The colour is whatever onDraw last set, including the brush opacity
                            // as alpha.
                            pc.mBezierCurve.mFillColor = mPaint.getColor();
                        } else {
                            pc.mBezierCurve.mStrokeColor = mPaint.getColor();
                        }
                        update();
                    }

                }
                return true;
            }
        });
	}

    /**
     * Walks the queue from newest to oldest so the figure drawn last wins; x and y must already be
     * relative to the base-line start. Returns null when no path contains the point.
     */
    private ICommand findCommandAtPoint(float x, float y) {
        Iterator<ICommand> it = mCommandsQueue.mList.descendingIterator();
        while (it.hasNext()) {
            ICommand comm = it.next();
            if (!(comm instanceof EraseCommand) && comm instanceof PathCommand) {
                PathCommand command = ((PathCommand) comm);
                if (command.mBezierCurve.containsExact(x, y)) {
                    return command;
                }
            }
        }
        return null;
    }

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
        setupWorkingAreas();
	}
    /**
     * Computes the drawing rectangle, its position, the dim frame around it and the demo curve,
     * all from the screen size in ScrProps.
     */
    public void setupWorkingAreas() {
        // find drawing rectangle {width, height} for particular scale and padding
        mDimArea.reset();

        // With pxPad 0 both offsets are 0, so the area equals the screen and the four dim
        // rectangles are empty; e.g. a 1080x1920 screen gives a 1080x1920 area at 0,0. offsetY is
        // divided by the aspect ratio, so a non-zero pad would keep the area's proportions.
        if (mBackground) {
            float pxPad = 0;
            float scrRatio = 1.0f * ScrProps.screenWidth / ScrProps.screenHeight;
            float offsetX = pxPad;
            float offsetY = pxPad / scrRatio;
            mAreaWidth = (int) (ScrProps.screenWidth - 2 * offsetX);
            mAreaHeight = (int) (ScrProps.screenHeight - 2 * offsetY);
            // 4 rects around
            mDimArea.addRect(0, 0, ScrProps.screenWidth, offsetY, Direction.CCW);
            mDimArea.addRect(0, 0, offsetX, ScrProps.screenHeight, Direction.CCW);
            mDimArea.addRect(0, offsetY + mAreaHeight, ScrProps.screenWidth, ScrProps.screenHeight, Direction.CCW);
            mDimArea.addRect(offsetX + mAreaWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Direction.CCW);
            mBmX = (int) offsetX;
            mBmY = (int) offsetY;
        } else {
            // The area also fills the screen here, so mBmY = (H - H)/2 = 0 and every dim rectangle
            // has zero size.
            mAreaWidth = ScrProps.screenWidth + 0 + 0;
            mAreaHeight = ScrProps.screenHeight;
            mBmX = 0;
            mBmY = (ScrProps.screenHeight - mAreaHeight)/2;

            mDimArea.addRect(0, 0, ScrProps.screenWidth, mBmY, Direction.CCW); // upper
            mDimArea.addRect(0, 0, mBmX, ScrProps.screenHeight, Direction.CCW); // left
            mDimArea.addRect(0, mBmY+mAreaHeight, ScrProps.screenWidth, ScrProps.screenHeight, Direction.CCW); // down
            mDimArea.addRect(mBmX + mAreaWidth, 0, ScrProps.screenWidth, ScrProps.screenHeight, Direction.CCW); // right
        }
        // настроим рисунок-пример
        mBrushDemo.reset();
        // The demo curve spans three units wide and is centred at mid-screen; e.g. phone unit 75
        // on a 1080-wide screen runs from x=427.5 to 652.5.
        int unit;
        if (EnvUtils.isTablet()) {
            unit = 150;
        } else {
            unit = 75;
        }
        // Starts at the origin of the reset path; the Matrix then moves it into place.
        mBrushDemo.cubicTo(unit, -unit, unit*2, unit, unit*3, 0); // s-like curve
        Matrix transf = new Matrix();
        transf.setTranslate(ScrProps.screenWidth/2 - 3*unit/2f, ScrProps.screenHeight/2);
        mBrushDemo.transform(transf);
        // настроим затемнение
        RectF bb = new RectF();
        mBrushDemo.computeBounds(bb, false);
        int padding = 50;
        bb.left -= padding;
        bb.top -= padding;
        bb.right += padding;
        bb.bottom += padding;
        mBrushDemoDim.reset();
        mBrushDemoDim.addRect(bb, Direction.CCW);
    }

	@Override
	public void onDraw(Canvas canvas) {

        if (isInEditMode()) {
            return;
        }

		// Outside background mode a fixed light grey shows behind the transparent working bitmap.
		canvas.drawColor(mBackground ? mBgColor : Color.parseColor("#e0e0e0"));
		
		// готовое все
		canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint);

		//
		// Текущая линия в 'буфере'
        // сначала параметры кисти выставляем в соответствии с текущим цветом и режимом
        if (mMode == DRAW_MODE.ERASE) {
            mPaint.setColor(mBgColor);
            mPaint.setAlpha(255);
        } else {
            mPaint.setColor(mBrushColor);
            mPaint.setAlpha(mBrushOpacity);
        }
        // потом применяем их к рисованию
        Path path = null;
        if (mCurrentCurve != null) {

            mCurrentCurve.updatePath(false);
            path = mCurrentCurve.getPath();

            switch (mMode) {
                case ERASE:
                case BRUSH:
                case LINE:
                    mPaint.setStyle(Style.STROKE);
                    canvas.drawPath(path, mPaint);
                    break;
                case CIRCLE:
                    mPaint.setStyle(Style.FILL);
                    canvas.drawPath(path, mPaint);
                    break;
                case SQUARE:
                case FILL:
                    // if opacity isn't full, figure should be drawn in layer
                    if (mBrushOpacity != 255) {
                        mPaint.setAlpha(255);
                        mLayerAlphaPaint.set(mPaint);
                        mLayerAlphaPaint.setAlpha(mBrushOpacity);
                        path.computeBounds(mOpsRectF, false);
                        mOpsRectF.inset(-mPaint.getStrokeWidth(), -mPaint.getStrokeWidth()); // to handle stroked with pt larger than bounds
                        canvas.saveLayer(mOpsRectF, mLayerAlphaPaint, Canvas.HAS_ALPHA_LAYER_SAVE_FLAG);
                        mPaint.setStyle(Style.FILL);
                        canvas.drawPath(path, mPaint);
                        if (mMode == DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Style.STROKE);
                            canvas.drawPath(path, mPaint);
                        }
                        canvas.restore();
                        // Restores the brush alpha, because the paint's colour is read again when
                        // the figure is committed.
                        mPaint.setAlpha(mBrushOpacity);
                    } else {
                        mPaint.setStyle(Style.FILL);
                        canvas.drawPath(path, mPaint);
                        if (mMode == DRAW_MODE.SQUARE) {
                            mPaint.setStyle(Style.STROKE);
                            canvas.drawPath(path, mPaint);
                        }
                    }

                    break;
            }
        }

        if (!mFullScreen) {
            canvas.drawPath(mDimArea, mDimPaint);
        }

        // Линия основания объекта
        if (!mBackground && mEdgeLength != 0) {
            mEdgePaint.setColor(EditView.COLOR_NODE_COMMON);
            mEdgePaint.setAlpha(255);
            mEdgePaint.setStyle(Style.STROKE);
            mEdgePaint.setStrokeWidth(10);
            Point lineStart = calcEdgeLineStart();
            canvas.drawLine(lineStart.x, lineStart.y, lineStart.x + mEdgeLength, lineStart.y, mEdgePaint);
            mEdgePaint.setStyle(Style.FILL);
        }

        // The white backdrop borrows mDimPaint and DIM is restored right away so the dim frame
        // keeps its colour next frame. The text is centred over the curve bounds, 10 px below
        // their top.
        if (mDrawDemoLine) {
            mDimPaint.setColor(Color.WHITE);
            canvas.drawPath(mBrushDemoDim, mDimPaint);
            mDimPaint.setColor(DIM);
            if (mMode == DRAW_MODE.ERASE) {
                mPaint.setShader(mCheckersShader);
            }
            mPaint.setStyle(Style.STROKE);
            canvas.drawPath(mBrushDemo, mPaint);
            mPaint.setShader(null);
            mBrushDemo.computeBounds(mOpsRectF, true);
            canvas.drawText(mDemoText, mOpsRectF.left + (mOpsRectF.width() - mTextPaint.measureText(mDemoText))/2, mOpsRectF.top+10, mTextPaint);
        }

        // точка (место нажатия) (да, она должна быть ПОВЕРХ затемнения)
        if (mX != Float.MIN_VALUE && mY != Float.MIN_VALUE && path != null) {
            mPathMeasure.setPath(path, false);
            // The crosshair fades as the curve grows: alpha = 255 - 2 x length, clamped at 0; e.g.
            // a 50 px curve gives 155, and from 127.5 px on it is fully transparent.
            int precMarkerOpacity = (int) (255 - mPathMeasure.getLength() * 2);
            if (precMarkerOpacity < 0) {
                precMarkerOpacity = 0;
            }
            mEdgePaint.setStrokeWidth(3);
            mEdgePaint.setAlpha(precMarkerOpacity);
            mEdgePaint.setStyle(Style.STROKE);
            int xdist = 10;
            int ydist = 10;
            canvas.drawLine(mX - xdist, mY, xdist + mX, mY, mEdgePaint);
            canvas.drawLine(mX, mY - ydist, mX, ydist + mY, mEdgePaint);
        }

	}

	/**
	 * Left end of the base line: centred in the drawing rectangle minus half its length, at
	 * mid-height. E.g. mBmX 0, width 1080, length 300, mBmY 0, height 1920 gives (390, 960). Every
	 * stored command is relative to this point, so changing mEdgeLength or the area changes where
	 * stored commands land on screen.
	 */
	public Point calcEdgeLineStart() {
		int x = mBmX + mAreaWidth/2 - mEdgeLength/2;
		int y = mBmY + mAreaHeight/2;
		return new Point(x, y);
	}

    /**
     * Applies the brush offset, records start and last point, and starts an empty curve except in
     * MOVE and CPICKER modes. Freehand curves get their first point only on the first accepted
     * move.
     */
    private void onTouchDown(float x, float y) {

        y = y - mBrushOffset;
        mX = x;
        mY = y;
        mStartX = mX;
        mStartY = mY;

        if (mMode == DRAW_MODE.MOVE || mMode == DRAW_MODE.CPICKER) {
            mCurrentCurve = null;
        } else {
            mCurrentCurve = new BezierCurve();
        }
    }

    /**
     * LINE, CIRCLE and SQUARE clear and rebuild the curve from the start point on each accepted
     * move, while freehand modes append one point per move.
     */
    private void onTouchMove(float x, float y) {

        y = y - mBrushOffset;
        float dx = x - mX;
        float dy = y - mY;

        // No curve exists during MOVE or CPICKER touches, so those moves stop here.
        if (mCurrentCurve == null) {
            return;
        }

        if (Math.abs(dx) >= TOUCH_TOLERANCE || Math.abs(dy) >= TOUCH_TOLERANCE) {
            switch (mMode) {
                case BRUSH:
                case ERASE:
                case FILL:
                    mCurrentCurve.addPoint(new BezierPoint(x, y));
                    break;
                case LINE:
                    mCurrentCurve.clear();
                    mCurrentCurve.addPoint(new BezierPoint(mStartX, mStartY));
                    mCurrentCurve.addPoint(new BezierPoint(x, y));
                    break;
                case CIRCLE:
                    mCurrentCurve.clear();
                    // The radius is the horizontal drag distance only. Each of the four points
                    // gets tangent handles 0.5522847 x radius away; e.g. radius 100 puts the
                    // handles 55.23 px from each point.
                    final float radius = Math.abs(mStartX - x);
                    final float MAGIC = 0.5522847f * radius;
                    BezierPoint pRight = new BezierPoint(mStartX + radius, mStartY);
                    pRight.mControl1 = new BezierControl(pRight, pRight.x, pRight.y + MAGIC);
                    pRight.mControl2 = new BezierControl(pRight, pRight.x, pRight.y - MAGIC);
                    BezierPoint pTop = new BezierPoint(mStartX, mStartY - radius);
                    pTop.mControl1 = new BezierControl(pTop, pTop.x + MAGIC, pTop.y);
                    pTop.mControl2 = new BezierControl(pTop, pTop.x - MAGIC, pTop.y);
                    BezierPoint pLeft = new BezierPoint(mStartX - radius, mStartY);
                    pLeft.mControl1 = new BezierControl(pLeft, pLeft.x, pLeft.y - MAGIC);
                    pLeft.mControl2 = new BezierControl(pLeft, pLeft.x, pLeft.y + MAGIC);
                    BezierPoint pBottom = new BezierPoint(mStartX, mStartY + radius);
                    pBottom.mControl1 = new BezierControl(pBottom, pBottom.x - MAGIC, pBottom.y);
                    pBottom.mControl2 = new BezierControl(pBottom, pBottom.x + MAGIC, pBottom.y);

                    mCurrentCurve.addPoint(pRight);
                    mCurrentCurve.addPoint(pTop);
                    mCurrentCurve.addPoint(pLeft);
                    mCurrentCurve.addPoint(pBottom);
                    mCurrentCurve.setClosed(true);
                    break;
                case SQUARE:
                    // Axis-aligned rectangle with corners from the start point to the current
                    // point, in order round the edge.
                    mCurrentCurve.clear();
                    mCurrentCurve.addPoint(new BezierPoint(mStartX, mStartY));
                    mCurrentCurve.addPoint(new BezierPoint(x, mStartY));
                    mCurrentCurve.addPoint(new BezierPoint(x, y));
                    mCurrentCurve.addPoint(new BezierPoint(mStartX, y));
                    mCurrentCurve.setClosed(true);
                    break;
                case MOVE:
                    moveEverything(dx, dy);
                    break;
            }

            // Only accepted moves advance the last point, so jitter below the tolerance
            // accumulates.
            mX = x;
            mY = y;
        }
    }

    /**
     * Short or trivial gestures count as taps, which in CPICKER mode pick a colour; longer ones
     * are finalised into a command, drawn once into the working bitmap and queued. Touch state is
     * reset at the end in every case.
     */
    private void onTouchUp(float x, float y) {

        if (mCurrentCurve == null || mCurrentCurve.isTrivial() || MathUtils.getLength(mStartX, mStartY, x, y) <= 0.1) {
            // Uses the raw touch point without the brush offset and reads the working bitmap, so
            // only committed drawings and the onion image can be picked, not the background fill;
            // transparent pixels send nothing. The colour leaves as a local broadcast.
            if (mMode == DRAW_MODE.CPICKER && x >= 0 && y >= 0
                    && x < mWorkingBitmap.getWidth() && y < mWorkingBitmap.getHeight()) {
                int picked = mWorkingBitmap.getPixel((int) x, (int) y);
                if (picked != Color.TRANSPARENT) {
                    Intent i = new Intent("color_created_broadcast");
                    i.putExtra("color_created", picked);
                    LocalBroadcastManager.getInstance(StaticContextHolder.mCtx).sendBroadcast(i);
                }
            }
        } else {
            if (mMode == DRAW_MODE.BRUSH) {
                // Only freehand brush strokes are smoothed.
                mCurrentCurve.smooth();
            }
            BezierPoint lastPoint = mCurrentCurve.getLastPoint();
            lastPoint.mProp = PROP.END;
            mCurrentCurve.setClosed(mMode == DRAW_MODE.SQUARE || mMode == DRAW_MODE.FILL || mMode == DRAW_MODE.CIRCLE);
            // SQUARE is stroked and filled, CIRCLE and FILL only filled, the others only stroked;
            // the colour from mPaint carries the brush alpha set in onDraw.
            final boolean hasStroke = mMode == DRAW_MODE.BRUSH || mMode == DRAW_MODE.LINE || mMode == DRAW_MODE.SQUARE || mMode == DRAW_MODE.ERASE;
            final boolean hasFill = mMode == DRAW_MODE.CIRCLE || mMode == DRAW_MODE.FILL || mMode == DRAW_MODE.SQUARE;
            mCurrentCurve.mStrokeWidth = hasStroke ? mPaint.getStrokeWidth() : 0;
            mCurrentCurve.mStrokeColor = hasStroke ? mPaint.getColor() : Color.TRANSPARENT;
            mCurrentCurve.mFillColor = hasFill ? mPaint.getColor() : Color.TRANSPARENT;
            ICommand command;
            if (mMode == DRAW_MODE.ERASE) {
                command = new EraseCommand(mCurrentCurve);
            } else {
                command = new PathCommand(mCurrentCurve, mMode);
            }
            // Drawn at screen coordinates with a null offset before the coordinates are shifted,
            // so the cache matches the preview without a full rebuild.
            command.draw(mWorkingBitmapCanvas, null); // render to 'buffer'

            // ВНИМАНИЕ, устанавливаются смещения, ОТНОСИТЕЛЬНО позиции edge бэкграунда.
            final int[] offset = new int[]{calcEdgeLineStart().x, calcEdgeLineStart().y};
            // E.g. with a base-line start of (390,960), a point at (500,1000) is stored as
            // (110,40).
            command.offset(-offset[0], -offset[1]);    // обратный offset (при отрисовке будет + offset[0], + offset[1])
            mCommandsQueue.add(command);
        }

        mCurrentCurve = null;
        mX = Float.MIN_VALUE;
        mY = Float.MIN_VALUE;
    }

    /**
     * Shifts stored coordinates and rebuilds the cache; called by the transform listener.
     */
    private void moveEverything(float dx, float dy) {

		// сдвиг всех фигур
		mCommandsQueue.moveCommands(dx, dy);
		
		update();
	}
	
	private void rotateEverything(float da) {
		
		// поворот всех фигур
		mCommandsQueue.rotateCommands(da, new float[]{0,0});
		
		update();
		
	}
	
	private void scaleEverything(float ds) {
		
		// масштабирование всех фигур
		mCommandsQueue.scaleCommands(ds, new float[]{0,0});
				
		update();
		
	}
	
	/**
	 * Only invalidates; the working bitmap is not rebuilt.
	 */
	void updateBgColor(int color) {
		mBgColor = color;
		invalidate();
	}

    /**
     * Returns true only when something was undone and the queue is still non-empty; undoing the
     * last command rebuilds the cache but returns false.
     */
    public boolean undo() {
        boolean changed = false;
        if (mCommandsQueue.undo()) {
            update();
            if (mCommandsQueue.size() != 0) {
                changed = true;
            }
        }
        return changed;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
		if (mMode == DRAW_MODE.MOVE) {
			return super.onTouchEvent(event);
		}
		
		float x = event.getX();
		float y = event.getY();

        boolean doDraw = true;
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
                onTouchDown(x, y);
                invalidate();
                break;
			case MotionEvent.ACTION_MOVE:
                onTouchMove(x, y);
                invalidate();
                break;
			case MotionEvent.ACTION_UP:
                onTouchUp(x, y);
                invalidate();
                break;
		}
		
		return doDraw;
	}

	@Override
	public void commit() {
	}
	
	/**
	 * Returns null outside background mode when the queue is empty; otherwise renders the full
	 * screen and crops the drawing rectangle at mBmX, mBmY.
	 */
	public Bitmap getBitmapResult() {
		Bitmap result = null;
		
		boolean noDrawings = mCommandsQueue == null || mCommandsQueue.size() == 0;
		if (!mBackground && noDrawings) {
			result = null;
		} else {
			// 1) Просто создадим битмап нужного размера
			// и отрисуемся в него (ow..)
			Bitmap res = fullScreenResult(Config.ARGB_8888);
			
			result = Bitmap.createBitmap(res, mBmX, mBmY, mAreaWidth, mAreaHeight);
		}
		
		return result;
	}
	
    private Bitmap fullScreenResult(Bitmap.Config cfg) {

        // The background colour is painted only in background mode, so figure exports keep
        // transparency; mBmX and mBmY are clamped in place before the crop uses them.
        Bitmap res = Bitmap.createBitmap(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight(), cfg);

        mBmX = mBmX <= 0 ? 0 : mBmX;
        mBmY = mBmY > 0 ? mBmY : 0;

        // а) экран (если это фон)
        Canvas canvas = new Canvas(res);
        if (mBackground) {
            canvas.drawColor(mBgColor);
        }

        // б) буфер
        canvas.drawBitmap(mWorkingBitmap, 0, 0, mBitmapPaint); // the working bitmap is already in screen coordinates

        return res;
    }
	
	
	/**
	 * Fills the returned object with an optional cropped bitmap, a thumbnail and an optional
	 * vector copy of the queue.
	 */
	public Bg getBgResult(boolean includeBitmap, boolean includeVector) {
		Bg img = new Bg();
		
		if (includeBitmap) {
			img.mBitmap = getBitmapResult();
		}

        // Rebuilds the cache so the thumbnail reflects the current queue.
        update(); // перерисуем
		
		// thumbnail
		float scale = (float) Bg.THUMB_SIZE[0]/ Math.min(mWorkingBitmap.getWidth(), mWorkingBitmap.getHeight());
		Matrix m = new Matrix();
		m.setScale(scale, scale);
		
		img.mThumb = Bitmap.createBitmap(Bg.THUMB_SIZE[0], Bg.THUMB_SIZE[1], Config.ARGB_8888);
        final Canvas thumbCanvas = new Canvas(img.mThumb);
        thumbCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG));
        img.mThumb.eraseColor(mBgColor);
		thumbCanvas.drawBitmap(mWorkingBitmap, m, null);

        //  вектор
        if (includeVector) {
            // копируем все команды и смещаем их к началу линии основания
            img.mCommands = mCommandsQueue.clone();
            // Adding the base-line start turns the clone's stored coordinates back into screen
            // coordinates.
            img.mCommands.moveCommands(calcEdgeLineStart().x,
                    calcEdgeLineStart().y);

            // создаем бэкграунд
            BezierCurve bgRect = new BezierCurve();
            int w = mWorkingBitmap.getWidth();
            int h = mWorkingBitmap.getHeight();
            bgRect.addPoint(new BezierPoint(0, 0));
            bgRect.addPoint(new BezierPoint(w, 0));
            bgRect.addPoint(new BezierPoint(w, h));
            bgRect.addPoint(new BezierPoint(0, h));
            bgRect.setClosed(true);
            bgRect.mFillColor = mBgColor;
            bgRect.mStrokeColor = mBgColor;
            PathCommand bgComm = new PathCommand(bgRect, DRAW_MODE.FILL);
            img.mCommands.mList.add(0, bgComm);
        }

		return img;
	}

	
	/**
	 * Draws the onion image first unless noOnion is set, at its own coordinates, then every queued
	 * command shifted by the base-line start.
	 */
	private void drawCurrentCommands(Canvas canvas, boolean noOnion) {
		if (!noOnion && mOnionCommand != null) {
			mOnionCommand.draw(canvas, null);
		}
        final int[] offset = new int[]{calcEdgeLineStart().x, calcEdgeLineStart().y};
        drawCommands(canvas, offset, mCommandsQueue);
    }
	
	/**
	 * Draws in list order, oldest first, so later commands paint over earlier ones.
	 */
	public static void drawCommands(Canvas canvas, final int[] offset, CommandsQueue commands) {
        for (ICommand comm : commands.mList) {
            comm.draw(canvas, offset); // with edge line offset
        }
	}

    /**
     * The offsets are stored as given and shifted by the base-line start when drawn.
     */
    public void addBitmapCommand(Bitmap bm, int xoffset, int yoffset) {
        BitmapCommand bmComm = new BitmapCommand(bm, xoffset, yoffset);
        mCommandsQueue.add(bmComm);
        update();
    }

    /**
     * Full rebuild: clear, replay onion and every command, then schedule onDraw; cost grows with
     * queue length.
     */
    public void update() {
        clearWorkingBitmap();
        drawCurrentCommands(mWorkingBitmapCanvas, false);
        invalidate();
    }

	public void eraseAllCommand() {
		// Empties the queue through CommandsQueue, then rebuilds, which leaves only any onion
		// image.
		mCommandsQueue.eraseCommands();
		update();
	}
	
	/**
	 * Adopts the given queue and shifts each command by minus the base-line start, turning screen
	 * coordinates into stored ones; this mirrors the shift in getBgResult. The caller's queue is
	 * changed in place.
	 */
	public void setHistory(CommandsQueue commandsQueue) {
		mCommandsQueue = commandsQueue;
        final int[] offset = new int[]{calcEdgeLineStart().x, calcEdgeLineStart().y};
        for (ICommand command : mCommandsQueue.mList) {
            command.offset(-offset[0], -offset[1]);
        }
		update();
	}
	
	/**
	 * Returns the live queue; changes to it show only after update().
	 */
	public CommandsQueue getCommands() {
		return mCommandsQueue;
	}

    /**
     * Set BonePicture parameters and if commands are empty and there is a bitmap,
     * set it as edge initial
     */
    public void setPicture(BonePicture bonePicture) {

        if (bonePicture.mActiveState == -1 || bonePicture.mFrames.get(bonePicture.mActiveState) == null) {
            throw new IllegalStateException();
        }

        final PictureFrame frame = bonePicture.mFrames.get(bonePicture.mActiveState);

        mCommandsQueue = frame.mCommands;
        if (mCommandsQueue.mList.isEmpty() && frame.mBitmap != null) {
            setEdgeInitialBitmap(frame.mBitmap, frame.mXPad, frame.mYPad);
        }
        update();
    }

    /****************************/
    /***
     * edge
	 **************************/

    public void setEdgeInitialBitmap(Bitmap bm, int xoffset, int yoffset) {
        clearWorkingBitmap();
        final Bitmap bitmap = Bitmap.createScaledBitmap(bm, (int) (bm.getWidth() * SCALE), (int) (bm.getHeight() * SCALE), true);
        BitmapCommand bmComm = new BitmapCommand(bitmap, -xoffset * SCALE, -yoffset * SCALE);
        bmComm.mName = "edge_initial";
        mCommandsQueue.add(bmComm);
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Stores the bitmap at the drawing-rectangle corner minus the base-line start, which drawing
     * adds back; e.g. corner 0,0 and start 390,960 give -390,-960. A null bitmap only rebuilds the
     * cache.
     */
    public void setFullInitialBitmap(Bitmap bm) {
        clearWorkingBitmap();
        if (bm != null) {
            BitmapCommand bmComm = new BitmapCommand(bm, -calcEdgeLineStart().x + mBmX, -calcEdgeLineStart().y + mBmY);
            mCommandsQueue.add(bmComm);
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Sets the pale onion image at the drawing corner plus the extra offset, in screen coordinates
     * because it is drawn without the base-line offset; a null bitmap keeps any earlier onion
     * image.
     */
    public void setFullInitialBitmap(Bitmap bm, int xAddOffset, int yAddOffset) {
        clearWorkingBitmap();
        if (bm != null) {
            mOnionCommand = new BitmapCommand(bm, mBmX + xAddOffset, mBmY + yAddOffset, GraphicUtils.sPaleFilter);
        }
        drawCurrentCommands(mWorkingBitmapCanvas, false);
    }

    /**
     * Creates the bitmap at the ScrProps screen size on first use, otherwise clears it to
     * transparent, and rebinds the canvas each time.
     */
    void clearWorkingBitmap() {
        if (mWorkingBitmap == null) {
            mWorkingBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Config.ARGB_8888);
        } else {
            mWorkingBitmap.eraseColor(0);
        }
        mWorkingBitmapCanvas.setBitmap(mWorkingBitmap);
    }


}
