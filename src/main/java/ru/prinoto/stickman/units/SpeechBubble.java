/*
 * A scene unit that shows wrapped text. Its text, font, color, scale and one-line flag live in a
 * BubbleMeta that is stored as JSON. Every setter writes into the meta and calls update, which
 * picks a text size, lays the text out and derives the bubble's pixel size, then refreshes the
 * drawer. calculateBoundingBox places that rectangle along the unit's first edge using the scene's
 * asset offsets. createInstance and setMetadata carry state through the meta string.
 */
package ru.prinoto.stickman.units;

import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;

import com.lansatro.commons.utils.Fonts;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.Stuff;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringEscapeUtils;

import ru.prinoto.stickman.units.drawers.AbstractDrawer;
import ru.prinoto.stickman.units.drawers.SpeechBubbleDrawer;

public class SpeechBubble extends Unit implements Cloneable {

	public static final int TEXT_OFFSET = 15;
	/**
	 * Width limits are screen-scaled and used in update to decide where text wraps.
	 */
	public static final int DEFAULT_WIDTH = ScrProps.scale(120);
	private static final int MIN_WIDTH = ScrProps.scale(90);
	private static final int MAX_WIDTH = ScrProps.scale(150);
	/**
	 * Added unscaled to the laid-out text height to give the bubble's full height.
	 */
	private static final int BUBBLE_ADD_HEIGHT = 60;

	public int mWidth = DEFAULT_WIDTH;
	public int mHeight = 0;

	public float mTextSize = 12;

	public StaticLayout mTextLayout;

	public SpeechBubble(Frame frame) {
		super(frame);
		mAssetsState = 0;

		mType = UnitsFactory.TYPE.SPEECH_BUBBLE;

		mMeta = new BubbleMeta();
	}

	@Override
	public BubbleMeta getMeta() {
		return (BubbleMeta) mMeta;
	}

	public String getText() {
		return getMeta().text;
	}

	public int getColor() {
		return Color.parseColor(getMeta().color);
	}

	public float getTextScale() {
		return getMeta().scale;
	}

	public String getTypeface() {
		return getMeta().font;
	}

	public boolean isOneLiner() {
		return getMeta().oneLiner;
	}

	public void setText(String text) {
		getMeta().text = text;
		update();
	}

	public void setColor(int color) {
		// Stored as eight hex ARGB digits so getColor can parse it back; for example, opaque black
		// 0xff000000 becomes "#ff000000".
		getMeta().color = String.format("#%08x", color);
		update();
	}

	public void setTextScale(float sc) {
		getMeta().scale = sc;
		update();
	}

	public void setTypeface(String tf) {
		getMeta().font = tf;
		update();
	}

	public void setOneLiner(boolean one) {
		getMeta().oneLiner = one;
		update();
	}

	public void update() {

		String text = getText();
		// The base size drops by 1 for every 4 characters, with a floor of 22. A 20-character text
		// gives 25, while a 40-character text gives 20, which is raised to 22. The user scale is
		// applied afterwards.
		mTextSize = 30 - text.length() / 4;
		if (mTextSize < 22)
			mTextSize = 22;

		TextPaint tp = new TextPaint();
		tp.setTypeface(Fonts.getByName(getTypeface()));
		tp.setColor(getColor());
		tp.setAntiAlias(true);
		tp.setTextSize(mTextSize * getTextScale());

		int textWidth = (int) tp.measureText(text, 0, text.length());
		// A narrow text is widened to MIN_WIDTH. A wide text is capped at MAX_WIDTH and so wraps,
		// unless oneLiner is set, which keeps its full measured width.
		if (textWidth < MIN_WIDTH)
			textWidth = MIN_WIDTH;
		else if (!isOneLiner() && textWidth > MAX_WIDTH)
			textWidth = MAX_WIDTH;
		// The 0.8 spacing multiplier packs wrapped lines closer than normal.
		mTextLayout = new StaticLayout(text, tp, textWidth,
				Layout.Alignment.ALIGN_NORMAL, 0.8f, 0.0f, false);

		mHeight = mTextLayout.getHeight() + BUBBLE_ADD_HEIGHT;
		// Adds TEXT_OFFSET on each side; for example, a 150-pixel layout gives a 180-pixel-wide
		// bubble.
		mWidth = mTextLayout.getWidth() + 2 * TEXT_OFFSET;

		// The drawer is created lazily by getDrawer, so it may not exist yet.
		if (mUnitDrawer != null) {
			mUnitDrawer.update();
		}
	}

	@Override
	public void calculateBoundingBox() {
		Matrix imgMatrix = new Matrix();
		List<UPoint> boundingPoints = new LinkedList<UPoint>();

		// With no edges the previous mBoundingBox is left unchanged.
		if (!getEdges().isEmpty()) {

			UEdge edge = getEdges().get(0);

			UnitAssets.EdgeKey keyEdge = new UnitAssets.EdgeKey();
			keyEdge.start = edge.mStart.getId();
			keyEdge.end = edge.mEnd.getId();
			keyEdge.unitName = SceneHelper.removeNumber(getName());

			UnitAssets.EdgeAsset easset = getScene().getDrawable(keyEdge, mAssetsState);

			int x_offset = easset == null ? 0
					: (int) (easset.x_offset * mScale);
			int y_offset = easset == null ? 0
					: (int) (easset.y_offset * mScale);

			float angle = edge.getAngle();
			// Scales first, then moves to the edge start plus the asset offset, then rotates by
			// the edge angle around the edge start, so the bubble turns with the edge.
			imgMatrix.setScale(mScale, mScale);
			imgMatrix.postTranslate(edge.mStart.x + x_offset, edge.mStart.y
					+ y_offset);
			imgMatrix.postRotate(angle, edge.mStart.x, edge.mStart.y);

			// With an asset, the four corners of the mWidth by mHeight rectangle are mapped.
			// Without one, only the edge's two endpoints are used.
			if (easset != null) {
				int w = mWidth;
				int h = mHeight;
				float left = 0, top = 0, right = left + w, bottom = top + h;
				float[] points = new float[] { left, top, right, top, right,
						bottom, left, bottom };
				imgMatrix.mapPoints(points);
				for (int i = 0; i < points.length; i += 2) {
					boundingPoints.add(new UPoint(points[i], points[i + 1]));
				}
			} else {
				boundingPoints.add(edge.mStart);
				boundingPoints.add(edge.mEnd);
			}

			// maxy tracks the largest x and maxx the largest y; together with minx and miny they
			// give the extremes.
			UPoint maxx = null;
			UPoint maxy = null;
			UPoint minx = null;
			UPoint miny = null;
			for (UPoint p : boundingPoints) {
				if (minx == null || p.x < minx.x) {
					minx = p;
				}
				if (maxy == null || p.x > maxy.x) {
					maxy = p;
				}
				if (miny == null || p.y < miny.y) {
					miny = p;
				}
				if (maxx == null || p.y > maxx.y) {
					maxx = p;
				}
			}

			// Stored as the top-left and bottom-right corners of the axis-aligned box.
			mBoundingBox = new UPoint[] { new UPoint(minx.x, miny.y),
					new UPoint(maxy.x, maxx.y) };
		}

	}

	@Override
	public Unit createInstance() {
		SpeechBubble inst = new SpeechBubble(mFrame);
		inst.setName(getName());
		// Copies the meta through its string form, so the new unit gets its own BubbleMeta, and
		// setMetadata runs update on it.
		inst.setMetadata(mMeta.toString());

		inst.mWidth = mWidth;
		inst.mAssetsState = mAssetsState;
		inst.mScale = mScale;
		inst.mAlpha = mAlpha;
		inst.mFlipped = mFlipped;
		inst.mArrange = mArrange;

		return inst;
	}

	@Override
	public String getType() {
		return "bubble";
	}

	@Override
	public void setMetadata(String meta) {
		// Each setter calls update, so the layout is rebuilt once per field. An empty or null
		// string keeps the defaults: "Text", black, scale 1, not one-line.
		BubbleMeta newMeta = new BubbleMeta(meta);
		setText(newMeta.text);
		setColor(Color.parseColor(newMeta.color));
		setTextScale(newMeta.scale);
		setTypeface(newMeta.font);
		setOneLiner(newMeta.oneLiner);
	}

	private class BubbleMeta extends AbstractMeta {
		String text = "Text";
		String font = "default";
		float scale = 1f;
		/**
		 * Integer.toHexString(Color.BLACK) gives "ff000000", so the default is "#ff000000".
		 */
		String color = "#" + Integer.toHexString(Color.BLACK);
		boolean oneLiner = false;

		BubbleMeta() {
		}

		BubbleMeta(String meta) {
			if (!TextUtils.isEmpty(meta)) {
				readFromString(meta);
			}
		}

		BubbleMeta(BubbleMeta src) {
			if (src != null)
				set(src);
		}

		void set(BubbleMeta src) {
			this.text = src.text;
			this.font = src.font;
			this.scale = src.scale;
			this.color = src.color;
			this.oneLiner = src.oneLiner;
		}

		@Override
		public String toString() {
			// Gson serializes this class's fields, giving the JSON that readFromString reads back.
			return Stuff.sGson.toJson(this, BubbleMeta.class);
		}

		@Override
		public void readFromString(String meta) {

			if (TextUtils.isEmpty(meta)) {
				return;
			}

			// Text starting with "{", or containing no colon, is treated as JSON; parse failures
			// are printed and leave the fields as they were.
			if (meta.startsWith("{") || !meta.contains(":")) {
				try {
					set(Stuff.sGson.fromJson(meta, BubbleMeta.class));
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				// legacy "name:text" format
				Pattern pat = Pattern.compile("(.+?):(.+)");
				// Escaping first turns line breaks into two-character sequences, so "." can match
				// the whole text; group 2 is unescaped back. The lazy first group stops at the
				// first colon: "a:b:c" gives the text "b:c".
				meta = StringEscapeUtils.escapeJava(meta);
				Matcher matcher = pat.matcher(meta);
				if (matcher.matches()) {
					String from = matcher.group(2);
					text = StringEscapeUtils.unescapeJava(from);
				} else {
					// Reached for input such as ":abc", where nothing comes before the colon.
					text = "<error>";
				}
			}

			// update calls length() on the text, so it must not be null.
			if (text == null) {
				text = "";
			}

		}
	}

    @Override
    public void updateBoundingBox() {
        // Runs update before the base class so the box uses the current mWidth and mHeight.
        update();
        super.updateBoundingBox();
    }

    @Override
	public AbstractDrawer getDrawer() {
		if (mUnitDrawer == null) {
			mUnitDrawer = new SpeechBubbleDrawer(this);
		}
		return mUnitDrawer;
	}

}
