/*
 * An Android activity for editing the vector picture of one bone edge. It wires the drawing tool
 * buttons, stroke and fill colour buttons and command buttons to static singletons (ToolsManager,
 * CommandsManager.sInstance, State.sInstance) that hold the shared editing state. On start it
 * builds a fresh VectorBone and replays any commands stored in CommandsHeap.sCommands under the
 * edge id from the intent. On apply it stores the command stack back under that id, crops a
 * screenshot to the commands' joined bounding box, writes it as a PNG and returns the file path
 * and padding offsets to the caller.
 */
package ru.prinoto.stickman.editor2;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.LevelListDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;

import com.lansatro.commons.utils.IOUtils;
import com.lansatro.commons.utils.ScrProps;
import com.lansatro.fingerpaint.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.LinkedList;
import java.util.List;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.commands.CommandsHeap;
import ru.prinoto.stickman.editor2.tools.BaseTool;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;
import ru.prinoto.stickman.editor2.vector.ManagerTools;
import ru.prinoto.stickman.editor2.vector.State;
import ru.prinoto.stickman.editor2.vector.VectorBone;
import ru.prinoto.stickman.editor2.widget2.ColorButton;

public class BonePainter extends Activity implements View.OnClickListener {

    /**
     * Intent extra keys read in onCreate: the edge id is the key into CommandsHeap.sCommands, the
     * length goes to the new bone, and the heap id is passed to loadCommandsHeap.
     */
    public static String EXTRA_EDGE_LENGTH = "edge_length";
    public static String EXTRA_EDGE_ID = "edge_id";
    public static String EXTRA_HEAP_ID = "commands_heap_id";
    
    private ColorButton mStrokeButton;
    private ColorButton mFillButton;
    
    private Button mApply;
    
    private Button mMakeChar;
    
    private Button mUndo;
    private Button mLevelUp;
    private Button mLevelDown;
    private Button mTest;
    private Button mCopy;
    private Button mDelete;
    
    private ImageButton mSelector;
    private ImageButton mPolygon;
    private ImageButton mOval;
    private ImageButton mBezier;
    private ImageButton mFreeHand;
    
    /**
     * The five tool buttons, iterated to switch every highlight off before one is switched on.
     */
    private List<ImageButton> mToolBtns = new LinkedList<ImageButton>();
    
    /**
     * Read for the edge's drawing points when applying and for crop() when making a character.
     */
    public DrawingSurface mDrawingSurface;

    // key of this edge's commands in CommandsHeap
    private int mEdgeId = -1;

    // singleton
    public static BonePainter sInstance;

    @Override
    public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	ScrProps.initialize(this);

	setContentView(R.layout.painter);

	mDrawingSurface = (DrawingSurface) findViewById(R.id.surface);
	mApply = (Button) findViewById(R.id.sf_apply);
	mUndo = (Button) findViewById(R.id.sf_undo);
	mTest = (Button) findViewById(R.id.sf_test);
	mMakeChar = (Button) findViewById(R.id.makechar);

	mApply.setOnClickListener(this);
	mUndo.setOnClickListener(this);
	mTest.setOnClickListener(this);
	mMakeChar.setOnClickListener(this);

	mLevelUp = (Button) findViewById(R.id.level_up);
	mLevelDown = (Button) findViewById(R.id.level_down);
	mLevelUp.setOnClickListener(this);
	mLevelDown.setOnClickListener(this);

	mCopy = (Button) findViewById(R.id.copy);
	mCopy.setOnClickListener(this);
	mDelete = (Button) findViewById(R.id.delete);
	mDelete.setOnClickListener(this);
	
	
	mStrokeButton = (ColorButton) findViewById(R.id.tool_stroke);
	mFillButton = (ColorButton) findViewById(R.id.tool_fill);

	// Overwritten by every onCreate, so it refers to the most recently created editor.
	sInstance = this;

	
	mFillButton.setType(ColorButton.TYPE.FILL);
	mStrokeButton.setType(ColorButton.TYPE.STROKE);

	// ARGB ints: fill starts opaque red, stroke opaque blue.
	mFillButton.setColor(0xffff0000);
	mStrokeButton.setColor(0xff0000ff);

	mSelector = (ImageButton) findViewById(R.id.tool_sel);
	mBezier = (ImageButton) findViewById(R.id.tool_bezier);
	mOval = (ImageButton) findViewById(R.id.tool_oval);
	mPolygon = (ImageButton) findViewById(R.id.tool_rectangle);
	mFreeHand = (ImageButton) findViewById(R.id.tool_freehand);

	mToolBtns.add(mSelector);
	mToolBtns.add(mBezier);
	mToolBtns.add(mOval);
	mToolBtns.add(mPolygon);
	mToolBtns.add(mFreeHand);

	mToolListener = new ToolListener();
	// Clears all five tool highlights and lights the button matching the selected tool; a tool
	// with no case here leaves every button off.
	ToolsManager.mOnToolChangedListener = new ToolsManager.OnToolChangedListener() {

            @Override
            public void onToolSelected(ToolsManager.TOOL tool) {
                for (ImageButton btn: mToolBtns) {
                    switchButton(btn, false);
                }
                switch (tool) {
                case SELECTOR:
                    switchButton(mSelector, true);
                    break;
                case BEZIER:
                    switchButton(mBezier, true);
                    break;
                case FREEHAND:
                    switchButton(mFreeHand, true);
                    break;
                case RECTANGLE:
                    switchButton(mPolygon, true);
                    break;
                case OVAL:
                    switchButton(mOval, true);
                    break;
                default:
                    break;
                }
                
            }
            
        };

	// Every tool button shares one ToolListener and starts in its off image.
	for (ImageButton btn : mToolBtns) {
	   
	    btn.setOnClickListener(mToolListener);
	    switchButton(btn, false);

	}
	// The selector is the starting tool, chosen only after the change listener and click listeners
	// are in place.
	ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);

	// The command manager is reset before the new bone is set up and before loadCommandsHeap
	// commits restored commands into it, so earlier sessions' commands are not mixed in.
	CommandsManager.sInstance.init();
	// the commands are the bone picture's; its length gives the edge line (DrawingSurface.edgeDrawingPoints)
	State.sInstance.setBackground(null);
	State.sInstance.mBone = new VectorBone();
	State.sInstance.mBone.addFrame();

	// Without an edge id, mEdgeId stays -1, nothing is restored and saveCommands later stores the
	// stack under -1.
	if (getIntent().hasExtra(EXTRA_EDGE_ID)) {
	    Bundle extras = getIntent().getExtras();
	    mEdgeId = extras.getInt(EXTRA_EDGE_ID);
	    State.sInstance.mBone.mLength = extras.getInt(EXTRA_EDGE_LENGTH);
	    int heapId = extras.getInt(EXTRA_HEAP_ID);

	    loadCommandsHeap(heapId);
	}

	setToolsListeners();
    }

    /**
     * Looks up mEdgeId in CommandsHeap.sCommands and commits each stored command in list order,
     * rebuilding the stack in its saved order; an edge with no entry leaves the manager empty.
     */
    private void loadCommandsHeap(int heapId) {
	if (CommandsHeap.sCommands.containsKey(mEdgeId)) {
	    List<BaseCommand> commands = CommandsHeap.sCommands.get(mEdgeId);
	    for (BaseCommand comm : commands) {
		CommandsManager.sInstance.commitCommand(comm);
	    }
	}

    }

    /**
     * The button's drawable must be a LevelListDrawable, whose level 0 is shown as on and level 1
     * as off.
     */
    private void switchButton(ImageButton btn, boolean on) {
        LevelListDrawable d = (LevelListDrawable) btn.getDrawable();
        d.setLevel(on ? 0 : 1);
    }
    
    private ToolListener mToolListener;

    /**
     * Clears every highlight, then, only when a different tool is picked, calls preToolChange
     * before switching; Bezier, rectangle and freehand also create and commit a new command at
     * once so the next touch draws into it.
     */
    private class ToolListener implements View.OnClickListener {

	@Override
	public void onClick(View button) {
            switchButton(mFreeHand, false);
            switchButton(mOval, false);
            switchButton(mSelector, false);
            switchButton(mPolygon, false);
            switchButton(mBezier, false);
            
	    // Pressing the tool that is already active does not restart it.
	    if(button.getId() == R.id.tool_sel) {
	        if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.SELECTOR) {
                    CommandsManager.sInstance.preToolChange();
                    ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
                }
	    } else if (button.getId() == R.id.tool_bezier) {
	        if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.BEZIER) {
                    CommandsManager.sInstance.preToolChange();
                    ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
                    ToolsManager.getCurrentTool().createNewCommand();
                    ToolsManager.getCurrentTool().commitNewCommand();
                }
	    } else if (button.getId() == R.id.tool_rectangle) {
	        if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.RECTANGLE) {
                    CommandsManager.sInstance.preToolChange();
                    ToolsManager.setTool(ToolsManager.TOOL.RECTANGLE);
                    ToolsManager.getCurrentTool().createNewCommand();
                    ToolsManager.getCurrentTool().commitNewCommand();
                }
	    } else if (button.getId() == R.id.tool_oval) {
	        if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.OVAL) {
                }
	    } else if (button.getId() == R.id.tool_freehand) {
	        if (ToolsManager.getCurrentTool().getType() != ToolsManager.TOOL.FREEHAND) {
                        CommandsManager.sInstance.preToolChange();
                        ToolsManager.setTool(ToolsManager.TOOL.FREEHAND);
                        ToolsManager.getCurrentTool().createNewCommand();
                        ToolsManager.getCurrentTool().commitNewCommand();
                }
	    }
	}

    }

    /**
     * When the selector's selection changes, each level button is enabled only if a command is
     * selected and the manager says it can move that way; a null selection disables both.
     */
    private void setToolsListeners() {
        SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
        selTool.mListener = new BaseTool.OnSelectionChanged() {
            
            @Override
            public void onSelected(BaseCommand command) {
                boolean canGoDown = command != null && CommandsManager.sInstance.canGoDown(command) ? true : false;
                mLevelDown.setEnabled(canGoDown);
                boolean canGoUp = command != null && CommandsManager.sInstance.canGoUp(command) ? true : false;
                mLevelUp.setEnabled(canGoUp);
            }
        };
    }
    
    @Override
    public void onClick(View v) {
        // Undo is delegated to whichever tool is current, then the surface is redrawn from the
        // commands.
        if (v.getId() == R.id.sf_undo) {
            ToolsManager.sCurrentTool.undo();
            CommandsManager.sInstance.redraw();
        } else if (v.getId() == R.id.sf_apply) {

            // The stack is saved before the screenshot and finish(), so CommandsHeap holds this
            // edit when the caller reopens the edge.
            saveCommands();
            Bitmap orig = ManagerTools.screenshot();
            // Bounding box of all commands in screen pixels. Example: a 480x800 screenshot with
            // box left 100, top 200, right 300, bottom 500 gives a 200x300 drawnPart and crops top
            // 200, bottom 300, left 100, right 180; the int casts drop fractional pixels.
            RectF joinedBB = CommandsManager.sInstance.calculateJoinedBB();
            Bitmap drawnPart = Bitmap.createBitmap(orig, (int)joinedBB.left, (int)joinedBB.top, (int)joinedBB.width(), (int)joinedBB.height());
            BitmapCropper.Crop crop1 = new BitmapCropper.Crop();
            crop1.mBm = drawnPart;
            crop1.mCropTop = (int)joinedBB.top;
            crop1.mCropBottom = (int)(orig.getHeight() - joinedBB.bottom);
            crop1.mCropLeft = (int)joinedBB.left;
            crop1.mCropRight = (int)(orig.getWidth() - joinedBB.right);
            Log.e("CROP1", crop1.toString());

            Matrix matrix = new Matrix();
            
            Intent i = new Intent();
            if (orig != null) {
                // Fixed name in external storage, overwritten on each apply; only its absolute
                // path travels back in the "bm" extra.
                File f = new File(Environment.getExternalStorageDirectory(), "~pic.png");
                FileOutputStream fos = null;
                int xpad_left = 0, ypad_top = 0;
                try {
                    fos = new FileOutputStream(f);
                    drawnPart.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    IOUtils.closeQuietly(fos);
                    Point[] edgePoints = mDrawingSurface.edgeDrawingPoints();
                    
                    // Offsets of the cropped picture from the first edge drawing point. Example:
                    // crop top 200 and edge point y 350 give ypad_top -150, so the picture begins
                    // 150 px above the edge's start point.
                    ypad_top = crop1.mCropTop - edgePoints[0].y;
                    xpad_left = crop1.mCropLeft - edgePoints[0].x;
                    
                    Log.e(">>>", ypad_top + " " + xpad_left);
                    
                    i.putExtra("bm", f.getAbsolutePath());
                    i.putExtra("xpad_left", xpad_left);
                    i.putExtra("ypad_top", ypad_top);
                    setResult(RESULT_OK, i);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    setResult(RESULT_CANCELED);
                    finish();
                    return;
                } finally {
                   IOUtils.closeQuietly(fos);
                }
            } else {
                setResult(RESULT_CANCELED, i);
            }
            
            finish();
        } else if (v.getId() == R.id.sf_test) {
            // Commits the current tool's command and repaints the surface.
            ToolsManager.sCurrentTool.commit();
            mDrawingSurface.invalidate();
        }
        else if (v.getId() == R.id.level_down) {
            // Level moves act on the selector's selected command; after moving it down it can move
            // up again, so level up is re-enabled while level down depends on the new position.
            SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
            CommandsManager.sInstance.goDown(selTool.mCommand);
            boolean canGoDown = CommandsManager.sInstance.canGoDown(selTool.mCommand);
            mLevelDown.setEnabled(canGoDown);
            mLevelUp.setEnabled(true);
        }
        else if (v.getId() == R.id.level_up) {
            // Mirror of level down: after moving up, level down is re-enabled and level up depends
            // on the new position.
            SelectorTool selTool = (SelectorTool) ToolsManager.getTool(ToolsManager.TOOL.SELECTOR);
            CommandsManager.sInstance.goUp(selTool.mCommand);
            boolean canGoUp = CommandsManager.sInstance.canGoUp(selTool.mCommand);
            mLevelUp.setEnabled(canGoUp);
            mLevelDown.setEnabled(true);
        }
        else if (v.getId() == R.id.copy) {
            // Copies the manager's current command.
            CommandsManager.sInstance.copyCurrent(null);
        } else if (v.getId() == R.id.delete) {
            // Deletes the command the current tool is editing; stopEditCommand runs after the
            // redraw so the tool no longer holds the deleted command.
            BaseCommand curr = ToolsManager.getCurrentTool().mCommand;
            if (curr != null) {
                CommandsManager.sInstance.deleteCommand(curr);
                CommandsManager.sInstance.redraw();
                ToolsManager.getCurrentTool().stopEditCommand();
            }
        } else if (v.getId() == R.id.makechar) {
            // Writes the surface crop to src.png and starts CharMaker in another package by
            // explicit class name; if the file cannot be opened the error is printed and the
            // activity is still started with the path.
            Bitmap bm = mDrawingSurface.crop();
            
            File f = new File(Environment.getExternalStorageDirectory(), "src.png");
            FileOutputStream out = null;
            try {
                out = new FileOutputStream(f);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(out);
            }
            
            Intent i = new Intent();
            i.setClassName("com.lansatro.rigid", "com.lansatro.rigid.CharMaker");
            i.putExtra("src", f.getAbsolutePath());
            startActivity(i);
            
        }
    }
    
    /**
     * The LinkedList constructor copies the stack's element references into a new list, so later
     * pushes or pops on the manager's stack do not alter the saved entry, though the command
     * objects themselves are the same instances.
     */
    private void saveCommands() {
        CommandsHeap.sCommands.put(mEdgeId, new LinkedList<BaseCommand>(CommandsManager.sInstance.stack()));
    }

}
