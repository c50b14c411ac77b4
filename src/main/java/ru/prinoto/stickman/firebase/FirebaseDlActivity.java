/*
 * Lists downloadable packs read once from the "packs" node of the Firebase Realtime Database,
 * starts FirebaseDlService for the entry tapped and follows it through local broadcasts. mPaths
 * holds the storage paths in the same order as the list's names. The receiver is registered in
 * onCreate and unregistered in onDestroy. It updates the progress bar and status text, installs a
 * finished file through EntryActivity.processPack, deletes it and enables the list again.
 */
package ru.prinoto.stickman.firebase;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.animation.animator.videocreator.R;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import ru.prinoto.stickman.EntryActivity;
import ru.prinoto.stickman.StickmanApp;

/**
 * The pack downloader: lists the packs that the Firebase database names (each child of "packs" is a pack's path in
 * Firebase Storage), downloads the one tapped through FirebaseDlService with its progress, and installs it as a pack
 * opened with the app is installed.
 */
public class FirebaseDlActivity extends Activity {

    private ListView mList;
    private ProgressBar mProgress;
    private TextView mStatus;
    /**
     * Storage paths, index for index with the names in the list adapter.
     */
    private final List<String> mPaths = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.firebase_dl);
        mList = (ListView) findViewById(R.id.firebase_dl_list);
        mProgress = (ProgressBar) findViewById(R.id.firebase_dl_progress);
        mStatus = (TextView) findViewById(R.id.firebase_dl_status);

        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The tap position indexes mPaths directly, because both were filled in the same
                // loop.
                download(mPaths.get(position));
            }
        });

        // "firebase.downloading" carries progress as a percent string; the other two actions end a
        // download.
        IntentFilter filter = new IntentFilter("firebase.downloading");
        filter.addAction(FirebaseDlService.ACTION_DOWNLOADED);
        filter.addAction(FirebaseDlService.ACTION_FAILED);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);

        mStatus.setText(R.string.loading);
        // A single-value listener reads the node once and does not follow later changes.
        FirebaseDatabase.getInstance().getReference().child("packs").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                List<String> names = new ArrayList<String>();
                for (DataSnapshot pack : dataSnapshot.getChildren()) {
                    String path = pack.getValue(String.class);
                    mPaths.add(path);
                    // The shown name is the path's last segment without ".atp", so
                    // "packs/heroes.atp" shows as "heroes".
                    names.add(new File(path).getName().replace(".atp", ""));
                }
                mList.setAdapter(new ArrayAdapter<String>(FirebaseDlActivity.this, android.R.layout.simple_list_item_1, names));
                mStatus.setText(null);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                mStatus.setText(R.string.state_failed);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    private void download(String path) {
        // The list stays disabled until a finished or failed broadcast arrives, so this screen
        // starts only one download at a time.
        mList.setEnabled(false);
        mProgress.setProgress(0);
        mStatus.setText(R.string.state_downloading);
        // The local file is named after the last segment of the storage path, inside
        // StickmanApp.INTERNAL_UTIL.
        File file = new File(StickmanApp.INTERNAL_UTIL, new File(path).getName());
        startService(new Intent(this, FirebaseDlService.class)
                .putExtra(FirebaseDlService.EXTRA_PATH, path)
                .putExtra(FirebaseDlService.EXTRA_FILE, file.getAbsolutePath()));
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (FirebaseDlService.ACTION_DOWNLOADED.equals(intent.getAction())) {
                File file = new File(intent.getStringExtra(FirebaseDlService.EXTRA_FILE));
                try {
                    // If processPack throws, the status shows failure, and the file is still
                    // deleted below.
                    EntryActivity.processPack(file);
                    mStatus.setText(R.string.state_completed);
                } catch (Exception e) {
                    e.printStackTrace();
                    mStatus.setText(R.string.state_failed);
                }
                file.delete();
                mList.setEnabled(true);
            } else if (FirebaseDlService.ACTION_FAILED.equals(intent.getAction())) {
                mStatus.setText(R.string.state_failed);
                mList.setEnabled(true);
            } else {
                String percent = intent.getStringExtra("firebase.downloading.extra");
                // Strips the "%" so a value like "42%" sets the bar to 42.
                mProgress.setProgress(Integer.parseInt(percent.replace("%", "")));
                mStatus.setText(getString(R.string.state_downloading) + " " + percent);
            }
        }
    };
}
