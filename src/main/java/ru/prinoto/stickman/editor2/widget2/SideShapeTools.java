/*
 * A collapsible side panel of shape buttons that acts on the Bezier command selected in
 * ToolsManager, through the CommandsManager singleton. Every click goes through onClick. The open
 * button expands the panel, and with nothing selected only the lid button does anything,
 * collapsing the panel. Otherwise the reorder, copy and delete buttons first commit an undo
 * snapshot, edit switches between the selector and Bezier tools, and the colour buttons toggle the
 * nested SideColorTools in fill or stroke mode. Every click that gets past the selection check
 * posts ModelUpdated(true), and updateWidgets syncs the button states from the model and the
 * colour panel.
 */
package ru.prinoto.stickman.editor2.widget2;

import android.content.Context;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.lansatro.fingerpaint.R;

import org.greenrobot.eventbus.EventBus;

import ru.prinoto.stickman.editor2.commands.BezierCommand;
import ru.prinoto.stickman.editor2.events.ModelUpdated;
import ru.prinoto.stickman.editor2.tools.BezierTool;
import ru.prinoto.stickman.editor2.tools.SelectorTool;
import ru.prinoto.stickman.editor2.tools.ToolsManager;
import ru.prinoto.stickman.editor2.vector.CommandsManager;

public class SideShapeTools extends FrameLayout implements View.OnClickListener {

	private ImageButton mLevelUp;
	private ImageButton mLevelDown;
	private ImageButton mEdit;
	private ImageButton mCopy;
	private ImageButton mDelete;
	private ImageButton mFillColor;
	private ImageButton mStrokeColor;
	/**
	 * Holds a back reference to this panel through its mHost field, which initView sets.
	 */
	public SideColorTools mSideColorTools;

	
	/**
	 * Visible while the panel is disabled and gone while it is enabled, and tapping it with
	 * nothing selected collapses the panel.
	 */
	private ImageButton mMainLid;

	private View mPrimaryPanel;
	private View mSecondaryPanel;
	private ImageButton mOpen;

	
	private BezierCommand selected() {
		return ToolsManager.selectedBC();
	}
	
	public SideShapeTools(Context context) {
		super(context);
		initView();
	}

	public SideShapeTools(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		
		initView();
	}
	
	private void initView() {
		inflate(getContext(), R.layout.side_shape_tool, this);	
		
		mLevelUp = (ImageButton) findViewById(R.id.level_up);
		mLevelDown = (ImageButton) findViewById(R.id.level_down);
		mEdit = (ImageButton) findViewById(R.id.edit);
		mCopy = (ImageButton) findViewById(R.id.copy);
		mDelete = (ImageButton) findViewById(R.id.delete);
		mFillColor = (ImageButton) findViewById(R.id.fill_color);
		mPrimaryPanel = findViewById(R.id.side_shape_tools_primary);
		mOpen= (ImageButton) findViewById(R.id.side_shape_tools_open);
		mMainLid = (ImageButton)findViewById(R.id.lid1);
		mStrokeColor = (ImageButton) findViewById(R.id.stroke_color);
		mSideColorTools = (SideColorTools) findViewById(R.id.side_color_tools);
		// Needs the lookup above to succeed; if the layout lacks side_color_tools, this line
		// throws a NullPointerException.
		mSideColorTools.mHost = this;
		
		for (View v : new View[] { mLevelUp,  mLevelDown, mEdit, mCopy, mDelete, mFillColor, mStrokeColor, mMainLid, mOpen }) {
			v.setOnClickListener(this);
		}		
	}
	
	public void updateWidgets() {
		// With nothing selected, the level buttons keep whatever enabled state they had before.
		if (selected() != null) {
			mLevelDown.setEnabled(CommandsManager.sInstance.canGoDown(selected()));
			mLevelUp.setEnabled(CommandsManager.sInstance.canGoUp(selected()));
		}
		
		// Example: if the colour panel is visible in STROKE mode, fill is inactive and stroke is
		// active; if the panel is hidden, both are inactive.
		mFillColor.setActivated((mSideColorTools.getVisibility() == View.VISIBLE &&
				mSideColorTools.getMode() == SideColorTools.MODE.FILL));
		mStrokeColor.setActivated((mSideColorTools.getVisibility() == View.VISIBLE &&
				mSideColorTools.getMode() == SideColorTools.MODE.STROKE));
		
		mEdit.setActivated(ToolsManager.is(ToolsManager.TOOL.BEZIER));
	}
	
	@Override
	public void onClick(View v) { 
		int i = v.getId();
		// Checked before the selection test, so the panel can be opened when nothing is selected.
		if (i == R.id.side_shape_tools_open) {			
			show();
			return;
		}
		
		// Without a selection, every button except open and lid is ignored and no ModelUpdated
		// event is posted.
		if (selected() == null) {
			if (i == R.id.lid1) {
				hide();
			}
			return;
		}
		
		if (i == R.id.level_up) {
			 // The undo snapshot is committed before the change, so undoing restores the earlier
			 // order.
			 commitUndo();
			 CommandsManager.sInstance.goUp(selected());				 			 
		} else if (i  == R.id.level_down) {
			 commitUndo();
			 CommandsManager.sInstance.goDown(selected());				
		} else if (i  == R.id.edit) {
			BezierCommand bm = selected();
			// With the selector tool active, this switches to the Bezier tool on the same command,
			// and with the Bezier tool active it switches back. With any other tool, neither
			// branch runs.
			if (ToolsManager.is(ToolsManager.TOOL.SELECTOR)) {
				BezierTool bt = (BezierTool)ToolsManager.setTool(ToolsManager.TOOL.BEZIER);
				bt.startEditCommand(bm);
				v.setSelected(false);
			} else if (ToolsManager.is(ToolsManager.TOOL.BEZIER)) {
				SelectorTool st = (SelectorTool)ToolsManager.setTool(ToolsManager.TOOL.SELECTOR);
				st.startEditCommand(bm);
				v.setSelected(true);
			}
		} else if (i  == R.id.delete) {
			 commitUndo();
			 // Deletes the command held by the current tool, which may differ from selected(),
			 // then ends that tool's editing.
			 CommandsManager.sInstance.deleteCommand(ToolsManager.getCurrentTool().mCommand);
			 ToolsManager.getCurrentTool().stopEditCommand();
		} else if (i  == R.id.copy) {
			 commitUndo();
			 BezierCommand copy = CommandsManager.sInstance.copyCurrent(ToolsManager.getCurrentTool().mCommand);
			 // The copy becomes the command of the selector tool, which setTool makes current.
			 ToolsManager.setTool(ToolsManager.TOOL.SELECTOR).mCommand = copy;
		} else if (i  == R.id.fill_color) {
			// The colour panel's widgets are refreshed only when the toggle leaves the panel
			// visible.
			if (flipColorTools(SideColorTools.MODE.FILL)) {
				mSideColorTools.updateWidgets();
			}
		} else if (i  == R.id.stroke_color) {
			if (flipColorTools(SideColorTools.MODE.STROKE)) {
				mSideColorTools.updateWidgets();
			}
		}
		// Also posted after the colour toggles and the edit switch, not only after model changes.
		EventBus.getDefault().post(new ModelUpdated(true));
	}
	
	/**
	 * if mode is the same, switch color tool visibility
	 * else switch MODE to focus mode and make it visible as well
	 * 
	 * @return is Visible after the switch
	 */
	private boolean flipColorTools(SideColorTools.MODE focusMode) {
		int newVis;
		// Example: visible in FILL mode and fill pressed gives GONE; visible in FILL mode and
		// stroke pressed stays VISIBLE in STROKE mode; hidden and either pressed gives VISIBLE.
		if (mSideColorTools.getVisibility() == View.VISIBLE  && 
				focusMode == mSideColorTools.getMode()) {
			newVis = View.GONE;
		} else {
			newVis = View.VISIBLE;
		}
		
		// The mode is set even when the panel is being hidden.
		mSideColorTools.setMode(focusMode);
		boolean vis = newVis == View.VISIBLE;
		if (vis) {
			mSideColorTools.show();
		} else {
			mSideColorTools.hide();
		}
		return vis;
	}
	
	private void commitUndo() {
		 CommandsManager.sInstance.commitToUndoManager();
	}
	
	@Override
	public void setEnabled(boolean e) {
		// The flag is also passed down to the colour panel.
		mMainLid.setVisibility(e ? View.GONE : View.VISIBLE);
		mSideColorTools.setEnabled(e);
	}
	
	/**
	 * Expands the panel and the colour tools and hides the open button; hide does the reverse.
	 */
	public void show() {
		mPrimaryPanel.setVisibility(View.VISIBLE);
		mOpen.setVisibility(View.GONE);
		mSideColorTools.show();
	}
	
	public void hide() {
		mPrimaryPanel.setVisibility(View.GONE);
		mOpen.setVisibility(View.VISIBLE);
		mSideColorTools.hide();
	}
}
