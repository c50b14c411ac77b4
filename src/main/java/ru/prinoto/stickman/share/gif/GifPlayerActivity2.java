/*
 * Either plays a GIF file given by path or, with the share-only flag, hands the file straight to
 * share() and closes. onCreate reads both extras first. An empty path finishes at once, and
 * share-only finishes without inflating a layout. Otherwise the GIF is decoded into a
 * GifImageButton, and a MediaController is tied to it. The share-only path and the share button
 * both use share().
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.animation.animator.videocreator.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;

import com.lansatro.commons.utils.EnvUtils;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageButton;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity2 extends BaseRoboActivity {

	public static final String EXTRA_PATH = "gif_path";
	public static final String EXTRA_SHARE_ONLY = "share_only";
	
	private String mPath;
	private boolean mShareOnly;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		mShareOnly = getIntent().getBooleanExtra(EXTRA_SHARE_ONLY, false);
		mPath = getIntent().getStringExtra(EXTRA_PATH);
		
		if (TextUtils.isEmpty(mPath)) {
			finish();
		} else if (mShareOnly) {
			share();
			finish();
		} else {
	        setContentView(R.layout.gif_player_activity2);
	        
			GifImageButton gib = (GifImageButton)findViewById(com.animation.animator.videocreator.R.id.gif_viewer2);				
			try {
				GifDrawable gifFromPath = new GifDrawable(mPath);
				gib.setImageDrawable(gifFromPath);
			} catch (Exception e) {
				e.printStackTrace();
				// A GIF that fails to decode closes the activity, and the return keeps the
				// controller and listeners from being set up without a GifDrawable.
				finish();
				return;
			}
			
			final MediaController mc = new MediaController(this);
			// GifDrawable implements MediaController.MediaPlayerControl, so the controller drives
			// its playback directly; the cast holds because that drawable was just set.
			mc.setMediaPlayer((GifDrawable)gib.getDrawable());
			mc.setAnchorView(gib);
			gib.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mc.show();
				}
			});
	
			findViewById(com.animation.animator.videocreator.R.id.gif_share).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					share();
				}
			});
		}
	}
	
	private void share() {
	    Intent sendIntent = new Intent();
	    sendIntent.setAction(Intent.ACTION_SEND);
	    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
	    sendIntent.setType("image/gif");
	    if (!EnvUtils.safeStartActivity(this, sendIntent)) {
	    	Toast.makeText(this, com.lansatro.newvp.R.string.error, Toast.LENGTH_SHORT).show();
	    }
	}
	
}
