// Stand-in for the Firebase pack downloader screen (Firebase is not served): it says so and closes.
package ru.prinoto.stickman.firebase;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

public class FirebaseDlActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Toast.makeText(this, "Pack downloads are not available", Toast.LENGTH_LONG).show();
        finish();
    }
}
