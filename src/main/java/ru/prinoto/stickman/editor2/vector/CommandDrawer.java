/*
 * Renders the current state's command stack onto a caller's canvas using two screen-sized ARGB
 * bitmaps it owns. initialiseNewBitmaps must run, through CommandsManager.init, before any
 * drawing, since every draw path reads the primary bitmap's size. drawCommandsOnly paints the fill
 * colour, then runs each visible command into the primary bitmap and copies it to the target. draw
 * splits the stack around the command of the current tool: commands below go to the primary
 * bitmap, the tool paints its live shape straight onto the target, commands above go to the
 * secondary bitmap, and the tool's controls are drawn last.
 */
package ru.prinoto.stickman.editor2.vector;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.editor2.commands.BaseCommand;
import ru.prinoto.stickman.editor2.tools.ToolsManager;

public class CommandDrawer {
	
	private Paint mDebugPaint = new Paint();
	private Paint mOpsPaint = new Paint();
	/**
	 * One canvas reused for all offscreen drawing; setBitmap retargets it between the primary and
	 * secondary bitmaps before each pass.
	 */
	private Canvas mWorkingBitmapCanvas = new Canvas();

	
	/**
	 * Receives the background's initial bitmap and the commands below the edited one; its size is
	 * the canvas size CommandsManager reports and uses for bounding-box clamping.
	 */
	public Bitmap mPrimaryBitmap;
	/**
	 * Receives only the commands above the edited one, so they can be laid over the tool's live
	 * shape.
	 */
	public Bitmap mSecondaryBitmap;
	
	
	public CommandDrawer() {
		mDebugPaint.setColor(Color.RED);
		mDebugPaint.setTextSize(18);
	}

	void initialiseNewBitmaps() {
		mPrimaryBitmap = Bitmap.createBitmap(ScrProps.screenWidth, ScrProps.screenHeight, Config.ARGB_8888);
		// The copy is mutable and has the same size and pixel config as the primary bitmap.
		mSecondaryBitmap = mPrimaryBitmap.copy(Config.ARGB_8888, true);
	}
	
	/**
	 * Called by CommandsManager.redraw; wipes both layers so the next draw does not start over
	 * stale pixels.
	 */
	void resetBitmaps() {
		mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
		mSecondaryBitmap.eraseColor(Color.TRANSPARENT);

	}
	
	/**
	 * Draws the background's initial bitmap, if any, onto the primary bitmap
	 * @param cmanager
	 */
	private void drawInitialBitmapIfNeeded(CommandsManager cmanager) {

		// With no background, as in bone or plain-stack editing, nothing is drawn here.
		Bitmap bitmap = cmanager.getState().mBackground == null ? null : cmanager.getState().mBackground.mInitialBitmap;

		if (bitmap != null) {
			mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
			mWorkingBitmapCanvas.drawBitmap(bitmap, 0, 0, mOpsPaint);
		}
		
	}
	
	/**
	 * Draws the fill color and all visible commands onto the target canvas
	 * @param cmanager
	 * @param targetCanvas
	 */
	public void drawCommandsOnly(CommandsManager cmanager, Canvas targetCanvas) {
		drawInitialBitmapIfNeeded(cmanager);
		
		// The fill covers the bitmap-sized area; without a background State.getFillColor gives
		// TRANSPARENT.
		mOpsPaint.setColor(cmanager.getState().getFillColor());
		targetCanvas.drawRect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight(), mOpsPaint);
		if (cmanager.stack().isEmpty()) {
			targetCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null); // simply draw the existing bitmap if there are no commands
			return;
		}
		
		
		mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);
		
		// Commands run in stack order, so later entries paint over earlier ones; invisible
		// commands are skipped.
		for (int commIndex=0; commIndex < cmanager.stack().size(); ++commIndex) {
			BaseCommand command = cmanager.getCommand(commIndex);
			if (command.mVisible) {
				command.run(mWorkingBitmapCanvas, mPrimaryBitmap);
			}
		}
		targetCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);
	}
	
	
	/**
	 * Draws 2 images
	 * 
	 * First, draws bitmap with all commands under the edited one,
	 * then the current tool, then the commands above it
	 * @param targetCanvas
	 */
	public void draw(CommandsManager cmanager, Canvas targetCanvas) {
		
		// Both layers are wiped only when some command reports opacity; otherwise they keep the
		// previous frame's pixels and the commands draw over them.
		if (cmanager.hasOpacity()) {
			mPrimaryBitmap.eraseColor(Color.TRANSPARENT);
			mSecondaryBitmap.eraseColor(Color.TRANSPARENT);
		}
		
		drawInitialBitmapIfNeeded(cmanager);
		// Unless no-clip mode is on, drawing on the target is limited to the area from 0,0 to the
		// bitmap's width and height.
		if (!cmanager.mNoClip) {
			Rect rect = new Rect(0, 0, mPrimaryBitmap.getWidth(), mPrimaryBitmap.getHeight());
			targetCanvas.clipRect(rect);
		}
		targetCanvas.drawColor(cmanager.getState().getFillColor());
		
		if (cmanager.stack().isEmpty()) {
			targetCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null); // simply draw the existing bitmap if there are no commands
			return;
		}

		// Index of the command the current tool edits; it stays -1 when the tool has no command or
		// its command is not in the stack, and -1 falls back to drawing the whole stack.
		int sectorCommIndex;

		if (ToolsManager.getCurrentTool().mCommand == null) {
			sectorCommIndex = -1;
		}
		else {
			sectorCommIndex = cmanager.findCommandIndexById(ToolsManager.getCurrentTool().mCommand.id);
		}

		if (sectorCommIndex == -1)  {
			drawCommandsOnly(cmanager, targetCanvas);
			return;
		}

		BaseCommand command;
		
		/////////////////////////////////////////////////////////
		// draw all commands UNDER current edited command
		/////////////////////////////////////////////////////////
		mWorkingBitmapCanvas.setBitmap(mPrimaryBitmap);

		StringBuilder debugStr = new StringBuilder();

		int commIndex = 0;
		// Runs commands 0 to sectorCommIndex-1 into the primary bitmap; e.g. with the edited
		// command at index 2, commands 0 and 1 are drawn here.
		for (; commIndex<sectorCommIndex; ++commIndex) {
			command = cmanager.getCommand(commIndex);
			debugStr.append(command.id).append(":");
			if (command.mVisible) {
				command.run(mWorkingBitmapCanvas, mPrimaryBitmap);
			}
		}

		targetCanvas.drawBitmap(mPrimaryBitmap, 0, 0, null);

		
		/////////////////////////////////////////////////////////
		// draw CURRENT command
		/////////////////////////////////////////////////////////
		ToolsManager.getCurrentTool().mDrawControls = false;

		// This pass draws only the tool's shape, straight onto the target, so the edited command
		// appears in its live state between the lower and upper layers.
		ToolsManager.getCurrentTool().mDrawShape = true;
		ToolsManager.getCurrentTool().draw(targetCanvas);
		debugStr.append(String.format("TOOL(%s)", ToolsManager.getCurrentTool().getType()));

        commIndex++; // cross the edited command from drawing
		// Upper commands get their own bitmap so they can be composited over the tool shape
		// already on the target.
		mWorkingBitmapCanvas.setBitmap(mSecondaryBitmap);

		/////////////////////////////////////////////////////////
		// draw all commands UPPER current edited command
		/////////////////////////////////////////////////////////
		for (; commIndex<cmanager.stack().size(); ++commIndex) {
			command = cmanager.getCommand(commIndex);

			if (command.mVisible) {
				debugStr.append(command.id).append(":");
				command.run(mWorkingBitmapCanvas, mSecondaryBitmap);
			}
		}


		// Lays the upper layer over the lower layer and the tool shape.
		targetCanvas.drawBitmap(mSecondaryBitmap, 0, 0, null);

		// A second tool pass draws only the controls, keeping them above every command; the tool
		// is left with these flag values after draw returns.
		ToolsManager.getCurrentTool().mDrawShape = false;
		ToolsManager.getCurrentTool().mDrawControls = true;
		ToolsManager.getCurrentTool().draw(targetCanvas);

	}
}
