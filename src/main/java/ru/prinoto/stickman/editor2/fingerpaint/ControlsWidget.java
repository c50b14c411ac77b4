/*
 * Hosts the finger-paint tool buttons inflated from a layout and forwards each tap to the
 * FingerPaint held in mFingerpaint. Fill, shapes, line, color picker, cut, erase-all and
 * background live in a collapsible tool string. A long press expands the string. Choosing a tool,
 * or touching the widget while the string is expanded, collapses it so only the chosen tool
 * remains, moved to the end and marked with a triangle. The active toggle button is the one left
 * with selected false after every other toggle is set true. mFingerpaint must be assigned before
 * init, because init clicks the brush button.
 */
package ru.prinoto.stickman.editor2.fingerpaint;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.lansatro.commons.utils.Analytics;
import com.lansatro.commons.utils.PrefUtils;
import com.lansatro.commons.utils.StaticContextHolder;
import com.lansatro.fingerpaint.R;

public class ControlsWidget extends RelativeLayout implements View.OnLongClickListener, View.OnClickListener {

    public FingerPaint mFingerpaint;
    /**
     * Read only when the string is rebuilt or expanded, so a change takes effect on the next of
     * those calls.
     */
    public boolean mHideBg = true; //controls visibility of background button
    
    private ImageButton mMove;
    
    private ImageButton mUndo;
    
    /**
     * Brush is a ToolStringButton so it can draw the triangle set in init, but it is never added
     * to mToolsString.
     */
    private ToolStringButton mBrush; 
    private ToolStringButton mFill;
    private ToolStringButton mCircle;
    private ToolStringButton mSquare;
    private ImageButton mDoCreate;
    private ImageButton mEraser;
    
    private ToolStringButton mCut;
    private ToolStringButton mCPicker;
    private ToolStringButton mLine;
    private ToolStringButton mBg;
    private ToolStringButton mEraseAll;

    /**
     * The layout is inflated into this view before setupViews, because setupViews finds each
     * button by id among the inflated children.
     */
    public ControlsWidget(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater.from(getContext()).inflate(R.layout.fingerpaint_controls, this);
        setupViews();
        // mBgPaint already exists here, because field initializers run before the rest of the
        // constructor body.
        mBgPaint.setColor(Color.DKGRAY);
        // Turns off the flag that lets a layout skip drawing, so this view gets draw calls.
        setWillNotDraw(false);
    }

    private Paint mBgPaint = new Paint();
    /**
     * While the string is expanded, any touch that reaches this layout collapses it and is
     * consumed. Otherwise it returns false and the touch is not consumed here.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isOpen()) {
            close();
            return true;
        }
        return false;
    }
    
    /**
     * performClick goes through onClick, which selects brush mode and calls
     * mFingerpaint.onClickBrush, so mFingerpaint must be set first. rearrangeToolsString then
     * clears only the string tools' triangles and marks fill, so brush keeps its own triangle.
     */
    public void init() {
        mFill.mShowTriangle = true;
        mBrush.mShowTriangle = true;
        mBrush.performClick();
        rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
    }
    
    /**
     * Every mode setter for a string tool hides circle, square or both, so this returns false
     * after any of those calls until a long press shows them again.
     */
    public boolean isOpen() {
        return mCircle.getVisibility() == View.VISIBLE && mSquare.getVisibility() == View.VISIBLE;
    }
    
    /**
     * Hide all extra tools and make the top one selected
     */
    public void close() {
        // Chooses the tool to collapse to from the triangle marker, checked in this order.
        // rearrangeToolsString marks at most one, and if none is marked nothing is hidden.
        if (mFill.mShowTriangle) {
            setFillMode();
        } else if (mCircle.mShowTriangle) {
            setCircleMode();
        } else if (mSquare.mShowTriangle) {
            setSquareMode();
        } else if (mLine.mShowTriangle) {
            setLineMode();
        } else if (mCPicker.mShowTriangle) {
            setColorPickerMode();
        }
    }

    /**
     * Only the selection changes; the tool string's visibility is left as it is.
     */
    public void setBrushMode() {
        unselectAllButtons();
        mBrush.setSelected(false);
    }

    public void setEraseMode() {
        unselectAllButtons();
        mEraser.setSelected(false);
    }

    public void setMoveMode() {
        unselectAllButtons();
        mMove.setSelected(false);
    }

    /**
     * Hides every string tool except fill, collapsing the string to the fill button. Cut,
     * background and erase-all are hidden here and in each sibling setter because none of them
     * stays as the visible tool.
     */
    public void setFillMode() {
        unselectAllButtons();
        mSquare.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mEraseAll.setVisibility(View.GONE);
        mCPicker.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mFill.setSelected(false);
    }

    /**
     * Same pattern as setFillMode, with square as the button left visible.
     */
    public void setSquareMode() {
        unselectAllButtons();
        mFill.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mEraseAll.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mCPicker.setVisibility(View.GONE);
        mSquare.setSelected(false);
    }

    public void setLineMode() {
        unselectAllButtons();
        mFill.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mSquare.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mEraseAll.setVisibility(View.GONE);
        mCPicker.setVisibility(View.GONE);
        mLine.setSelected(false);
    }

    public void setCircleMode() {
        unselectAllButtons();
        mSquare.setVisibility(View.GONE);
        mFill.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mEraseAll.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mCPicker.setVisibility(View.GONE);
        mCircle.setSelected(false);
    }

    public void setColorPickerMode() {
        unselectAllButtons();
        mSquare.setVisibility(View.GONE);
        mFill.setVisibility(View.GONE);
        mCut.setVisibility(View.GONE);
        mBg.setVisibility(View.GONE);
        mEraseAll.setVisibility(View.GONE);
        mLine.setVisibility(View.GONE);
        mCircle.setVisibility(View.GONE);
        mCPicker.setSelected(false);
    }
    
    /**
     * Sets selected true on each toggle tool, so the caller's following setSelected(false) is what
     * marks the active tool. Cut, background, erase-all, undo and create are not in this set.
     */
    private void unselectAllButtons() {
        mBrush.setSelected(true);
        mEraser.setSelected(true);
        mFill.setSelected(true);
        mSquare.setSelected(true);
        mCircle.setSelected(true);
        mMove.setSelected(true);
        mLine.setSelected(true);
        mCPicker.setSelected(true);
    }

    // ===================================================================================================
    // Triangle :-)
    // ====================================================================================================
    
    public static class ToolStringButton extends ImageButton {
        
        private Bitmap mTriangle;
        /**
         * Set by init and rearrangeToolsString and read in onDraw, so a change shows on the
         * button's next draw.
         */
        public boolean mShowTriangle = false;
        
        public ToolStringButton(Context context, AttributeSet attrs) {
            super(context, attrs);
            // Decodes the marker bitmap once for each button when it is constructed.
            mTriangle = BitmapFactory.decodeResource(context.getResources(), R.drawable.triangle);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            
            if (mShowTriangle) {
                int x = 8;
                // Puts the triangle 8 pixels in from the left with its bottom 8 pixels above the
                // button's bottom; for a 60-pixel button and a 12-pixel triangle, y is 60 - 12 - 8
                // = 40.
                int y = getHeight() - mTriangle.getHeight() - 8;
                canvas.drawBitmap(mTriangle, x, y, null);
            }
        }
    }
    
    // ==============================================================================================
    // Tool widget
    // ===============================================================================================
    
    private LinearLayout mToolsString;

    /**
     * Rebuilds the string in a fixed order, then moves the chosen tool to the end and marks only
     * that tool. With mHideBg true and CIRCLE, the order becomes color picker, erase-all, cut,
     * line, square, fill, circle. Visibility is not changed here.
     */
    private void rearrangeToolsString(FingerPaint.DRAW_MODE mode) {
        // Removing every child first lets the same buttons be added again, since addView rejects a
        // child that already has a parent.
        mToolsString.removeAllViews();
        if (!mHideBg) {
            mToolsString.addView(mBg);
        }
        mToolsString.addView(mCPicker);
        mToolsString.addView(mEraseAll);
        mToolsString.addView(mCut);
        mToolsString.addView(mLine);
        mToolsString.addView(mCircle);
        mToolsString.addView(mSquare);
        mToolsString.addView(mFill);

        // clear
        mFill.mShowTriangle = false;
        mSquare.mShowTriangle = false;
        mCircle.mShowTriangle = false;
        mLine.mShowTriangle = false;
        mCPicker.mShowTriangle = false;
        
        // move the selected tool to the end and mark it
        switch (mode) { 
        case FILL:
            // removeView followed by addView moves a child that is already present into the last
            // slot.
            mToolsString.removeView(mFill);
            mToolsString.addView(mFill);
            mFill.mShowTriangle = true;
            break;
        case CIRCLE:
            mToolsString.removeView(mCircle);
            mToolsString.addView(mCircle);
            mCircle.mShowTriangle = true;
            break;
        case SQUARE:
            mToolsString.removeView(mSquare);
            mToolsString.addView(mSquare);
            mSquare.mShowTriangle = true;
            break;
        case LINE:
            mToolsString.removeView(mLine);
            mToolsString.addView(mLine);
            mLine.mShowTriangle = true;
            break;
        case CPICKER:
            mToolsString.removeView(mCPicker);
            mToolsString.addView(mCPicker);
            mCPicker.mShowTriangle = true;
            break;    
        // Any other mode leaves every triangle cleared, so a later close hides nothing.
        default:
            break;
        }
    }

    /**
     * Registered on fill, circle, line, color picker and square. It shows every string tool so
     * another can be chosen, and returns true so the long press is not also handled as a click.
     */
    @Override
    public boolean onLongClick(View v) {
        
        Analytics.event("ui", "tool_string", "open");
        PrefUtils.cancel("fingerpaint.tools");
        
        mFill.setVisibility(View.VISIBLE);
        mCircle.setVisibility(View.VISIBLE);
        mLine.setVisibility(View.VISIBLE);
        mSquare.setVisibility(View.VISIBLE);
        mCut.setVisibility(View.VISIBLE);
        mCPicker.setVisibility(View.VISIBLE);
        mEraseAll.setVisibility(View.VISIBLE);
        // The background button appears only when mHideBg is false, matching rearrangeToolsString.
        if (!mHideBg) {
            mBg.setVisibility(View.VISIBLE);
        }
        return true;
    }
    
    // ================================================================================================
    // UI setup 
    // ==================================================================================================
    
    private void setupViews() {
        //brush & brush offset dialog
        mBrush = (ToolStringButton)findViewById(R.id.raster_brush);
        mBrush.setOnClickListener(this);
        // Opens a dialog with a seek bar for the brush offset. The value is stored in default
        // shared preferences under last_brush_offset and passed to mFingerpaint on OK.
        mBrush.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                
                AlertDialog.Builder b = new AlertDialog.Builder(getContext());
                View root = LayoutInflater.from(getContext()).inflate(R.layout.brush_offset, null);
                
                final SeekBar seek = (SeekBar)root.findViewById(R.id.precise_brush_progress);
                
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(StaticContextHolder.mCtx);
                // Defaults to an offset of 0 when nothing has been stored yet.
                int offset = preferences.getInt("last_brush_offset", 0);
                
                //ui
                int progress = (int)((float)offset / FingerDrawView.MAX_BRUSH_OFFSET * seek.getMax());
                seek.setProgress(progress);
                b.setView(root);
                b.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // save
                        float percent = (float)seek.getProgress() / seek.getMax();
                        // The int cast drops the fraction: a percent of 0.335 with a maximum of
                        // 100 gives 33.
                        int val = (int) (FingerDrawView.MAX_BRUSH_OFFSET * percent) ;
                        // apply writes in the background, and the value also goes straight to
                        // mFingerpaint, so it takes effect without the preference being read
                        // again.
                        preferences.edit().putInt("last_brush_offset", val).apply();
                        mFingerpaint.setBrushOffset(val);
                    }
                });
                b.create().show();
                return true;
            }
        });
        // Fill, circle, line, color picker and square share this widget's onLongClick, which
        // expands the string. Cut, background and erase-all respond only to taps.
        mFill = (ToolStringButton)findViewById(R.id.raster_fill);
        mFill.setOnClickListener(this);
        mFill.setOnLongClickListener(this);
        mCircle = (ToolStringButton)findViewById(R.id.raster_circle);
        mCircle.setOnClickListener(this);
        mCircle.setOnLongClickListener(this);
        mLine = (ToolStringButton)findViewById(R.id.raster_line);
        mLine.setOnClickListener(this);
        mLine.setOnLongClickListener(this);
        mCPicker = (ToolStringButton)findViewById(R.id.raster_cpicker);
        mCPicker.setOnClickListener(this);
        mCPicker.setOnLongClickListener(this);
        mCut = (ToolStringButton)findViewById(R.id.raster_cut);
        mCut.setOnClickListener(this);
        mSquare = (ToolStringButton)findViewById(R.id.raster_square);
        mSquare.setOnClickListener(this);
        mSquare.setOnLongClickListener(this);
        //    eraser widget
        mEraser = (ImageButton)findViewById(R.id.raster_erase);
        mEraser.setOnClickListener(this);
        mBg = (ToolStringButton)findViewById(R.id.raster_bg);
        mBg.setOnClickListener(this);
        mEraseAll = (ToolStringButton)findViewById(R.id.raster_erase_all);
        mEraseAll.setOnClickListener(this);
        //move
        mMove = (ImageButton)findViewById(R.id.raster_move);
        mMove.setOnClickListener(this);
        //undo   
        mUndo = (ImageButton)findViewById(R.id.raster_undo);
        mUndo.setOnClickListener(this);
        // do create
        mDoCreate = (ImageButton)findViewById(R.id.do_create_item);
        mDoCreate.setOnClickListener(this);
        // Must be found here, before init or any onClick calls rearrangeToolsString.
        mToolsString = (LinearLayout)findViewById(R.id.tools_string);
    }

    /**
     * Dispatches on view id. For each string tool it collapses the string with a mode setter,
     * reorders and marks the tool, and calls the matching FingerPaint handler last.
     */
    @Override
    public void onClick(View v) {
        
        if (v.getId() == R.id.raster_bg) {
            // Collapses to fill, then moves the selection to brush; setBrushMode leaves fill's
            // hiding in place.
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickBg();
        } else if (v.getId() == R.id.raster_fill) {
            setFillMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickFill();
        } else if (v.getId() == R.id.raster_brush) {
            setBrushMode();
            mFingerpaint.onClickBrush();
        } else if (v.getId() == R.id.raster_erase) {
            setEraseMode();
            mFingerpaint.onClickErase();
        } else if (v.getId() == R.id.raster_undo) {
            // Undo and create change neither the selection nor the tool string.
            mFingerpaint.onClickUndo();
        } else if (v.getId() == R.id.do_create_item) {
            mFingerpaint.onClickApply();
        } else if (v.getId() == R.id.raster_circle ) {
            Analytics.event("ui", "tool_string", "circle");
            rearrangeToolsString(FingerPaint.DRAW_MODE.CIRCLE);
            setCircleMode();
            mFingerpaint.onClickCircle();
        } else if (v.getId() == R.id.raster_square) {
            Analytics.event("ui", "tool_string", "square");
            rearrangeToolsString(FingerPaint.DRAW_MODE.SQUARE);
            setSquareMode();
            mFingerpaint.onClickSquare();
        } else if (v.getId() == R.id.raster_line) {
            Analytics.event("ui", "tool_string", "line");
            rearrangeToolsString(FingerPaint.DRAW_MODE.LINE);
            setLineMode();
            mFingerpaint.onClickLine();
        } else if (v.getId() == R.id.raster_move ) {
            setMoveMode();
            mFingerpaint.onClickMove();
        }  else if (v.getId() ==  R.id.raster_cut) {
            Analytics.event("ui", "tool_string", "cut");
            // Cut is handled the same way as background: collapse to fill, select brush, then call
            // the handler.
            setFillMode();
            setBrushMode();
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickCut();
        } else if (v.getId() ==  R.id.raster_erase_all) {
            // Only reorders the string back to fill, without changing visibility or selection, so
            // an expanded string stays expanded.
            rearrangeToolsString(FingerPaint.DRAW_MODE.FILL);
            mFingerpaint.onClickEraseAll();
        } else if (v.getId() == R.id.raster_cpicker) {
            // Reorders first so the color picker is the marked tool, then hides the others.
            rearrangeToolsString(FingerPaint.DRAW_MODE.CPICKER);
            setColorPickerMode();
            mFingerpaint.onClickColorPicker();
        }
    }
}
