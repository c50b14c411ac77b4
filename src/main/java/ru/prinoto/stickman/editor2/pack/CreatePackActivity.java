package ru.prinoto.stickman.editor2.pack;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.TextView;

import java.io.File;

/** Receives the items that ItemSettingsFragment copied to AnimatingTouch/exported_items. */
public class CreatePackActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File dir = new File(Environment.getExternalStorageDirectory(), "AnimatingTouch/exported_items");
        String[] names = dir.list();
        StringBuilder sb = new StringBuilder(dir.getAbsolutePath());
        if (names != null) {
            for (String name : names) {
                sb.append('\n').append(name);
            }
        }
        TextView tv = new TextView(this);
        tv.setText(sb);
        setContentView(tv);
    }
}
