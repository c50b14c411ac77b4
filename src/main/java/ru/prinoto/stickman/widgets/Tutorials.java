/*
 * Inflates the tutorials layout into a FrameLayout and wires its buttons to open HtmlTutorial
 * pages; showDialog presents the panel inside an AlertDialog. Two buttons pass a page name in the
 * tut_extra extra, and the third button is hidden.
 */
package ru.prinoto.stickman.widgets;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import com.animation.animator.videocreator.R;

import java.util.Locale;

import ru.prinoto.stickman.help.HtmlTutorial;

public class Tutorials extends FrameLayout {

    public Tutorials(Context context) {
        super(context);
        init(context);
    }

    public Tutorials(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(final Context context) {
        LayoutInflater.from(context).inflate(R.layout.tutorials, this);
        // The language is read once, at construction. Each click picks the Russian page only for
        // ru and the English page for any other language.
        final String lang = Locale.getDefault().getLanguage().toLowerCase();
        findViewById(R.id.do_watch_tut_1).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, HtmlTutorial.class);
                i.putExtra("tut_extra",
                        "ru".equals(lang) ? "editor_tutorial_ru" : "editor_tutorial_en");
                context.startActivity(i);
            }
        });

        findViewById(R.id.do_watch_tut_2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(context, HtmlTutorial.class);
                i.putExtra("tut_extra",
                        "ru".equals(lang) ? "multiframed_tutorial_ru" : "multiframed_tutorial_en");
                context.startActivity(i);
            }
        });
        ((Button)findViewById(R.id.do_watch_tut_0)).setVisibility(GONE);
    }

    /**
     * Builds a fresh panel on each call, with the host activity as the context that the button
     * clicks start HtmlTutorial from.
     */
    public static void showDialog(Activity host) {
        AlertDialog.Builder b = new AlertDialog.Builder(host);
        Tutorials tutorials = new Tutorials(host);
        b.setTitle(R.string.tutorials);
        b.setView(tutorials);
        b.create().show();
    }
}
