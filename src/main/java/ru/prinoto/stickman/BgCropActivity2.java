/*
 * Crops a background image to the target size given by the "w" and "h" extras. The source comes
 * either from EXTRA_EMBEDDED, a colon-separated name that picks a common SVG, an external pack zip
 * or a scene PNG, or from EXTRA_EXTERNAL, with the image Uri carried as the intent data. The
 * loaded bitmap is kept in mBm and shown in the BgCropper2 widget at the crop size. A seek bar and
 * the widget's scale are kept in step through a linear mapping. Apply writes the crop as a JPEG
 * and returns its file path under "bm"; mBm is recycled in onDestroy.
 */
package ru.prinoto.stickman;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import com.animation.animator.videocreator.R;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Toast;

import com.google.inject.internal.Preconditions;
import com.lansatro.commons.utils.BitmapUtils;
import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.SVGUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.BackgroundData;
import ru.prinoto.stickman.widgets.AbstractCropper;
import ru.prinoto.stickman.widgets.BgCropper2;

public class BgCropActivity2
    extends RoboActivity
    implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {

  public static final String EXTRA_EXTERNAL = "ext";
  public static final String EXTRA_EMBEDDED = "embedded";
  public static final String EXTRA_SVG = "svg";
  public static final String XPAD = "xpad";
  public static final String YPAD = "ypad";
  public static final String LENGTH = "length";

  private BgCropper2 mCropper;
  private ImageButton mApply;
  private ImageButton mBack;
  private Bitmap mBm;
  private SeekBar mScale;
  private int mWidth;
  private int mHeight;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    UIUtils.basicWindowSetup(this);

    setContentView(R.layout.bg_crop_activity2);
    mCropper = (BgCropper2) findViewById(com.animation.animator.videocreator.R.id.bg_cropper_widget);
    mApply = (ImageButton) findViewById(com.animation.animator.videocreator.R.id.bg_apply);
    mBack = (ImageButton) findViewById(com.animation.animator.videocreator.R.id.bg_cancel);
    mScale = (SeekBar) findViewById(com.animation.animator.videocreator.R.id.bg_scale);

    mCropper.setBackgroundColor(Color.WHITE);

    // setup listeners
    mApply.setOnClickListener(this);
    mBack.setOnClickListener(this);
    mScale.setOnSeekBarChangeListener(this);
    // Only the apply button remains visible; the cancel button and scale bar are hidden but keep
    // their listeners.
    mBack.setVisibility(View.GONE);
    mScale.setVisibility(View.GONE);

    Bundle extras = getIntent().getExtras();

    // A missing "w" or "h" extra reads as 0.
    int width = extras.getInt("w");
    int height = extras.getInt("h");
    // These must be stored before the branches below, because fromAlbums decodes against mWidth
    // and mHeight.
    mWidth = width;
    mHeight = height;

    if (extras.containsKey(EXTRA_EMBEDDED)) {
      String bg = extras.getString(EXTRA_EMBEDDED);
      // Throws IllegalStateException if the value has no colon.
      Preconditions.checkState(bg.contains(":"));

      String path = null;
      // ":night" splits into an empty first part and "night", which gives the common pack's night
      // folder plus "/bg.svg", rasterized at exactly width by height.
      if (bg.startsWith(":")) {
        bg = bg.split(":")[1];
        path = BackgroundData.makePathToOwn("common", bg);
        path += "/bg.svg";
        mBm = getEmbeddedSvgBg(path, width, height);
      } else if (bg.contains(".")) {
        path = BackgroundData.pathToExternalPackZip(bg);
        getExternalPngBg(path, width, height);
      } else {
        // "park:night" yields the scene "park" and the background "night", and the file read is
        // bg.png in that folder.
        String sceneName = bg.split(":")[0];
        bg = bg.split(":")[1];
        path = BackgroundData.makePathToOwn(sceneName, bg);
        path += "/bg.png";
        getEmbeddedPngBg(path, width, height);
      }

      // Each loader catches its own errors and leaves mBm null. The activity then finishes without
      // calling setResult, so the caller sees RESULT_CANCELED.
      if (mBm == null) {
        finish();
        return;
      }

      mCropper.setImageBitmap(mBm);
      mCropper.setCropSize(width, height);

    } else if (extras.containsKey(EXTRA_EXTERNAL)) {

      Uri extUri = getIntent().getData();
      fromAlbums(extUri);

      if (mBm == null) {
        finish();
        return;
      }

      mCropper.setImageBitmap(mBm);
      mCropper.setCropSize(width, height);
    }

    mCropper.setOnTransformListener(new AbstractCropper.OnTransformListener() {

      @Override
      public void onScale(float newScale) {
        // Inverse of the mapping in onProgressChanged: scale 1.0 gives progress 40 and scale 0.2
        // gives 0.
        mScale.setProgress((int) (50 * newScale - 10));
      }

      @Override
      public void onRotate(float newRotate) {
      }
    });

  } // end onCreate

  /**
   * Enlarges the source only when it is smaller than the target in some dimension. Target 800x480
   * with a 400x400 source gives coef max(2, 1.2) = 2 and scaleFactor 2.2, so the result is
   * 880x880, with a 10% margin beyond the crop. Because any enlargement is more than 1.1, the 1.05
   * test fails only when coef is at most 1, and then the source is used as is. The result is
   * stored in mBm.
   */
  private void getExternalPngBg(String path, int width, int height) {
    try {
      Bitmap source = ZipUtils.getBitmap(path, "bg.png");

      float scaleFactor = 1;
      float coef = Math.max((float) width / (float) source.getWidth(), (float) height
          / (float) source.getHeight());
      if (coef > 1) {
        scaleFactor = 1.1f * coef;
      }

      if (scaleFactor > 1.05f) { // if scaleFactor is more than 105%, scale
                                 // bitmap
        mBm = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scaleFactor),
            (int) (source.getHeight() * scaleFactor), true);
        // The source is freed only when a scaled copy replaces it.
        source.recycle();
      } else { // crop directly
        mBm = source;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Same sizing rule as getExternalPngBg, but the PNG is decoded from an asset stream; the result
   * is stored in mBm.
   */
  private void getEmbeddedPngBg(String path, int width, int height) {
    try {
      InputStream is = getAssets().open(path);
      Bitmap source = BitmapFactory.decodeStream(is);

      float scaleFactor = 1;
      float coef = Math.max((float) width / (float) source.getWidth(), (float) height
          / (float) source.getHeight());
      if (coef > 1) {
        scaleFactor = 1.1f * coef;
      }

      if (scaleFactor > 1.05f) { // if scaleFactor is more than 105%, scale
                                 // bitmap
        mBm = Bitmap.createScaledBitmap(source, (int) (source.getWidth() * scaleFactor),
            (int) (source.getHeight() * scaleFactor), true);
        source.recycle();
      } else { // crop directly
        mBm = source;
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * Unlike the PNG loaders, this returns the bitmap instead of setting mBm, and returns null on
   * failure.
   */
  private Bitmap getEmbeddedSvgBg(String assetPath, int sceneWidth, int sceneHeight) {
    Bitmap res = null;
    try {
      res = SVGUtils.rasterSVG(sceneWidth, sceneHeight, assetPath, Color.BLACK, 1.0f);

    } catch (Exception e) {
      e.printStackTrace();
    }
    return res;
  }

  private void fromAlbums(Uri extUri) {

    mBm = BitmapUtils.getSafeOptimizedBitmap(this, extUri, mWidth, mHeight, false);

  }

  @Override
  public void onClick(View view) {

    if (view.getId() == com.animation.animator.videocreator.R.id.bg_apply) {

      // Takes the current crop from the widget, which reflects the user's pan and scale.
      Bitmap croppedBm = mCropper.crop();

      Intent data = new Intent();

      // A fixed name, so each apply overwrites the previous file; the caller gets only the path.
      File bmFile = new File(StickmanApp.INTERNAL_UTIL, "~bg.jpg");
      FileOutputStream fos = null;
      try {
        fos = new FileOutputStream(bmFile);
        // Quality 100 gives the least lossy JPEG output.
        croppedBm.compress(Bitmap.CompressFormat.JPEG, 100, fos);
      } catch (Exception e) {
        e.printStackTrace();
        // When writing fails, the caller receives RESULT_CANCELED and no path.
        setResult(RESULT_CANCELED);
        finish();
        Toast.makeText(this, "Error 42 - cannot make a background", Toast.LENGTH_SHORT).show();
        return;
      } finally {
        // Runs on both paths, including before the early return in the catch.
        IOUtils.closeQuietly(fos);
      }

      data.putExtra("bm", bmFile.getAbsolutePath());
      setResult(RESULT_OK, data);
      finish();

    } else if (view.getId() == com.animation.animator.videocreator.R.id.bg_cancel) {
      setResult(RESULT_CANCELED);
      finish();
    }
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
    // The third argument is true only for user drags, so setProgress calls from onScale do not
    // feed back into the cropper.
    if (b) {

      // Progress 0 maps to 0.2, 40 to 1.0 and 90 to 2.0.
      float val = (i + 10) / 50.0f;
      mCropper.scale(val);
    }
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }

  @Override
  protected void onDestroy() {
    // mBm is null when loading failed, hence the check.
    if (mBm != null) {
      mBm.recycle();
    }

    super.onDestroy();
  }


  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }

}
