/*
 * A static registry that holds one shared instance of each tool and tracks which one is current.
 * setTool switches the current tool and tells the single listener. selectedBC gives the command
 * being edited only when the current tool is the Bezier tool or the selector.
 */
package ru.prinoto.stickman.editor2.tools;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.editor2.commands.BezierCommand;

public class ToolsManager {

    private static Map<TOOL, BaseTool> sTools;
    static {
        // Each tool is created once when the class loads, so the state a tool holds survives
        // switching away from it and back.
        sTools = new HashMap<TOOL, BaseTool>(5);
        sTools.put(TOOL.SELECTOR, new SelectorTool());
        sTools.put(TOOL.RECTANGLE, new RectangleTool());
        sTools.put(TOOL.OVAL, new OvalTool());
        sTools.put(TOOL.BEZIER, new BezierTool());
        sTools.put(TOOL.FREEHAND, new FreeHandTool());
    }

    public static BaseTool sCurrentTool;

    public enum TOOL {
        SELECTOR, FREEHAND, RECTANGLE, OVAL, BEZIER
    }

    /**
     * Only one listener is kept; setting it again replaces the previous one.
     */
    public static OnToolChangedListener mOnToolChangedListener;

    public static BaseTool setTool(TOOL type){
        sCurrentTool = getTool(type);

        if (mOnToolChangedListener != null) {
            mOnToolChangedListener.onToolSelected(type);
        }

        return sCurrentTool;
    }

    public static interface OnToolChangedListener {
        public void onToolSelected(TOOL type);
    }

    public static BaseTool getCurrentTool(){
        // Before any setTool call, the selector is used without being stored as current, so
        // is(TOOL.SELECTOR) still returns false.
        return sCurrentTool == null? getTool(TOOL.SELECTOR) : sCurrentTool;
    }

    public static BaseTool getTool(TOOL type) {
        return sTools.get(type);
    }

    public static boolean is(ToolsManager.TOOL tool) {
        // Compares instances, not getType() results, so while the freehand tool is current,
        // is(TOOL.BEZIER) is false even though that tool reports BEZIER.
        return sTools.get(tool) == sCurrentTool;
    }

    public static BezierCommand selectedBC(){
        // The other tools' commands are never exposed here.
        return is(TOOL.BEZIER) || is(TOOL.SELECTOR)? getCurrentTool().mCommand : null;
    }

}
