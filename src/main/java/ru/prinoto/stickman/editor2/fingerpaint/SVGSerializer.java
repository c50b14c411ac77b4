/*
 * Writes drawing commands as SVG text or files in the form SVGHelper reads back. Both serialize
 * overloads open an svg root whose size and viewBox come from the ScrProps screen dimensions, then
 * emit one element for each supported command. Curves become path elements made of an absolute
 * move followed by cubic segments, and bitmaps in the legacy queue become image elements holding a
 * base64 PNG. The legacy CommandsQueue save overloads print and swallow any exception, while the
 * CommandStack ones let IOException through.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Xml;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.Locale;

import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.commands.Command;
import ru.prinoto.stickman.editor2.fingerpaint.commands.BitmapCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.CommandsQueue;
import ru.prinoto.stickman.editor2.fingerpaint.commands.EraseCommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.ICommand;
import ru.prinoto.stickman.editor2.fingerpaint.commands.PathCommand;
import ru.prinoto.stickman.editor2.tools.points.BezierPoint;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;
import ru.prinoto.stickman.editor2.vector.CommandStack;

public class SVGSerializer {

	/**
	 * %1s is a minimum width of one, not an argument index, so arguments are taken in order. Float
	 * coordinates print through toString, e.g. 12.5 and 40 give "M12.5,40.0" whatever the locale.
	 */
	private static final String ABS_MOVE_FORMAT = "M%1s,%2s";
	private static final String CUBIC_FORMAT = "C%1s,%2s %3s,%4s %5s,%6s";

	public static String serialize(CommandsQueue commands) throws IOException {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "svg");
		serializer.attribute("", "version", "1.1");
		serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
		serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
		serializer.attribute("", "width",  ScrProps.screenWidth + "px");
		serializer.attribute("", "height", ScrProps.screenHeight + "px");
		serializer.attribute("", "viewBox", String.format("%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

		// PathCommand and EraseCommand share one curve writer; the eraser flag adds id "eraser",
		// which SVGHelper's legacy reader turns back into an EraseCommand. Other command types are
		// skipped.
		for (ICommand command: commands.mList) {
			if (command instanceof PathCommand) {
				PathCommand pc = (PathCommand) command;
				serializeCurve(serializer, pc.mBezierCurve, false);
			} else if (command instanceof EraseCommand) {
				serializeCurve(serializer, ((EraseCommand)command).mBezierCurve, true);
			} else if (command instanceof BitmapCommand) {
				Bitmap bm = ((BitmapCommand)command).mBitmap;
				Matrix transform = ((BitmapCommand)command).mTransform;
				serializeImageBase64(serializer, bm, transform);
			}
		}

		serializer.endTag("", "svg");
		serializer.endDocument();

		return writer.toString();
	}

	public static String serialize(CommandStack commands) throws IOException {

		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		serializer.setOutput(writer);
		serializer.startDocument("UTF-8", true);
		serializer.startTag("", "svg");
		serializer.attribute("", "version", "1.1");
		serializer.attribute("", "xmlns", "http://www.w3.org/2000/svg");
		serializer.attribute("", "xmlns:xlink", "http://www.w3.org/1999/xlink");
		serializer.attribute("", "width",  ScrProps.screenWidth + "px");
		serializer.attribute("", "height", ScrProps.screenHeight + "px");
		serializer.attribute("", "viewBox", String.format("%d %d %d %d", 0, 0, ScrProps.screenWidth, ScrProps.screenHeight));

		// Only BezierCommands are written; any other command in the stack leaves no trace in the
		// output.
		for (Command command: commands) {
			if (command instanceof BezierCommand) {
				serializeBezierCommand(serializer, (BezierCommand) command);
			}
		}

		serializer.endTag("", "svg");
		serializer.endDocument();

		return writer.toString();
	}

	private static void serializeImageBase64(XmlSerializer serializer, Bitmap bm, Matrix transform) throws IOException {
		serializer.startTag("", "image");
		serializer.attribute("", "x", "0");
		serializer.attribute("", "y", "0");
		serializer.attribute("", "width", "" + bm.getWidth());
		serializer.attribute("", "height", "" + bm.getHeight());
		String base64 = encodeBitmap(bm);
		serializer.attribute("", "xlink:href", "data:image/png;base64," + base64);

		// Android's Matrix holds a row-major 3x3 array, while SVG's matrix(a,b,c,d,e,f) takes
		// scaleX, skewY, skewX, scaleY, transX, transY, hence the reordering. Perspective entries
		// are dropped, and values are rounded to two decimals with Locale.US so the separator is a
		// dot, e.g. a translation by (10,20) gives matrix(1.00,0.00,0.00,1.00,10.00,20.00).
		float[] vals = new float[9];
		transform.getValues(vals);
		String transformString = String.format(Locale.US, "matrix(%.2f,%.2f,%.2f,%.2f,%.2f,%.2f)",
				vals[Matrix.MSCALE_X], vals[Matrix.MSKEW_Y],
				vals[Matrix.MSKEW_X], vals[Matrix.MSCALE_Y],
				vals[Matrix.MTRANS_X], vals[Matrix.MTRANS_Y]);
		serializer.attribute("", "transform", transformString);
		serializer.endTag("", "image");
	}

	/**
	 * Compresses to lossless PNG, where the quality argument has no effect, then base64-encodes
	 * with default flags; SVGHelper.decodeBitmap reverses this.
	 */
	public static String encodeBitmap(Bitmap image) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		image.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return Base64.encodeToString(baos.toByteArray(), 0);
	}

	private static void serializeBezierCommand(XmlSerializer serializer, BezierCommand bezierCommand) throws IOException {

		// Commands reporting isTrivial produce no element at all.
		if (bezierCommand.isTrivial()) {
			return;
		}

		serializer.startTag("", "path");

		// The command name becomes the id, so a command named "background" is read back by
		// SVGHelper as the background colour instead of as a curve.
		if (!TextUtils.isEmpty(bezierCommand.mName)) {
			serializer.attribute("", "id", bezierCommand.mName);
		}

		BezierCurve elem = bezierCommand.mCurve;
		BezierPoint start = elem.getFirstPoint();
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(ABS_MOVE_FORMAT, start.x, start.y));
		// Each consecutive pair of points gives one cubic segment, built from the first point's
		// outgoing control and the second point's incoming control. A closed curve adds one more
		// segment from the last point back to the first, then z, e.g. three points closed give M,
		// three C segments and z.
		for (int i = 0; i < elem.mPoints.size() - 1; i++) {
			builder.append(" ");
			builder.append(cubicString(elem.mPoints.get(i), elem.mPoints.get(i+1)));
		}
		if (elem.isClosed()) {
			builder.append(" ");
			builder.append(cubicString(elem.mPoints.get(elem.mPoints.size() - 1), elem.mPoints.get(0)));
			builder.append(" z");
		}
		serializer.attribute("", "d", builder.toString());
		// Colours keep only the low 24 bits, e.g. 0x7FFF0000 becomes #FF0000, and the alpha byte
		// goes to the opacity instead, e.g. 0x80 gives 128/255 = 0.5019608. The & 0xFF undoes sign
		// extension so that alpha 0xFF gives 1.0. An open curve always gets fill-opacity 0,
		// whatever its fill colour.
		String fillColor = String.format("#%06X", (0xFFFFFF & elem.mFillColor));
		String fillOpacity = ( elem.isClosed() ? "" + (float)((elem.mFillColor >> 24) & 0xFF) / 255f : "0" );
		String strokeColor = String.format("#%06X", (0xFFFFFF & elem.mStrokeColor));
		String strokeOpacity = "" + (float)((elem.mStrokeColor >> 24) & 0xFF) / 255f;
		String style = String.format("fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round", fillColor, strokeColor, elem.mStrokeWidth, fillOpacity, strokeOpacity);
		serializer.attribute("", "style", style);
		serializer.endTag("", "path");
	}

	/**
	 * Legacy counterpart of serializeBezierCommand with identical output, except that the id is
	 * "eraser" for erase strokes instead of coming from a command name.
	 */
	@Deprecated
	private static void serializeCurve(XmlSerializer serializer, BezierCurve elem, boolean eraser) throws IOException {

		if (elem.isTrivial()) {
			return;
		}

		serializer.startTag("", "path");
		if (eraser) {
			serializer.attribute("", "id", "eraser");
		}
		BezierPoint start = elem.getFirstPoint();
		StringBuilder builder = new StringBuilder();
		builder.append(String.format(ABS_MOVE_FORMAT, start.x, start.y));
		for (int i = 0; i < elem.mPoints.size() - 1; i++) {
			builder.append(" ");
			builder.append(cubicString(elem.mPoints.get(i), elem.mPoints.get(i+1)));
		}
		if (elem.isClosed()) {
			builder.append(" ");
			builder.append(cubicString(elem.mPoints.get(elem.mPoints.size() - 1), elem.mPoints.get(0)));
			builder.append(" z");
		}
		serializer.attribute("", "d", builder.toString());
		String fillColor = String.format("#%06X", (0xFFFFFF & elem.mFillColor));
		String fillOpacity = ( elem.isClosed() ? "" + (float)((elem.mFillColor >> 24) & 0xFF) / 255f : "0" );
		String strokeColor = String.format("#%06X", (0xFFFFFF & elem.mStrokeColor));
		String strokeOpacity = "" + (float)((elem.mStrokeColor >> 24) & 0xFF) / 255f;
		String style = String.format("fill:%1s; stroke:%2s; stroke-width:%3s; fill-opacity:%4s; stroke-opacity:%5s; stroke-linejoin:round;stroke-linecap:round", fillColor, strokeColor, elem.mStrokeWidth, fillOpacity, strokeOpacity);
		serializer.attribute("", "style", style);
		serializer.endTag("", "path");
	}

	private static String cubicString(BezierPoint from, BezierPoint to) {
		return String.format(CUBIC_FORMAT, from.mControl2.x, from.mControl2.y, to.mControl1.x, to.mControl1.y, to.x, to.y);
	}

	/**
	 * The stream is closed only after the inner save returns, which it always does because that
	 * overload catches everything. A failure to open the file is printed and ignored, so the
	 * caller gets no sign of failure.
	 */
	public static void save(CommandsQueue commands, String path) {
		try {
			FileOutputStream fos = new FileOutputStream(path);
			save(commands, fos);
			IOUtils.closeQuietly(fos);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The writer is flushed but not closed, so the caller's stream stays open; SaveTools relies on
	 * this to close a zip entry and go on writing. The writer uses the platform default charset,
	 * UTF-8 on Android, which matches the encoding declared in the XML prolog.
	 */
	public static void save(CommandsQueue commands, OutputStream os) {
		try {
			OutputStreamWriter oswriter = new OutputStreamWriter(os);
			oswriter.write(serialize(commands));
			oswriter.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void save(CommandStack commands, String path) throws IOException {
		FileOutputStream fos = new FileOutputStream(path);
		save(commands, fos);
		IOUtils.closeQuietly(fos);
	}

	/**
	 * Same stream handling as the legacy overload, but failures reach the caller.
	 */
	public static void save(CommandStack commands, OutputStream os) throws IOException {
		OutputStreamWriter oswriter = new OutputStreamWriter(os);
		oswriter.write(serialize(commands));
		oswriter.flush();
	}

}
