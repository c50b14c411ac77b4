/*
 * Robolectric tests of the help screens: the paged tutorial with its live demo, the what's-new
 * dialog on the home screen, and the tutorials dialog. Both dialogs lead to HtmlTutorial.
 * previewIn finds a PreviewWidget anywhere in a view tree, so a test can watch its scene play.
 * shownPage builds HtmlTutorial from a started intent and returns the HTML file the WebView last
 * loaded. HomeTest.launch and HomeTest.nextStarted supply the home screens and the intents the app
 * starts.
 */
package ru.prinoto.stickman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.Stuff;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import ru.prinoto.stickman.help.HtmlTutorial;
import ru.prinoto.stickman.help.TutorialActivity;
import ru.prinoto.stickman.widgets.PreviewWidget;

/** The intro tutorial, the what's-new dialog and the HTML help pages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpTest {

    @Before
    public void startApp() throws Exception {
        Host.awaitContent();
    }

    /**
     * Depth-first, parent before children: returns the first PreviewWidget found, or null. A view
     * that is not a group fails the loop condition at once.
     */
    private static PreviewWidget previewIn(View v) {
        if (v instanceof PreviewWidget) {
            return (PreviewWidget) v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            PreviewWidget pw = previewIn(((ViewGroup) v).getChildAt(i));
            if (pw != null) {
                return pw;
            }
        }
        return null;
    }

    /** Plays and shows the page of the file that HtmlTutorial was started for. */
    private static String shownPage(Intent help) throws Exception {
        // Checks the intent is for HtmlTutorial before building from it.
        assertEquals(HtmlTutorial.class.getName(), help.getComponent().getClassName());
        HtmlTutorial page = Robolectric.buildActivity(HtmlTutorial.class, help).setup().get();
        // The WebView is expected as the first child of the content frame.
        WebView web = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The path of the last loaded URL is read as a file on disk.
        File html = new File(Uri.parse(Shadows.shadowOf(web).getLastLoadedUrl()).getPath());
        // The file name must be the extra plus .html; for example, editor_tutorial_en becomes
        // editor_tutorial_en.html.
        assertEquals(help.getStringExtra(HtmlTutorial.TUT_EXTRA) + ".html", html.getName());
        return new String(Files.readAllBytes(html.toPath()), "UTF-8");
    }

    @Test
    public void theTutorialPagesPlayTheWhiteDemoLive() throws Exception {
        TutorialActivity tutorial = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        ViewPager pager = tutorial.findViewById(R.id.pager2);
        assertEquals(7, pager.getAdapter().getCount());

        // Jumps to the second page without smooth scrolling; the 300 ms idle lets that page build
        // its preview.
        pager.setCurrentItem(1, false);
        Host.idleUntil(300, null);
        PreviewWidget live = previewIn(pager);
        // Records the current frame, then waits up to 2 s for it to change, which shows the demo
        // is playing.
        int frame = live.getScene().getCurrentIndex();
        Host.idleUntil(2000, () -> live.getScene().getCurrentIndex() != frame);

        // The demo's file is expected in the saved folder.
        assertTrue(new File(StickmanApp.SAVED_DIR, "~white.ats").isFile());
        assertEquals("#206194", live.getScene().getFrameByIndex(0).getBg());
        assertNotEquals(frame, live.getScene().getCurrentIndex());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.tut_skip).getVisibility());
        // The skip button shows on early pages and is invisible on the last of the 7.
        pager.setCurrentItem(6, false);
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.tut_skip).getVisibility());
    }

    @Test
    public void whatsNewShowsOnceAfterAnUpdateToItsVersion() throws Exception {
        // installed at this version: nothing to tell
        NewLandingActivity3 home = HomeTest.launch();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("whatsnew"));

        // A stored first_installed_version of 50 makes the next launch show the dialog, as the
        // assertions below check.
        PrefUtils.getPrefs().edit().putInt("first_installed_version", 50).commit();
        home = HomeTest.launch();
        DialogFragment whatsNew = (DialogFragment) home.getSupportFragmentManager().findFragmentByTag("whatsnew");
        assertTrue(whatsNew.getDialog().isShowing());
        assertTrue(previewIn(whatsNew.getView()).getScene().getFramesNumber() > 1);
        whatsNew.getView().findViewById(R.id.do_watch_tut_2).performClick();
        assertTrue(shownPage(HomeTest.nextStarted()).contains("<html"));

        // A third launch shows nothing, so the dialog appears once.
        home = HomeTest.launch();
        assertNull(home.getSupportFragmentManager().findFragmentByTag("whatsnew"));
    }

    @Test
    public void theTutorialsDialogOpensItsHelpPages() throws Exception {
        NewLandingActivity3 host = HomeTest.launch();
        // The dialog is opened through the static widget hook; the shadow then returns the latest
        // AlertDialog.
        Stuff.sWidgetsInterface.showTutorials(host);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();

        dialog.findViewById(R.id.do_watch_tut_1).performClick();
        Intent help = HomeTest.nextStarted();
        assertEquals("editor_tutorial_en", help.getStringExtra(HtmlTutorial.TUT_EXTRA));
        assertTrue(shownPage(help).contains("<html"));

        dialog.findViewById(R.id.do_watch_tut_2).performClick();
        // For the second button only the page name is checked.
        assertEquals("multiframed_tutorial_en", HomeTest.nextStarted().getStringExtra(HtmlTutorial.TUT_EXTRA));
    }
}
