/*
 * Shows a GIF file whose path arrives in the launching Intent, and offers to share it. onCreate
 * sets up the window and layout, decodes the file into a GifAnimationDrawable placed in the image
 * view, then wires the share button to send the same path to other apps.
 */
package ru.prinoto.stickman.share.gif;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import com.animation.animator.videocreator.R;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import ru.prinoto.stickman.BaseRoboActivity;

public class GifPlayerActivity extends BaseRoboActivity {

	public static final String EXTRA_PATH = "gif_path";
	
	private String mPath;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        UIUtils.basicWindowSetup(this);

        setContentView(R.layout.gif_player_activity);
        
		ImageView imv = (ImageView)findViewById(com.animation.animator.videocreator.R.id.gif_viewer);
		
		try {
			// mPath is stored before the file is decoded, so the share button still has a path to
			// send if an IOException interrupts loading.
			mPath = getIntent().getStringExtra(EXTRA_PATH);
			File f = new File(mPath);
			GifAnimationDrawable dr = new GifAnimationDrawable(f, true);
			imv.setImageDrawable(dr);
			dr.setOneShot(false);
		} catch (IOException e) {
			e.printStackTrace();
		}

		Button share = (Button)findViewById(com.animation.animator.videocreator.R.id.gif_share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (!TextUtils.isEmpty(mPath)) {
			    Intent sendIntent = new Intent();
			    sendIntent.setAction(Intent.ACTION_SEND);
			    sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + mPath));
			    sendIntent.setType("image/gif");
			    startActivity(sendIntent);
				}
			}
		});
	}
	
}
