/*
 * Shows a bundled HTML tutorial in a full-screen WebView. The tutorial name comes from the
 * TUT_EXTRA intent extra. On every launch the matching zip is copied out of assets into
 * StickmanApp.EXTERNAL_UTIL, unpacked into a folder of the same name, and its HTML page is loaded
 * by file URI.
 */
package ru.prinoto.stickman.help;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.UIUtils;
import com.lansatro.commons.utils.ZipUtils;

import java.io.File;

import ru.prinoto.stickman.StickmanApp;

public class HtmlTutorial extends Activity {

    public static final String TUT_EXTRA = "tut_extra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        UIUtils.basicWindowSetup(this);

        String tutName = getIntent().getStringExtra(TUT_EXTRA);

        WebView webView = new WebView(this);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        setContentView(webView);

        try {
            // For a name "intro" this reads help/intro.zip from assets, writes intro.zip, unpacks
            // into intro/ and loads intro/intro.html.
            File zip = new File(StickmanApp.EXTERNAL_UTIL, tutName + ".zip");
            IOUtils.copyFromAssets(getAssets(), "help/" + tutName + ".zip", zip.getAbsolutePath());
            File dir = new File(StickmanApp.EXTERNAL_UTIL, tutName);
            dir.mkdirs();
            ZipUtils.unpackAll(zip.getAbsolutePath(), dir.getAbsolutePath());
            File html = new File(dir, tutName + ".html");
            webView.loadUrl(Uri.fromFile(html).toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
