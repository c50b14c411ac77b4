/*
 * Base activity for scene previews: subclasses supply a layout containing a PreviewWidget with id
 * scene_preview, which RoboGuice injects, and the two public methods delegate to that widget.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.os.Handler;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.ScrProps;

import roboguice.inject.InjectView;

import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.widgets.PreviewWidget;

abstract public class Preview extends BaseRoboActivity {

	protected SceneManager mSceneManager = SceneManager.getInstance();
	
	@InjectView(R.id.scene_preview)
	protected PreviewWidget mPreviewWidget;
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScrProps.initialize(getApplicationContext());

		// With no current scene the activity is finished, though onCreate itself carries on and
		// returns normally.
		Scene scene = mSceneManager.getCurrentScene();
		
		if (scene == null) {
			finish();
		}
	}

    public void setHandler(Handler h) {
        mPreviewWidget.setHandler(h);
    }

    public Scene preparePreview(Scene scene) {
        return mPreviewWidget.preparePreview(scene);
    }

}
