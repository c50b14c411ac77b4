package com.google.drive;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.ScrProps;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.backup.Backup;

/**
 * Lists the backups kept in Backup.BACKUP_SAVED_DIR and restores the one tapped. There is no
 * Google Drive here: only the local backups (extra local_only) exist. The extra "hightlight"
 * names the backup to mark.
 */
public class RestoreBackupActivity extends Activity {

  public static final String EXTRA_HIGHLIGHT = "hightlight";

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    int pad = ScrProps.scale(16);
    root.setPadding(pad, pad, pad, pad);
    TextView title = new TextView(this);
    root.addView(title);
    ListView list = new ListView(this);
    root.addView(list);
    setContentView(root);

    final List<String> names = listBackups();
    title.setText(names.isEmpty() ? R.string.restore_no_backups : R.string.restore_choose);

    list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, names));
    int highlighted = names.indexOf(getIntent().getStringExtra(EXTRA_HIGHLIGHT));
    if (highlighted != -1) {
      list.setItemChecked(highlighted, true);
    }

    list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        setResult(RESULT_OK);
        Backup.restoreLocalBackup(RestoreBackupActivity.this, new File(Backup.BACKUP_SAVED_DIR, names.get(position)));
      }
    });
  }

  /** @return names of the local backups, the newest first */
  private static List<String> listBackups() {
    String[] files = new File(Backup.BACKUP_SAVED_DIR).list(new FilenameFilter() {
      @Override
      public boolean accept(File dir, String filename) {
        return filename.endsWith(StickmanApp.EXT_BACKUP);
      }
    });
    List<String> names = new ArrayList<>();
    if (files != null) {
      names.addAll(Arrays.asList(files));
      Collections.sort(names, Collections.reverseOrder());
    }
    return names;
  }
}
