/*
 * Panel of four frame buttons (add, copy, delete, paste) that forward to the hosting MainActivity2
 * and then redraw the StickmanView. init must run after the injected buttons exist and before any
 * click, because it stores the view that onClick invalidates and attaches the listeners. updateUI
 * enables paste and delete from SceneManager state and dims disabled buttons to alpha 0.2.
 */
package ru.prinoto.stickman;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.animation.animator.videocreator.R;
import com.lansatro.commons.utils.EnvUtils;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectView;

import ru.prinoto.stickman.widgets.StickmanView;

public class FrameOpsFragment extends RoboFragment implements View.OnClickListener {

    /**
     * Set only by init; onClick dereferences it.
     */
    private StickmanView mStickmanView;

    @InjectView(R.id.frame_ops_add) private Button mAdd;
    @InjectView(R.id.frame_ops_copy) private Button mCopy;
    @InjectView(R.id.frame_ops_del) private Button mDelete;
    @InjectView(R.id.frame_ops_paste) private Button mPaste;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root swallows every touch, so taps on the panel's background never reach views
        // underneath.
        View root = inflater.inflate(R.layout.frame_ops, null);

        if (EnvUtils.isTablet()) {
            root.setBackgroundColor(getResources().getColor(com.lansatro.newvp.R.color.dark_grey));
        }

        // consume touch events so they don't pass through
        root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });

        return root;
    }

    /**
     * Button state is refreshed before listeners are attached, so the first clickable state
     * already matches SceneManager.
     */
    public void init(StickmanView stickmanView) {
        mStickmanView = stickmanView;
        updateUI();
        setListeners();
    }

    private void setListeners() {
        mAdd.setOnClickListener(this);
        mDelete.setOnClickListener(this);
        mCopy.setOnClickListener(this);
        mPaste.setOnClickListener(this);
    }


    public void updateUI() {
        // Paste is usable only while SceneManager holds a copied frame.
        mPaste.setAlpha(SceneManager.getInstance().hasFrameToPaste() ? 1f : .2f);
        mPaste.setEnabled(SceneManager.getInstance().hasFrameToPaste());
        // Delete is disabled whenever SceneManager reports that a frame cannot be deleted.
        mDelete.setAlpha(!SceneManager.getInstance().canDelete() ? 0.2f : 1f);
        mDelete.setEnabled(SceneManager.getInstance().canDelete());
    }

    @Override
    public void onClick(View v) {
        // The cast requires the host activity to be a MainActivity2, otherwise it throws
        // ClassCastException.
        MainActivity2 host = (MainActivity2) getActivity();
        switch (v.getId()) {
            case R.id.frame_ops_add:
                // Add and delete do not refresh button state here; copy and paste do, since they
                // change what is available to paste.
                host.addFrame();
                break;
            case R.id.frame_ops_copy:
                host.copyFrame();
                updateUI();
                break;
            case R.id.frame_ops_paste:
                host.pasteFrame();
                updateUI();
                break;
            case R.id.frame_ops_del:
                host.deleteFrame();
                break;
            default:
                break;
        }
        // Runs after every click, including unknown ids.
        mStickmanView.invalidate();
    }

}
