/*
 * A plain list browser over the file system, starting at external storage or at "/". mFiles and
 * the adapter's names are filled in step, so a clicked position indexes both. A click on a
 * directory rebuilds the list, and a click on a file returns it. Directories are listed before
 * matching files.
 */
package ru.prinoto.stickman.utils.filepicker;

import android.app.ListActivity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import ru.prinoto.stickman.EntryActivity;

/**
 * Browses the storage for a file with one of the extensions in "formats". The pick is returned
 * as "path" and "name"; a caller that waits for no result gets the file opened by EntryActivity.
 */
public class ExFilePickerActivity extends ListActivity {

    public static final String EXTRA_TYPE = "type";
    public static final String EXTRA_FORMATS = "formats";
    public static final String EXTRA_PATH = "path";
    public static final String EXTRA_NAME = "name";

    private String[] mFormats;
    private final List<File> mFiles = new ArrayList<File>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing formats extra makes accepts let every file through.
        mFormats = getIntent().getStringArrayExtra(EXTRA_FORMATS);
        File start = Environment.getExternalStorageDirectory();
        if (start == null || !start.isDirectory()) {
            start = new File("/");
        }
        showDir(start);
    }

    private void showDir(File dir) {
        setTitle(dir.getAbsolutePath());
        mFiles.clear();
        List<String> names = new ArrayList<String>();
        // The root has no parent, so ".." appears everywhere except at "/".
        if (dir.getParentFile() != null) {
            mFiles.add(dir.getParentFile());
            names.add("..");
        }
        File[] list = dir.listFiles();
        // listFiles returns null for an unreadable dir, which then shows only "..".
        if (list == null) {
            list = new File[0];
        }
        // Sorts by path, case-sensitive on Android, so "B" comes before "a".
        Arrays.sort(list);
        for (File f : list) {
            // Hidden directories are skipped, but hidden files that match a format are still
            // listed.
            if (f.isDirectory() && !f.isHidden()) {
                mFiles.add(f);
                names.add(f.getName() + "/");
            }
        }
        for (File f : list) {
            if (f.isFile() && accepts(f.getName())) {
                mFiles.add(f);
                names.add(f.getName());
            }
        }
        setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    private boolean accepts(String name) {
        if (mFormats == null) {
            return true;
        }
        String lower = name.toLowerCase(Locale.US);
        for (String ext : mFormats) {
            // A plain case-insensitive suffix match: "zip" accepts "Scene.ZIP", and also "myzip"
            // with no dot.
            if (lower.endsWith(ext.toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        File f = mFiles.get(position);
        if (f.isDirectory()) {
            showDir(f);
            return;
        }
        Intent data = new Intent();
        data.putExtra(EXTRA_PATH, f.getAbsolutePath());
        data.putExtra(EXTRA_NAME, f.getName());
        // getCallingActivity is null when the picker was started without startActivityForResult,
        // so the file is opened in EntryActivity as an ACTION_VIEW file URI.
        if (getCallingActivity() == null) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromFile(f), this, EntryActivity.class));
        }
        // The result is set in both cases, before finish() hands it to any waiting caller.
        setResult(RESULT_OK, data);
        finish();
    }
}
