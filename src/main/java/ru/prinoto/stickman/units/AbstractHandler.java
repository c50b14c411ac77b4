package ru.prinoto.stickman.units;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.HandlerDrawer;
import ru.prinoto.stickman.widgets.StickmanView;

/**
 * An on-screen gizmo with a single point, placed off the bounding box of the
 * controlled unit. Dragging it moves, rotates or scales that unit.
 */
public abstract class AbstractHandler extends Unit {

	/**
	 * offset from the controlled unit's bounding box, in screen px: past the capture radius of the unit's
	 * points and the knob's own radius, so that the knob is grabbed where it is drawn
	 */
	public static final int DEF_OFFSET = (int) (StickmanView.CAPTURE_RAD * ScrProps.getMultiplier()) + ScrProps.scale(20);
	
	/** scale of the scene matrix, so handlers keep their size on screen */
	public static float sSceneMatrixMult = 1f;
	
	protected Unit mControlled;
	
	public boolean mIsVisible = true;
	
	public AbstractHandler(Frame frame) {
		super(frame);
		mType = UnitsFactory.TYPE.HANDLER;
	}
	
	/** creates the base point and puts it in place */
	protected void init() {
		loadBitmaps();
		UPoint base = new UPoint(0, 0);
		base.setId(0);
		setBasePoint(base);
		updateBoundingBox();
	}
	
	public abstract Bitmap getBitmap();
	
	protected abstract void translateControlledUnit(float dx, float dy);
	
	public float[] getControlledCenter() {
		UPoint c = mControlled.getCenter();
		return new float[] {c.x, c.y};
	}
	
	public Unit getOwner() {
		return mControlled;
	}
	
	public void setBasePoint(UPoint p) {
		p.setOwnUnit(this);
		p.setBase(true);
		getPoints().clear();
		getPoints().add(p);
		mBasePoint = p;
	}
	
	@Override
	public void move(UPoint point, float x, float y) {
		float dx = x - point.x;
		float dy = y - point.y;
		point.x = x;
		point.y = y;
		translateControlledUnit(dx, dy);
	}
	
	/** dragging a handler carries its unit, which may then be snapped onto a master point */
	@Override
	public boolean isStraying() {
		return mControlled.isStraying();
	}
	
	@Override
	public boolean isHandler() {
		return true;
	}
	
	@Override
	public Unit getControlled() {
		return mControlled;
	}
	
	@Override
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new HandlerDrawer(this);
		}
		return mUnitDrawer;
	}
	
	private static synchronized void loadBitmaps() {
		if (MoveHandler.sHandlerBm == null) {
			MoveHandler.sHandlerBm = makeBitmap(Color.rgb(0x2e, 0x7d, 0x32));
			RotateHandler.sHandlerBm = makeBitmap(Color.rgb(0x15, 0x65, 0xc0));
			ScaleHandler.sHandlerBm = makeBitmap(Color.rgb(0xef, 0x6c, 0x00));
		}
	}
	
	/** a plain round knob */
	private static Bitmap makeBitmap(int color) {
		int size = ScrProps.scale(32);
		Bitmap bm = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(bm);
		Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
		p.setColor(color);
		c.drawCircle(size / 2f, size / 2f, size / 2f, p);
		p.setColor(Color.WHITE);
		c.drawCircle(size / 2f, size / 2f, size / 6f, p);
		return bm;
	}
}
