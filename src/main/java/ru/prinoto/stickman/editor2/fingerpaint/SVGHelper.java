/*
 * Parses SVG text with AndroidSVG and rebuilds the app's drawing commands from the top-level
 * elements of the document root. Each path's data is replayed through BezierPathConverter into a
 * BezierCurve, and its style colours and opacities are packed into ARGB ints on that curve. The
 * current reader returns a CommandStack of BezierCommands together with Properties holding the
 * background colour. The deprecated readers return a CommandsQueue of path, eraser and PNG image
 * commands.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;
import android.util.Pair;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGAccess;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.fingerpaint.FingerPaint.DRAW_MODE;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

// extends SVG only to reach its nested element types (Path, Colour, Image ...), which are protected
public class SVGHelper extends SVG {

	/**
	 * Document-wide settings found while reading; bgFill stays 0 when the document has no path
	 * with id "background".
	 */
	public static class Properties {
		public int bgFill = 0;
	}

	public static Pair<CommandStack, Properties> readVectorCommandsFromString(String string) throws Exception {
		SVG svg = SVG.getFromString(string);
		return convertToVectorCommands(svg);
	}

	private static Pair<CommandStack, Properties> convertToVectorCommands(SVG svg) {
		Properties props = new Properties();
		CommandStack queue = new CommandStack();
		// Only direct children of the root are examined, so paths inside groups or other
		// containers are never visited.
		List<SvgObject> objs = SVGAccess.root(svg).getChildren();
		for (SvgObject obj: objs) {
			if (obj instanceof Path) {
				Path path = (Path) obj;
				int fillColor = ((Colour) path.style.fill).colour;
				// An opacity in 0..1 becomes an alpha byte by truncation, e.g. 0.5 gives 127
				// (0x7F) and 1.0 gives 255.
				int fillOpacity = ((int) (path.style.fillOpacity*255f)) & 0xFF;
				int strokeColor = ((Colour) path.style.stroke).colour;
				int strokeOpacity = ((int) (path.style.strokeOpacity*255f)) & 0xFF;

				// A path with id "background" (what SVGSerializer writes for a command with that
				// name) only sets the background colour, forced fully opaque, and produces no
				// command.
				if ("background".equals(path.id)) {
					props.bgFill = fillColor | 0xFF000000;
					continue;
				}

				BezierCurve curve = new BezierPathConverter(path.d).mCurve;
				// The alpha byte is OR-ed over the parsed colour, e.g. fill #FF0000 at opacity 0.5
				// becomes 0x7FFF0000.
				curve.mFillColor = fillColor | (fillOpacity << 24);
				curve.mStrokeColor = strokeColor | (strokeOpacity << 24);
				curve.mStrokeWidth = path.style.strokeWidth.floatValue();

				// fully transparent paths are skipped
				if (curve.getFillOpacity() == 0 && curve.getStrokeOpacity() == 0) {
					continue;
				}
				curve.updatePath(true);
				queue.add(new BezierCommand(curve));
			}
		}
		return new Pair<CommandStack, Properties>(queue, props);
	}

	@Deprecated
	public static CommandsQueue readCommandsFromString(String string) throws Exception {
		SVG svg = SVG.getFromString(string);
		return convertToCommands(svg);
	}

	@Deprecated
	public static CommandsQueue readCommandsFromStream(InputStream is) throws Exception {
		SVG svg = SVG.getFromInputStream(is);
		return convertToCommands(svg);
	}

	@Deprecated
	public static CommandsQueue readCommandsFromPath(String filePath) throws Exception {
		SVG svg = SVG.getFromInputStream(new FileInputStream(filePath));

		return convertToCommands(svg);
	}

	/**
	 * Builds the legacy queue. A path with id "eraser" becomes an EraseCommand that keeps only the
	 * stroke width, and other paths become PathCommands. Images whose href is a base64 PNG data
	 * URI become BitmapCommands with the element's transform copied in, and images with any other
	 * href are dropped.
	 */
	@Deprecated
	private static CommandsQueue convertToCommands(SVG svg) {
		CommandsQueue queue = new CommandsQueue();
		List<SvgObject> objs = SVGAccess.root(svg).getChildren();
		for (SvgObject obj: objs) {
			if (obj instanceof Path) {
				Path path = (Path) obj;
				boolean eraser = "eraser".equals(path.id);
				BezierCurve curve = new BezierPathConverter(path.d).mCurve;
				if (eraser) {
					curve.mStrokeWidth = path.style.strokeWidth.floatValue();
					queue.add(new EraseCommand(curve));
				} else {
					int fillColor = ((Colour) path.style.fill).colour;
					curve.mFillColor = fillColor | ( ((int) (path.style.fillOpacity*255f)) & 0xFF ) << 24;
					int strokeColor = ((Colour) path.style.stroke).colour;
					int strokeOpacity = ((int) (path.style.strokeOpacity*255f)) & 0xFF;
					curve.mStrokeColor = strokeColor | (strokeOpacity << 24);
					DRAW_MODE mode;
					// The mode depends on which colours are non-zero as whole ARGB ints: fill only
					// gives FILL and both give SQUARE. Otherwise it is BRUSH, so fill 0 with
					// stroke 0xFF000000 is drawn as BRUSH, as is a path with both colours 0.
					if (curve.mFillColor == 0 || curve.mStrokeColor == 0) {
						if (curve.mFillColor != 0) {
							mode = DRAW_MODE.FILL;
						} else {
							mode = DRAW_MODE.BRUSH;
						}
					} else {
						mode = DRAW_MODE.SQUARE;
					}
					curve.mStrokeWidth = path.style.strokeWidth.floatValue();
					queue.add(new PathCommand(curve, mode));
				}
			} else if (obj instanceof Image) {
				Image img = (Image) obj;
				if (img.href.startsWith("data:image/png;base64,")) {
					Bitmap bm = decodeBitmap(img.href.replace("data:image/png;base64,", ""));
					BitmapCommand bmComm = new BitmapCommand(bm);
					bmComm.mTransform.set(img.transform);
					queue.add(bmComm);
				}
			}
		}
		return queue;
	}

	/**
	 * Receives AndroidSVG's path segments and builds a BezierCurve in which each segment end is a
	 * BezierPoint carrying its own incoming and outgoing controls. Only move, cubic and close
	 * segments are accepted; line, quadratic and arc segments throw a RuntimeException, so path
	 * data must use M, C and z only, as SVGSerializer writes it.
	 */
	private static class BezierPathConverter implements PathInterface {

		public BezierCurve mCurve = new BezierCurve();

		/**
		 * A null path definition leaves mCurve with no points.
		 */
		public BezierPathConverter(PathDefinition pathDef) {
			if (pathDef != null) {
				pathDef.enumeratePath(this);
			}
		}

		@Override
		public void moveTo(float x, float y) {
			mCurve.addPoint(new BezierPoint(x, y));
		}

		@Override
		public void lineTo(float x, float y) {
			throw new RuntimeException();
		}

		@Override
		public void cubicTo(float x1, float y1, float x2, float y2, float x3, float y3) {
			// A segment's first control belongs to the point it leaves (mControl2) and its second
			// control to the new end point (mControl1).
			BezierPoint current = mCurve.getLastPoint();
			current.mControl2.set(x1, y1);
			BezierPoint next = new BezierPoint(x3, y3);
			next.mControl1.set(x2, y2);
			mCurve.addPoint(next);
		}

		@Override
		public void quadTo(float x1, float y1, float x2, float y2) {
			throw new RuntimeException();
		}

		@Override
		public void arcTo(float rx, float ry, float xAxisRotation, boolean largeArcFlag,
				boolean sweepFlag, float x, float y) {
			throw new RuntimeException();
		}

		@Override
		public void close() {
			// the closing segment ends on the first point: its end joins that point
			BezierPoint first = mCurve.getFirstPoint(), last = mCurve.getLastPoint();
			// SVGSerializer writes a closed curve as a final cubic back to the first point
			// followed by z, so reading it back yields a copy of the first point. That copy's
			// incoming control moves onto the first point and the copy is dropped, e.g. points A,
			// B, A' become A, B with A taking A''s mControl1. A single-point curve is left
			// unchanged.
			if (mCurve.mPoints.size() > 1 && first.x == last.x && first.y == last.y) {
				first.mControl1.set(last.mControl1.x, last.mControl1.y);
				mCurve.mPoints.remove(last);
			}
			mCurve.setClosed(true);
		}

	}

	/**
	 * Decodes the base64 text with default flags and lets BitmapFactory build the image;
	 * BitmapFactory returns null when the bytes are not a decodable image.
	 */
	public static Bitmap decodeBitmap(String input) {
		byte[] decodedByte = Base64.decode(input, 0);
		return BitmapFactory.decodeByteArray(decodedByte, 0, decodedByte.length);
	}
}
