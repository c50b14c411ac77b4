/*
 * Previews a single item on a StickmanView in item-preview mode, placed over the manager's default
 * scene. The item is found by name from ITEM_EXTRA or, for ITEM_EXTRA_PATH, after moving its file
 * into the custom items directory. Manifest then builds it and it is placed at the centre of the
 * default scene size in the current frame. Without either extra the activity finishes.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.util.Log;

import com.lansatro.commons.utils.FileUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.commons.utils.UIUtils;

import java.io.File;
import java.io.IOException;

import roboguice.activity.RoboActivity;

import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.units.Scene;
import ru.prinoto.stickman.units.SceneSize;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.widgets.StickmanView;

public class ItemPreview extends RoboActivity {

    public final static String ITEM_EXTRA = "item";
    public final static String ITEM_EXTRA_PATH = "path";
    
    private StickmanView mStickmanView;
    private SceneManager mSceneManager = SceneManager.getInstance();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UIUtils.basicWindowSetup(this);
    
        mStickmanView = new StickmanView(this);
        mStickmanView.mIsItemPreview = true;
        Scene scene = mSceneManager.getDefaultScene();
        mStickmanView.setScene(scene);
        setContentView(mStickmanView);
  
        Manifest.Item item = null;
        Bundle extras = getIntent().getExtras();
        // When both extras are present, the name extra wins; if the item cannot be built or the
        // copy fails, only the empty scene is shown.
        if (extras.containsKey(ITEM_EXTRA)) {
            String itemName = extras.getString(ITEM_EXTRA);
            item = Manifest.getInstance().makeCustomItemByName(itemName);
        } else if (extras.containsKey(ITEM_EXTRA_PATH)){
            String path = extras.getString(ITEM_EXTRA_PATH);
            try {
                String name = processItem(path);
                item = Manifest.getInstance().makeCustomItemByName(name);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.e("stickman.ItemPreview", "no item");
            finish();
            return;
        }
        
        if (item != null) {
            float[] center = screenCenter();
            scene.instantiateItem(item, new UPoint(center[0], center[1]), scene.currentFrame());
        }
        
    }
    
    /**
     * Moves the file to the custom items directory as <name>.ati. It skips the copy and delete
     * when the source already is that file, so a file opened from there is not deleted. It returns
     * the name used to look up the item.
     */
    private String processItem(String path) throws IOException {
        String realname = EntryActivity.getName(path);
        File dest = new File(StickmanApp.getCustomItemsDir(), realname+".ati");
        File src = new File(path);
        if (!dest.getAbsolutePath().equals(src.getAbsolutePath())) {
            FileUtils.copyFile(src, dest, true);
            src.delete();
        }
        return realname;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the view whenever the activity returns to the foreground.
        mStickmanView.invalidate();
    }

    /**
     * Uses the default scene size rather than the display, so a 480x800 default gives the centre
     * (240, 400).
     */
    private static float[] screenCenter() {
        SceneSize screenSize = SceneSize.getDefault();
        return new float[] { screenSize.w/2f, screenSize.h/2f };
    }

}
