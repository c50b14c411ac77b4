/*
 * Shows the skeleton editor for a stickman unit. It draws the unit's edge bitmaps, bones and nodes
 * over a checkered area and turns touches into point dragging, free-edge dragging and attaching,
 * panning, or pinch zoom. Each touch is mapped into unit coordinates with inverseTransform.
 * Touch-down picks a target and stores the mLastX/mLastY pan anchor or the grabbed point and
 * mTouchOffset; ACTION_MOVE reads that state and ACTION_UP clears it. Each event goes to free-edge
 * handling while any free edge exists, and to point editing otherwise. The unit and undo history
 * live in the UnitDrawingScene singleton, and makeThumb reuses onDraw in preview mode to render a
 * thumbnail.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import ru.prinoto.stickman.editor2.widget2.NavigableView;
import ru.prinoto.stickman.utils.MathUtils;

public class EditView extends NavigableView {

  /**
   * Called by selectPoint. onSelected gets only non-null, non-base points; a null or base point
   * gives onUnselected, and resetSelection also calls onUnselected.
   */
  public static interface SelectedCallback {
    void onSelected(EditPoint p);

    void onUnselected();
  }

  /**
   * These radii are screen pixels; drawing divides them by the matrix x scale so circles keep the
   * same on-screen size at any zoom.
   */
  private static final int EXPOSE_RADIUS = 30;

  private static final int NODE_RADIUS = 8;

  private static final int NODE_RADIUS_ACTIVE = 12;

  private static final int COLOR_NODE_SLAVE = Color
          .parseColor("#ff2600");

  private static final int COLOR_NODE_MASTER = Color.parseColor("#88e20d");

  public static final int COLOR_NODE_COMMON = Color.parseColor("#00b2ff");

  private static final int COLOR_NODE_INVISIBLE = Color
          .parseColor("#999999");

  private static final int COLOR_NODE_ACTIVE = Color.parseColor("#ffaf3b");

  private static final int COLOR_UNEDITABLE_SKEL = Color
          .parseColor("#909090");

  private static final int COLOR_HEAD_SKEL = Color
          .parseColor("#ef00a0");

  private PaintFlagsDrawFilter mPaintFilter;
 
  private ScaleGestureDetector mScaleGestureDetector;

  /*
   * Пользователь тыкнул в окружность! до захвата еще есть время, надо понять, нет ли
   * чего в радиусе
   */
  public static final int CAPTURE_RAD = 60;

  /**
   * The free edge being dragged in attaching mode; set on touch-down and cleared on ACTION_UP
   * after an attach attempt.
   */
  private EditEdge mActiveFreeEdge;

  /**
   * The point grabbed on touch-down, or a free edge's end point; while non-null, moves drag it
   * instead of panning.
   */
  private EditPoint mCaptured;

  private EditEdge mActiveUnitEdge;
  
  /**
   * Unlike mCaptured, this stays set after the finger lifts and drives highlighting, deletion and
   * the point dialog.
   */
  private EditPoint mSelectedPoint;

  private Shader mBG;

  private boolean mExposeVacantPoints = false;

  private boolean mPreviewMode = false;

  private SelectedCallback mSelectedCallback;

  public boolean mEditBitmapsOnly = false;

  private boolean mClickAttachMode = false;
  
  /**
   * Set when a pinch ends so the remaining finger's moves are ignored until ACTION_UP clears it.
   */
  private boolean mStopMoving;
  
  private float[] mBorderBottomRight;

  /**
   * Set whenever a point is captured; nothing in this view resets it.
   */
  public boolean mTweaked = false;
  
  public void setOnSelectedCallback(SelectedCallback cb) {
    mSelectedCallback = cb;
  }

  private Paint mPaint = new Paint();

  private Paint mBgPaint = new Paint();

  private Paint mGrayscalePaint = new Paint();

  private Canvas mCanvas = new Canvas();

  /**
   * The pan anchor in unit coordinates; both equal to -1 means no pan, so moves do nothing unless
   * a point or edge is held.
   */
  private float mLastX = -1, mLastY = -1;
  /**
   * The finger's offset from the grabbed point, or from a free edge's start, at touch-down; e.g. a
   * touch at (110,50) on a point at (100,50) gives (10,0), and a later finger position of (130,60)
   * then yields (120,60).
   */
  private float[] mTouchOffset = new float[] { 0, 0 };

  public void updateSettings() {
  }

  @Override
  protected float getMultiplier() {
    // Softens the parent's scale by its square root, e.g. 4 becomes 2.
    return (float) Math.sqrt(super.getMultiplier());
  }
  
  @Override
  protected void init() {
    super.init();
    
    // ПРИ СОЗДАНИИ СРАЗУ ВВОДИМ В МАСШТАБ 
    mDefaultMultiplier = getMultiplier();
    
    mPaint.setAntiAlias(true);
    mPaint.setStyle(Paint.Style.STROKE);
    mPaint.setStrokeWidth(3);
    mPaint.setColor(Color.RED);

    mGrayscalePaint.setAntiAlias(true);
    mGrayscalePaint.setStyle(Paint.Style.STROKE);
    mGrayscalePaint.setStrokeWidth(3);
    mGrayscalePaint.setColor(Color.RED);

    // Zero saturation makes the filter draw in grayscale.
    ColorMatrix m = new ColorMatrix();
    m.setSaturation(0);
    ColorMatrixColorFilter filter = new ColorMatrixColorFilter(m);
    mGrayscalePaint.setColorFilter(filter);

    mScaleGestureDetector = new ScaleGestureDetector(getContext(),
            new SceneScaleGestureListener());
    
    /*
     * смещаем на мастабированный экранный размер
     */
    float bottom = (ScrProps.screenHeight / mDefaultMultiplier) + 5;
    // The border covers the screen size in unit coordinates at the default scale plus 5, e.g. a
    // 1080 px width with multiplier 2 gives 545.
    float right = (ScrProps.screenWidth / mDefaultMultiplier) + 5;
    mBorderBottomRight = new float[] { right, bottom };
    
    // Adds bitmap filtering to every paint on the canvas so scaled edge bitmaps are smoothed.
    mPaintFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    
    updateSettings();

    Bitmap bitmap = BitmapFactory.decodeResource(getResources(),
            R.drawable.checkers_weak);
    // A repeating checker tile fills the bordered work area in onDraw.
    mBgPaint.setShader(new BitmapShader(bitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
  }

  public EditView(Context context) {
    super(context);
    init();
  }

  public EditView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public EditUnit unit() {
    // Read on each call, so a unit swapped in the scene takes effect at once.
    return UnitDrawingScene.getInstance().unit();
  }
  
  public FreeEdge addFreeEdge(int x, int y) {
    FreeEdge res = new FreeEdge();
    // A new free edge runs horizontally for 100 units starting at (x, y).
    EditPoint p1 = new EditPoint(x, y); 
    EditPoint p2 = new EditPoint(x + 100, y); 
    res.setPoints(p1, p2);
    unit().mFreeEdges.add(res);
    invalidate();
    return res;
  }
  
  public boolean isAttachingMode() {
    // onTouchEvent uses this to pick the handler, so attaching mode lasts until the last free edge
    // is attached.
    return unit().mFreeEdges.size() != 0;
  }
  
  public void moveUnitToCenter() {
    // 1. ставим на центр
    float[] scrCenter = screenCenter();
    // Moves the base point to the origin first, then to the screen center, e.g. base (40,70) with
    // center (270,480) shifts by (-40,-70) and then (270,480).
    unit().moveWhole(-unit().getBasePoint().x, -unit().getBasePoint().y);
    unit().moveWhole(scrCenter[0], scrCenter[1]);
    unit().updateAssets();
    
    invalidate();
  }

  private void processPointEditingTouch(MotionEvent event) {
    float ex = event.getX();
    float ey = event.getY();

    float[] tmp = new float[] { ex, ey };
    // Turns screen pixels into unit coordinates in place.
    inverseTransform(tmp);

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:

      handleCommonTouchDown(tmp);

      break;

    case MotionEvent.ACTION_MOVE:
      if (mStopMoving) {
        return;
      }
        
      // In bitmaps-only mode a captured point has mLastX set to -1, so this move neither drags nor
      // pans.
      if (mCaptured != null && !mEditBitmapsOnly) {
        float dx = tmp[0] - mTouchOffset[0];
        float dy = tmp[1] - mTouchOffset[1];
        moveSelected(dx, dy);
      } else if (!(mLastX == -1 && mLastY == -1)) {
        shift(tmp[0] - mLastX, tmp[1] - mLastY);
      }

      break;

    case MotionEvent.ACTION_UP:
      mStopMoving = false;
      // Ends the drag, but the selected point stays selected.
      mCaptured = null;
      mTouchOffset[0] = 0;
      mTouchOffset[1] = 0;
      break;
    }

    invalidate();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // A multi-finger event goes only to the scale detector; an IllegalArgumentException from it is
    // dropped and the event is still consumed.
    if (event.getPointerCount() >= 2) {
      try {
        mScaleGestureDetector.onTouchEvent(event);
      } catch (IllegalArgumentException e) {
      }
      return true;
    }

    if (event.getPointerCount() > 2) {
      return true;
    }

    if (isAttachingMode()) {
      processFreeEdgeTouch(event);
    } else {
      processPointEditingTouch(event);
    }
    
    return true;
  }

  private void processFreeEdgeTouch(MotionEvent event) {
    float ex = event.getX();
    float ey = event.getY();

    float[] tmp = new float[] { ex, ey };
    inverseTransform(tmp);

    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      handleFreeEdgeTouchDown(tmp);
      break;

    case MotionEvent.ACTION_MOVE:
      if (mStopMoving) {
        return;
      }
      
      float dx = tmp[0] - mTouchOffset[0];
      float dy = tmp[1] - mTouchOffset[1];
      
      if (mActiveFreeEdge != null) {
        // A held end point follows the finger directly; without one, the whole edge moves using
        // the grab offset.
        if (mCaptured != null) {
          mActiveFreeEdge.moveEndPoint(tmp[0], tmp[1]);
        } else {
          mActiveFreeEdge.move(dx, dy);
        }
      } else if (!(mLastX == -1 && mLastY == -1)) {
        shift(tmp[0] - mLastX, tmp[1] - mLastY);
      }

      break;

    case MotionEvent.ACTION_UP:
      mStopMoving = false;
      mExposeVacantPoints = false;
      if (mCaptured != null) {
        mCaptured = null;
      }
      mTouchOffset[0] = 0;
      mTouchOffset[1] = 0;
      // The removal index is taken before tryAttach. The edge leaves the free list only if
      // attaching succeeded; otherwise it stays free where it was dropped.
      if (mActiveFreeEdge != null) {
        int indx = unit().mFreeEdges.indexOf(mActiveFreeEdge);
        if (unit().tryAttach(mActiveFreeEdge)) {
          unit().mFreeEdges.remove(indx);
        }
        mActiveFreeEdge = null;
      } 
      break;
    }

    invalidate();
  }

  /**
   * Targets are tried in order: end points within CAPTURE_RAD, then an edge's enlarged bounding
   * box, then start points. A start point inside its own edge's box is therefore grabbed by the
   * body check first.
   */
  private void handleFreeEdgeTouchDown(float[] tmp) {
    /*
     * Проверяем конец ребра
     */
    for (EditEdge ee : unit().mFreeEdges) {
      if (ee.mEnd.distance(tmp[0], tmp[1]) < CAPTURE_RAD) {
        writeUndo();
        mActiveFreeEdge = ee;
        mCaptured = mActiveFreeEdge.mEnd;
        mLastX = mLastY = -1;
        mTouchOffset[0] = tmp[0] - mActiveFreeEdge.mStart.x;
        mTouchOffset[1] = tmp[1] - mActiveFreeEdge.mStart.y;
        return;
      }
    }

    /* в случае перетаскивания экрана */
    mLastX = tmp[0];
    // The pan anchor is set before the body check; grabFreeEdge clears it again when an edge is
    // hit.
    mLastY = tmp[1];

    /*
     * Клик на ребро -- перемещаем целиком
     */
    EditEdge findResult = findFreeEdgeInPoint(tmp);
    if (findResult != null) {
      grabFreeEdge((FreeEdge) findResult);
      mTouchOffset[0] = tmp[0] - mActiveFreeEdge.mStart.x;
      mTouchOffset[1] = tmp[1] - mActiveFreeEdge.mStart.y;
      
      // Vacant points are highlighted while a whole edge is carried, and ACTION_UP hides them.
      mExposeVacantPoints = true;
      
      return;
    }

    /*
     * Проверяем начало ребра
     */
    for (EditEdge ee : unit().mFreeEdges) {
      if (ee.mStart.distance(tmp[0], tmp[1]) < CAPTURE_RAD) {
        writeUndo();
        mActiveFreeEdge = ee;
        mLastX = mLastY = -1;
        mTouchOffset[0] = tmp[0] - mActiveFreeEdge.mStart.x;
        mTouchOffset[1] = tmp[1] - mActiveFreeEdge.mStart.y;
        return;
      }
    }
    mActiveFreeEdge = null;
  }
  
  /**
   * Records undo and clears the pan anchor; the caller must set mTouchOffset itself.
   */
  public void grabFreeEdge(FreeEdge fe) {
    writeUndo();
    mActiveFreeEdge = fe;
    mLastX = mLastY = -1;
  }

  private void handleCommonTouchDown(float[] tmp) {
    // Takes the nearest point at any distance, then accepts it only within 60 units. With no
    // points in the unit nothing changes, not even the pan anchor.
    EditPoint nearest = findNearestPoint(tmp[0], tmp[1]);
    if (nearest != null)
    {
      float lengh = MathUtils.getLength(tmp[0], tmp[1],
              nearest.x, nearest.y);
      if (lengh < CAPTURE_RAD) {
        mTweaked = true;
        mLastX = mLastY = -1;
        mTouchOffset[0] = tmp[0] - nearest.x;
        mTouchOffset[1] = tmp[1] - nearest.y;
        mCaptured = nearest;
        if (!mEditBitmapsOnly) {
          // Undo is recorded only when geometry may change.
          writeUndo();
        }

        selectPoint(mCaptured);
      } else {
        // A touch away from every point clears selection and the active edge and starts a pan from
        // here.
        setActiveEdge(null);
        mCaptured = null;
        selectPoint(null);
        mLastX = tmp[0];
        mLastY = tmp[1];
      }
    }
  }

  public void moveSelected(float cdx, float cdy) {
    if (mSelectedPoint != null) {
      // Delegates to the captured point's own unit, passing the finger position minus the grab
      // offset.
      mCaptured.getOwnUnit().move(mCaptured, cdx, cdy);
    }
  }

  /**
   * A linear scan by Euclidean distance; ties keep the earlier point, and an empty point list
   * gives null.
   */
  private EditPoint findNearestPoint(float x, float y) {
    EditPoint result = null;
    for (EditPoint p : unit().mPoints) {
      if (result == null) {
        result = p;
      } else {
        double d1 = Math.hypot(p.x - x, p.y - y);
        double d2 = Math.hypot(result.x - x, result.y - y);
        if (d1 < d2) {
          result = p;
        }
      }
    }
    return result;
  }

  private EditEdge findFreeEdgeInPoint(float[] coords) {
    for (EditEdge fe : unit().mFreeEdges) {
      RectF rect = fe.getBoundingBox();
      // The negative inset enlarges the box by 30 units on each side; the first matching edge in
      // list order wins.
      rect.inset(-CAPTURE_RAD / 2, -CAPTURE_RAD / 2);

      if (rect.contains(coords[0], coords[1])) {
        return fe;
      }
    }
    return null;
  }

  @Override
  protected void onDraw(Canvas canvas) {
    if (isInEditMode()) {
      return;
    }

    // Drawing uses the view matrix, so all coordinates below are unit coordinates.
    canvas.setDrawFilter(mPaintFilter);
    canvas.setMatrix(mMatrix);

    if (!mPreviewMode) {
      canvas.drawColor(Color.parseColor("#f2f2f2"));
      /*
       * Рисуем границы
       */
      canvas.drawRect(0, 0, mBorderBottomRight[0], mBorderBottomRight[1], mBgPaint);
    }

    // Bitmaps are drawn first, then the skeleton, then the vacant-point halos, so the overlays sit
    // on top; preview mode draws only the bitmaps.
    drawUnit(canvas);

    if (!mPreviewMode) {
      drawUnitSkeleton(canvas);

      if (mExposeVacantPoints) {
        drawVacantPoints(canvas);
      }
    }
  }

  public void toggleVacantPoints(boolean b) {
    mExposeVacantPoints = b;
    invalidate();
  }

  public void setOnClickAttachMode(boolean b) {
    mClickAttachMode = b;
    toggleVacantPoints(b);
  }

  private void drawVacantPoints(Canvas canvas) {
    mPaint.setStyle(Paint.Style.FILL);
    mPaint.setColor(Color.parseColor("#51be00"));
    // Alpha 196 of 255 leaves the halos partly transparent, and each point gets one.
    mPaint.setAlpha(196);

    for (EditPoint p : unit().mPoints) {
      canvas.drawCircle(p.x, p.y,
              EXPOSE_RADIUS / getMatrixMultiplier(mMatrix), mPaint);
    }
  }

  void drawUnit(Canvas canvas) {
    // drawVacantPoints leaves alpha 196 on the shared paint, so full opacity is restored before
    // the bitmaps are drawn.
    mPaint.setAlpha(255);
    for (EditEdge ee : unit().mEdges) {
      // Only the first picture's bitmap is drawn; edges without one are skipped.
      Bitmap b = ee.mPicture.first().mBitmap;
      if (b != null) {
        canvas.drawBitmap(b, ee.matrix(), mPaint);
      }
    }
    for (EditEdge fe : unit().mFreeEdges) {
      Bitmap b = fe.mPicture.first().mBitmap;
      if (b != null) {
        canvas.drawBitmap(b, fe.matrix(), mPaint);
      }
    }
  }

  public void drawUnitSkeleton(Canvas canvas) {
    // 1. рисуем кости
    for (EditEdge sk_edge : unit().mEdges) {
      
      // Bone color priority: gray in bitmaps-only mode, else pink when the end point is named
      // head, else blue.
      int color = COLOR_NODE_COMMON;
      if (mEditBitmapsOnly)
        color = COLOR_UNEDITABLE_SKEL;
      else if ("head".equals(sk_edge.mEnd.mSemanticName))
        color = COLOR_HEAD_SKEL;
      
      mPaint.setColor(color);
      mPaint.setStrokeWidth(6 / getMatrixMultiplier(mMatrix));
      mPaint.setStyle(Paint.Style.STROKE);
      canvas.drawLine(sk_edge.mStart.x, sk_edge.mStart.y, sk_edge.mEnd.x, sk_edge.mEnd.y,
              mPaint);
    }
    // free edges waiting to be attached
    for (EditEdge fe : unit().mFreeEdges) {
      // Free edges are always drawn in the active color.
      mPaint.setColor(COLOR_NODE_ACTIVE);
      mPaint.setStrokeWidth(6 / getMatrixMultiplier(mMatrix));
      canvas.drawLine(fe.mStart.x, fe.mStart.y, fe.mEnd.x, fe.mEnd.y, mPaint);
    }

    // 2. рисуем вершины
    for (EditPoint p : unit().mPoints) {
      /*
       * Эта вершина выбрана?
       */
      boolean isActive = p == mSelectedPoint;
      
      // Node color priority: bitmaps-only, selected, fixed, then attachable 0, 1 or 2; any other
      // attachable value keeps the color left on the paint.
      if (mEditBitmapsOnly) {
        mPaint.setColor(COLOR_UNEDITABLE_SKEL);
      } else if (isActive) {
        mPaint.setColor(COLOR_NODE_ACTIVE);
      } else if (p.mFixed) {
        mPaint.setColor(COLOR_NODE_INVISIBLE);
      } else {
        switch (p.mAttachable) {
        case 0:
          mPaint.setColor(COLOR_NODE_COMMON);
          break;
        case 1:
          mPaint.setColor(COLOR_NODE_MASTER);
          break;
        case 2:
          mPaint.setColor(COLOR_NODE_SLAVE);
          break;
        }
      }

      mPaint.setStyle(Paint.Style.FILL);

      canvas.drawCircle(p.x, p.y,
              isActive ? (NODE_RADIUS_ACTIVE / getMatrixMultiplier(mMatrix))
                      : NODE_RADIUS / getMatrixMultiplier(mMatrix), mPaint);

      // A base point gets an extra ring of radius 17 screen pixels.
      if (p.isBase()) {
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4 / getMatrixMultiplier(mMatrix));
        canvas.drawCircle(p.x, p.y,
                (NODE_RADIUS + 9) / getMatrixMultiplier(mMatrix), mPaint);
      }
    }
  }

  /**
   * Turns pinch gestures into zoom; scaling is always applied to the matrix captured when the
   * pinch began.
   */
  class SceneScaleGestureListener implements ScaleGestureDetector.OnScaleGestureListener {

    float[] mCenter;

    private Matrix mStartScaleMatrix;

    @Override
    public boolean onScale(ScaleGestureDetector detector) {

      // The square root slows zoom, e.g. a 1.21 step becomes 1.1.
      float factor = (float) Math.sqrt(detector.getScaleFactor());

      // Inside the zoom range any direction is allowed; outside it, only a step back toward the
      // range is applied, so one step may overshoot a limit.
      boolean wannaUp = mScaleKoeff < NavigableView.MAX_ZOOM
              && mScaleKoeff > NavigableView.MIN_ZOOM;
      boolean wannaDown = mScaleKoeff < NavigableView.MIN_ZOOM && factor > 1;
      boolean wannaDown2 = mScaleKoeff > NavigableView.MAX_ZOOM && factor < 1;

      if (wannaUp || wannaDown || wannaDown2) {
        if (mCenter == null) {
          mCenter = new float[] { detector.getFocusX(), detector.getFocusY() };
        }
        // Scales the start matrix to the new coefficient around the focus fixed at pinch start.
        simpleScale(mScaleKoeff * factor, mCenter, mStartScaleMatrix);
      }

      return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {

      // A copy, so scaling steps don't build on each other.
      mStartScaleMatrix = new Matrix(mMatrix);
      mCenter = new float[] { detector.getFocusX(), detector.getFocusY() };

      return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
      // скейл завершен, но мы также не хотим двигать
      // то, что двигал другой палец до того как был сделан скейл
      mStopMoving = true;
      mCenter = null;
      mStartScaleMatrix = null;
    }
  }

  public void deleteSelected() {
    // Base points cannot be deleted, and no selection is a no-op.
    if (isPointDeletable(mSelectedPoint)) {
      writeUndo();
      unit().deletePoint(mSelectedPoint);
      // no selected point anymore
      resetSelection();
    }
  }
  
  private boolean isPointDeletable(EditPoint p) {
    return p != null && !p.isBase();
  }

  public EditPoint getSelectedPoint() {
    return mSelectedPoint;
  }

  public void selectPoint(EditPoint p) {
    mSelectedPoint = p;
    if (mSelectedCallback != null) {
      // A base point is stored as selected but still reported to the callback as unselected.
      if (p == null || p.isBase()) {
        mSelectedCallback.onUnselected();
      } else {
        mSelectedCallback.onSelected(mSelectedPoint);
      }
    }
    // Если выбрали точку, значит выбрана и ребро, соответсвующее ей
    setActiveEdge(unit().getUpperEdgeOf(p));
  }

  public EditEdge getActiveEdge() {
    return mActiveUnitEdge;
  }

  public void setActiveEdge(EditEdge e) {
    mActiveUnitEdge = e;
    // Mirrored into the unit so the unit sees the same active edge.
    unit().mActiveEdge = e;
  }
  
  /**
   * Half the screen size in unit coordinates at the default scale, e.g. 1080x1920 with multiplier
   * 2 gives (270,480).
   */
  private float[] screenCenter() {
    return new float[] {
            ScrProps.screenWidth / (mDefaultMultiplier * 2),
            ScrProps.screenHeight / (mDefaultMultiplier * 2) };
  }
  
  @SuppressLint("WrongCall") 
  public Bitmap makeThumb(int size) {
    RectF bb = new RectF();
    
    int x = (int) unit().getBasePoint().x;    
    int y = (int) unit().getBasePoint().y;    
    
    // Edge boxes enlarged by 50 are merged; free edges are not included.
    for (EditEdge ee : unit().mEdges) {
      RectF bei = ee.getBoundingBox();
      bei.inset(-50, -50);
      bb.union(bei);
    }
    
    Matrix m = new Matrix();
    m.setScale(getMultiplier(), getMultiplier());
    // Converts the box to screen pixels and then clips it to the screen.
    m.mapRect(bb);

    bb.intersect(0, 0, ScrProps.screenWidth, ScrProps.screenHeight);
    Bitmap ops = Bitmap.createBitmap((int) bb.width(),
            (int) bb.height(),
            Bitmap.Config.ARGB_8888);
    ops.eraseColor(Color.WHITE);
    Canvas canvas = new Canvas(ops);
    
    canvas.setDrawFilter(mPaintFilter);
    
    setPreviewMode(true);
    
    // Preview mode resets the viewport first; the translation then puts the box corner at the
    // bitmap origin before onDraw is called directly.
    mMatrix.postTranslate(-bb.left, -bb.top);
    onDraw(canvas);
    setPreviewMode(false);
    
    BitmapUtils.debugSave(ops, "ops");
    
    // The smaller ratio fits the whole image, anchored top-left, e.g. 400x200 with size 100 gives
    // 0.25 and a 100x50 image.
    float scale = ((float) size) / ((float) ops.getWidth());
    float scaleY = ((float) size) / ((float) ops.getHeight());
 
    Matrix m3 = new Matrix();
    m3.setScale(Math.min(scale, scaleY), Math.min(scale, scaleY));
    Bitmap res = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
    res.eraseColor(Color.WHITE);
    Canvas c2 = new Canvas(res);
    c2.drawBitmap(ops, m3, null);
    return res;
  }

  private void setPreviewMode(boolean b) {
    mPreviewMode = b;
    // Every mode change resets the viewport.
    resetViewport();
  }

  public boolean hasSelected() {
    return mSelectedPoint != null || mActiveUnitEdge != null;
  }

  public void editSelectedPoint() {
    if (mSelectedPoint != null) {
      EditPointDialog dialog = new EditPointDialog(getContext(), mSelectedPoint);
      dialog.show();
    }
  }

  public void writeUndo() {
    // Undo snapshots are kept by the scene.
    UnitDrawingScene.getInstance().writeUndo();
  }

  public void reset() {
    UnitDrawingScene.getInstance().reset();
    
    resetSelection();
    
    mLastX = -1;
    mLastY = -1;
    
    invalidate();
  }
  
  public void resetSelection() {
    // Clears every selection and drag field and notifies the callback.
    mCaptured = null;
    mSelectedPoint = null;
    mActiveUnitEdge = null;
    mActiveFreeEdge = null;
    if (mSelectedCallback != null)
      mSelectedCallback.onUnselected();
    
    invalidate();
  }
  
  /**
   * Returns the matrix's x scale entry, which is the zoom when there is no rotation or skew.
   */
  private static float getMatrixMultiplier(Matrix m) {
    float[] f = new float[9];
    m.getValues(f);
    return f[0];
  }
  
  /**
   * An interface for adding items to a context menu and handling the chosen item.
   */
  public static interface IContextMenuCallback {
    void addMenuItems(ContextMenu cm);
    void onContextItemSelected(MenuItem mi);
  }
  
}
