/*
 * Renders a scene's current frame offscreen through a preview-mode StickmanView and turns the
 * result into a scaled icon, a square thumbnail or a shared PNG file. Each method builds its own
 * view, captures at scale 1 and then scales, crops or saves the bitmap.
 */
package ru.prinoto.stickman.widgets;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Random;

import roboguice.util.Ln;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;

public class StickmanViewUtils {
	
	public static Bitmap makeBigIcon(Context ctx, Scene scene, int width, int height) {
		StickmanView view = new StickmanView(ctx);
		view.setPreviewMode(true);
		view.setScene(scene);

		Bitmap icon = Bitmap.createBitmap(width, height,
				Bitmap.Config.ARGB_8888);

		Bitmap scrShot = view.makeBitmapFromCurrentFrame(1f);
		// Scales to fit the width and centers vertically. An 800x480 capture drawn into 200x100
		// gives multi 0.25 and a 120 px tall image, so the offset is 10 and 10 px is cut from the
		// top and from the bottom. A shorter image gives a negative offset and is shifted down
		// instead.
		float multi = width / (float)scrShot.getWidth();

		int y_offset = (int) ((scrShot.getHeight() * multi - height) / 2.0f);

		Matrix m = new Matrix();
		m.setScale(multi, multi);
		m.postTranslate(0, -y_offset);
		new Canvas(icon).drawBitmap(scrShot, m, null);
		return icon;
	}
		
	public static Bitmap makeThumb(Context ctx, Scene scene, int size) {
		StickmanView view = new StickmanView(ctx);
		view.setPreviewMode(true);
		view.setScene(scene);
		Frame currentFrame = view.getScene().currentFrame();

		Bitmap scrShot = view.makeBitmapFromCurrentFrame(1f);
		UPoint rPoint = null;
		if (currentFrame.getUnits().size() > 0) {
			Random r = new Random();
			// The pre-decrement reaches zero on the fourth pass, so at most three random points
			// are tried.
			int count = 4;
			do {
				if (--count == 0)
					break;
				int rnd = r.nextInt(currentFrame.getUnits().size());
				Unit randomUnit = currentFrame.getUnits().get(rnd);
				rnd = r.nextInt(randomUnit.getPoints().size());
				UPoint cand = randomUnit.getPoints().get(rnd);
				// A candidate must lie more than size away from every edge, which keeps the square
				// crop centered on it inside the capture.
				if (cand.x > size && cand.y > size
						&& cand.x < scrShot.getWidth() - size
						&& cand.y < scrShot.getHeight() - size) {
					rPoint = cand;
					break;
				}
			} while (true);
		}
		if (rPoint == null)
			rPoint = new UPoint(150, 150);
		// Crops a size by size square centered on the chosen point.
		Bitmap zoomscr = Bitmap.createBitmap(scrShot,
				(int) (rPoint.x - size / 2), (int) (rPoint.y - size / 2), size,
				size, null, true);
		return zoomscr;
	}

    public static void screenshot(Context ctx, Scene scene) {
        StickmanView view = new StickmanView(ctx);
        view.setPreviewMode(true);
        view.setScene(scene);
        Random rnd = new Random();
        String fname;
        File f;
        // Draws random numbers until the scr<num>.png name is unused in the internal directory;
        // the number may be negative.
        do {
            int num = rnd.nextInt();
            fname = StickmanApp.INTERNAL_UTIL + "/scr" + num + ".png";
            f = new File(fname);
        } while(f.exists());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(f);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            // Gives up before rendering if the file cannot be opened for writing.
            return;
        }
        Bitmap scr = view.makeBitmapFromCurrentFrame(1f);
        // PNG is lossless, so the quality argument has no effect.
        scr.compress(Bitmap.CompressFormat.PNG, 100, fos);
        try {
            fos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        ContentValues content = new ContentValues(6);
        content.put(MediaStore.Video.Media.TITLE, "Test");
        content.put(MediaStore.Video.Media.DATE_ADDED,
                System.currentTimeMillis() / 1000L);
        content.put(MediaStore.Video.Media.MIME_TYPE, "image/png");
        content.put(MediaStore.Video.Media.DISPLAY_NAME, "Animating Touch");
        content.put(MediaStore.Video.Media.DATA, fname);
        ContentResolver resolver = ctx.getContentResolver();
        // Registers the written path with the media store's images table. The content URI it
        // returns is what gets scanned and shared.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                content);
        ctx.sendBroadcast(new Intent(
                Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
        Ln.i("Sharing uri: " + uri);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        try {
            // The share intent is wrapped in a chooser; if no activity can take it, a short toast
            // is shown instead.
            ctx.startActivity(Intent.createChooser(intent, "Upload the image via:"));
        } catch (ActivityNotFoundException e) {

            Toast.makeText(ctx, "cannot share", Toast.LENGTH_SHORT).show();
        }
    }

}
