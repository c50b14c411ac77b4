package ru.prinoto.stickman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lansatro.commons.utils.BuildType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import ru.prinoto.stickman.units.Manifest;

/**
 * The app's start in its host, Robolectric (not a test: the test command leaves it out).
 * Robolectric creates the Application (StickmanApp, given an ANDROID_ID as a device has); this starts the activity named by -Dactivity (the
 * launcher by default), with -Ddata=FILE as the Intent's data and -Dscene=FILE (a path, or a name in SAVED_DIR) as
 * the current scene, -Dflavor=NAME as the build's flavour and -Dfirebase=DIR as the Firebase project's content, lays
 * out and draws its window and the dialogs on it into target/start.png and prints the texts on screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// StickmanApp on a device with an ANDROID_ID, a 1080x1920 phone turned as the activity declares
@Config(application = Host.Device.class, qualifiers = "w360dp-h640dp-xxhdpi")
public class Start {

    static final String LAUNCHER = "ru.prinoto.stickman.NewLandingActivity3";

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", LAUNCHER);
        Class<? extends Activity> cls;
        try {
            cls = Class.forName(name).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            System.out.println(name + " is not written yet: starting a plain android.app.Activity instead.");
            cls = Activity.class;
        }
        // the services that StickmanApp starts (UnpackService unpacks the content)
        StickmanApp app = Host.awaitContent();
        System.out.println("StickmanApp started: content unpacked " + app.assetsAreReady() + ", "
                + Manifest.getInstance().getItemsNumber() + " items in the catalogue, saved cartoons in "
                + StickmanApp.SAVED_DIR + ": " + java.util.Arrays.toString(new File(StickmanApp.SAVED_DIR).list()));
        String flavor = System.getProperty("flavor");
        if (flavor != null && !flavor.isEmpty()) {
            // the app as built for another flavour (its R.string.FLAVOR)
            BuildType.init(flavor);
        }
        String firebase = System.getProperty("firebase");
        if (firebase != null && !firebase.isEmpty()) {
            fillFirebase(new File(firebase));
        }
        String scene = System.getProperty("scene");
        if (scene != null && !scene.isEmpty()) {
            // as the saved-cartoons grid does before it opens an editor: the scene becomes the current one
            File file = new File(scene).isFile() ? new File(scene) : new File(StickmanApp.SAVED_DIR, scene);
            SceneManager.getInstance().loadFromPath(file.getAbsolutePath());
            SceneManager.getInstance().getCurrentScene().ffToEnd();
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        String data = System.getProperty("data");
        if (data != null && !data.isEmpty()) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.fromFile(new File(data).getAbsoluteFile()));
        }
        Host.turnDisplayFor(cls);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        Host.runStartedServices();
        Host.idleUntil(2000, null);
        Activity activity = controller.get();
        System.out.println("Application: " + activity.getApplication().getClass().getName() + " (a StickmanApp)");
        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        View root = activity.getWindow().getDecorView();
        int w = root.getResources().getDisplayMetrics().widthPixels, h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        root.draw(canvas);
        // the dialogs on top of it, in the middle of the screen, as a window manager shows them
        List<View> dialogs = new ArrayList<>();
        for (android.app.Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View d = dialog.getWindow().getDecorView();
                d.measure(View.MeasureSpec.makeMeasureSpec(w * 9 / 10, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(h * 9 / 10, View.MeasureSpec.AT_MOST));
                d.layout(0, 0, d.getMeasuredWidth(), d.getMeasuredHeight());
                canvas.drawColor(0x99000000);
                canvas.save();
                canvas.translate((w - d.getWidth()) / 2f, (h - d.getHeight()) / 2f);
                d.draw(canvas);
                canvas.restore();
                dialogs.add(d);
            }
        }
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window drawn to " + png.getAbsolutePath());
        System.out.println("Texts on screen:");
        printTexts(root);
        for (View d : dialogs) {
            System.out.println("Dialog on top:");
            printTexts(d);
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    /** The Firebase project's content, from a folder: database.json (the database's tree) and storage/ (its files). */
    private static void fillFirebase(File dir) throws Exception {
        File json = new File(dir, "database.json");
        if (json.isFile()) {
            Map<String, Object> tree = new Gson().fromJson(new String(Files.readAllBytes(json.toPath()), "UTF-8"),
                    new TypeToken<Map<String, Object>>() { }.getType());
            for (Map.Entry<String, Object> node : tree.entrySet()) {
                FirebaseDatabase.getInstance().getReference().child(node.getKey()).setValue(node.getValue());
            }
        }
        Path storage = new File(dir, "storage").toPath();
        if (Files.isDirectory(storage)) {
            try (Stream<Path> files = Files.walk(storage)) {
                for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                    FirebaseStorage.getInstance().getReference().child(storage.relativize(f).toString()).putBytes(Files.readAllBytes(f));
                }
            }
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                printTexts(g.getChildAt(i));
            }
        }
    }
}
