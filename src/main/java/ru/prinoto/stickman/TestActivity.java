/*
 * Activity that shows a WhatsNewFragment filling the screen, inside a FrameLayout built in code
 * instead of from a layout file.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.animation.animator.videocreator.R;

import ru.prinoto.stickman.widgets.WhatsNewFragment;

public class TestActivity extends BaseRoboActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        WhatsNewFragment whatsNewFragment = new WhatsNewFragment();

        final FrameLayout f = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        f.setLayoutParams(params);
        // The container needs this id so that the fragment transaction below can attach the
        // fragment to it.
        f.setId(R.id.gift_id);
        setContentView(f);

        // commit is asynchronous, so the fragment is attached after onCreate returns.
        getSupportFragmentManager().beginTransaction().add(R.id.gift_id, whatsNewFragment).commit();

    }

}
