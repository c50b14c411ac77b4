/*
 * A colour wheel with a saturation/value bar that broadcasts every colour the user sets. It also
 * listens, while started, for colours picked elsewhere, shows them and rebroadcasts them. mColor
 * survives the view, so a new view created in onCreateView shows the last colour.
 */
package ru.prinoto.stickman.editor2.holocolorpicker;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.animation.animator.videocreator.R;
import com.larswerkman.holocolorpicker.ColorPicker;
import com.larswerkman.holocolorpicker.SVBar;

/**
 * The brush palette: a colour wheel. Every colour the user sets is broadcast
 * (LocalBroadcastManager) as "color_changed" with the int extra "color_changed_extra".
 * A colour picked from the drawing ("color_created_broadcast" / "color_created") becomes the current one.
 */
public class PaletteFragment extends Fragment {

    public static final String ACTION_COLOR_CHANGED = "color_changed";
    public static final String EXTRA_COLOR_CHANGED = "color_changed_extra";
    public static final String ACTION_COLOR_PICKED = "color_created_broadcast";

    private int mColor = Color.RED;
    private ColorPicker mPicker;

    /**
     * Remembers the colour and broadcasts it locally; VectorEditor applies it to the selected
     * curve.
     */
    private ColorPicker.OnColorChangedListener mListener = new ColorPicker.OnColorChangedListener() {
        @Override
        public void onColorChanged(int color) {
            mColor = color;
            Intent intent = new Intent(ACTION_COLOR_CHANGED);
            intent.putExtra(EXTRA_COLOR_CHANGED, color);
            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
        }
    };

    private BroadcastReceiver mPickedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Falls back to the current colour when the extra is missing. setCurrentColor updates
            // the wheel silently, so the explicit call after it produces exactly one broadcast.
            int color = intent.getIntExtra(PickerFragment.EXTRA_COLOR, mColor);
            setCurrentColor(color);
            mListener.onColorChanged(color);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.palette, container, false);
        mPicker = (ColorPicker) root.findViewById(R.id.palette_picker);
        mPicker.addSVBar((SVBar) root.findViewById(R.id.palette_svbar));
        mPicker.setShowOldCenterColor(false);
        setCurrentColor(mColor);
        return root;
    }

    @Override
    public void onStart() {
        // The receiver is registered only between onStart and onStop, so picks sent while the
        // fragment is stopped are not received.
        super.onStart();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPickedReceiver,
                new IntentFilter(ACTION_COLOR_PICKED));
    }

    @Override
    public void onStop() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPickedReceiver);
        super.onStop();
    }

    /** shows the colour without broadcasting it */
    public void setCurrentColor(int color) {
        mColor = color;
        // Before onCreateView, only mColor is stored and the wheel shows it once created. The
        // listener is removed around setColor so the wheel's own callback cannot broadcast the
        // colour.
        if (mPicker != null) {
            mPicker.setOnColorChangedListener(null);
            mPicker.setColor(color);
            mPicker.setOnColorChangedListener(mListener);
        }
    }
}
