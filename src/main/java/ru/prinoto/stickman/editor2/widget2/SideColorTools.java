/*
 * Panel with two seek bars that edit the opacity and stroke width of the Bezier curve returned by
 * ToolsManager.selectedBC(). Changes go straight into the curve's fields and are announced with a
 * ModelUpdated event; a WriteUndoEvent is posted when a drag starts. MODE chooses whether the
 * opacity bar edits fill or stroke colour, and hides the width bar in fill mode. updateWidgets
 * loads the bars from the selected curve, and the lid2 overlay covers the controls when nothing is
 * selected.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v4.graphics.ColorUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.events.PaletteEvent;
import ru.prinoto.stickman.editor2.events.WriteUndoEvent;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.tools.shapes.BezierCurve;

public class SideColorTools extends FrameLayout {

    public enum MODE {
        FILL,
        STROKE
    }

    /**
     * Assigned outside this class; it must be set before the lid is tapped, since the click
     * handler calls it.
     */
    SideShapeTools mHost;

    private SeekBar mSeekOpacity;

    private SeekBar mSeekWidth;

    private MODE mMode = MODE.FILL;

    public SideColorTools(Context context) {
        super(context);
        initView();
    }

    public SideColorTools(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MODE getMode() {
        return mMode;
    }

    /**
     * Only the width bar's visibility changes; call updateWidgets afterwards to load the opacity
     * of the newly chosen colour.
     */
    public void setMode(MODE mode) {
        mMode = mode;
        // stroke width is hidden for fill
        mSeekWidth.setVisibility(mode == MODE.FILL ? GONE : VISIBLE);
    }

    /**
     * The selection is fetched again on each call, so it can change between two calls in one
     * handler.
     */
    private BezierCommand selected() {
        return ToolsManager.selectedBC();
    }

    private void initView() {

        // The layout must be inflated before the findViewById calls that follow.
        inflate(getContext(), R.layout.side_color_tool, this);

        mSeekOpacity = (SeekBar) findViewById(R.id.seek_opacity);
        mSeekWidth = (SeekBar) findViewById(R.id.seek_stroke_width);

        SeekBar[] bars = new SeekBar[] { mSeekOpacity, mSeekWidth };

        for (SeekBar sb : bars) {
            sb.setOnSeekBarChangeListener(mSeekBarListener);
        }
        
        findViewById(R.id.lid2).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                setVisibility(GONE);
                mHost.updateWidgets();
            }
        });
    }

    private SeekBar.OnSeekBarChangeListener mSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (selected() != null) {
                if (seekBar.getId() == R.id.seek_stroke_width) {
                    // The bar position is one more than the width: progress 5 sets width 4.
                    selected().mCurve.mStrokeWidth = progress - 1;
                } else
                if (seekBar.getId() == R.id.seek_opacity) {
                    if (mMode == MODE.FILL) {
                        int srcColor = selected().mCurve.mFillColor;
                        // The progress replaces only the alpha byte; ColorUtils throws if it is
                        // outside 0–255.
                        selected().mCurve.mFillColor = ColorUtils.setAlphaComponent(srcColor, progress); // TODO optimize
                    } else {
                        int srcColor = selected().mCurve.mStrokeColor;
                        selected().mCurve.mStrokeColor = ColorUtils.setAlphaComponent(srcColor, progress); // TODO optimize
                    }
                }
                EventBus.getDefault().post(new ModelUpdated(false));
           }

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
            // Posted once, before the first change of a drag, so the whole drag undoes as one
            // step; it is posted even when nothing is selected.
            EventBus.getDefault().post(new WriteUndoEvent());
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (seekBar.getId() == R.id.seek_stroke_width) {
                // The last chosen width becomes the default for new curves, with the same offset
                // of one.
                BezierTool.DEFAULT_STROKE_WIDTH = seekBar.getProgress() - 1;
            } else if (seekBar.getId() == R.id.seek_opacity) {

            }

        }
    };

    public void updateWidgets() {

        if (selected() != null) {
            BezierCurve curve = selected().mCurve;

            // the seek bar position is one more than the stroke width
            int strokeW = (int) curve.mStrokeWidth + 1;
            mSeekWidth.setProgress(strokeW > mSeekWidth.getMax() ? mSeekWidth.getMax() : strokeW);

            mSeekOpacity.setProgress(mMode == MODE.FILL ? curve.getFillOpacity() : curve.getStrokeOpacity());

            // The palette is told the curve's colour without alpha for the current mode, since
            // alpha is shown by the opacity bar.
            EventBus.getDefault().post(new PaletteEvent(mMode == MODE.FILL ? curve.getFillPureColor() : curve.getStrokePureColor()));

        }

        setEnabled(selected() != null);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only the lid overlay is shown or hidden; super is not called, so the view's own enabled
        // flag stays as it was.
        findViewById(R.id.lid2).setVisibility(enabled ? View.GONE : View.VISIBLE);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

}
