/*
 * Base class for unit renderers: subclasses implement update and draw, while the shared methods
 * paint an editing skeleton and corner marks around the unit's bounding box. The skeleton draws
 * each edge as a line and each endpoint as a circle whose radius depends on the point's kind. Both
 * shared methods read mUnit, so a subclass must set it before they are called. The two static
 * paints are shared by every drawer instance.
 */
package ru.prinoto.stickman.units.drawers;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;

import com.lansatro.commons.utils.ScrProps;

import ru.prinoto.stickman.StickmanApp;
import ru.prinoto.stickman.units.UEdge;
import ru.prinoto.stickman.units.UPoint;
import ru.prinoto.stickman.units.Unit;
import ru.prinoto.stickman.widgets.StickmanView;

public abstract class AbstractDrawer {
    
    /**
     * Unit whose edges, points and bounding box are drawn; subclass constructors assign it.
     */
    protected Unit mUnit;
    
    /**
     * Scratch transform that subclasses reset and rebuild for each drawn item.
     */
    protected Matrix mImgMatrix = new Matrix();
    
    public abstract void update();
    
    public abstract void draw(Canvas canvas, ColorFilter colorFilter, Matrix sceneMatrix, boolean preview);
    
    /**
     * Static, so every drawer shares it; it carries the opacity used when compositing an
     * off-screen layer.
     */
    static Paint sAlphaPaint = new Paint();
    
    /**
     * Static scratch paint shared by all drawers; draw methods reset it before use so settings
     * from another drawer do not carry over.
     */
    static Paint sOpsPaint = new Paint();
    
    
    public void drawSkeleton(Canvas canvas, Paint paint, boolean onTop, StickmanView stickmanView) {
        int DEFAULT_COLOR = StickmanApp.getSettings().mSkeletonColor;
        // When onTop is true, selected nodes are also light gray, so selection is not highlighted.
        int simpleColor = (onTop) ? Color.LTGRAY : DEFAULT_COLOR;
        int selColor = onTop ? Color.LTGRAY : Color.RED;
        
        paint.setColor(simpleColor);
        paint.setStrokeWidth(2);
        
        // Subclass hook: a non-null filter tints every line and node; it is cleared again at the
        // end.
        paint.setColorFilter((addComplimentaryColorFilter()));
                
        for ( UEdge sk_edge : mUnit.getEdges() ) {
            canvas.drawLine(sk_edge.mStart.x,
                            sk_edge.mStart.y, 
                            sk_edge.mEnd.x, 
                            sk_edge.mEnd.y, 
                            paint);
          // A point shared by two edges is drawn once for each edge; fixed points get radius 0,
          // base points 4 and others 2.
          int nodeSize = getNodeSize(sk_edge.mStart);
          paint.setColor((sk_edge.mStart.isSelected()) ? selColor : simpleColor);
          canvas.drawCircle(sk_edge.mStart.x, sk_edge.mStart.y, nodeSize, paint);
          nodeSize = getNodeSize(sk_edge.mEnd);
          paint.setColor((sk_edge.mEnd.isSelected()) ? selColor : simpleColor);
          canvas.drawCircle(sk_edge.mEnd.x, sk_edge.mEnd.y, nodeSize, paint);
          // Puts the color back so the next edge's line is not drawn in the selection color.
          paint.setColor(simpleColor);
        }

        paint.setStrokeWidth(1);
        paint.setColorFilter(null);
    }
    
    private int getNodeSize(UPoint point) {
        return point.isFixed() ? 0 : point.isBase() ? 4 : 2;
    }
    
    
    public void drawOverlay(Canvas canvas, Paint paint) {}
    
    
    /**
     * Draws an L-shaped mark at each corner; it expects bbox[0] to be the smaller corner and
     * bbox[1] the larger, since marks extend +len from the first and -len from the second.
     */
    public void drawBoundingBox(Canvas canvas, Paint paint) {
        UPoint[] bbox = mUnit.getBoundingBox();
        paint.setColor(StickmanApp.getSettings().mSkeletonColor);
        paint.setStrokeWidth(2);
        float len = ScrProps.scale(7);
        // These four lines draw one arm of each corner (top-left, top-right, bottom-right,
        // bottom-left); the next four lines draw the other arm.
        canvas.drawLine(bbox[0].x, bbox[0].y, bbox[0].x + len, bbox[0].y, paint);
        canvas.drawLine(bbox[1].x, bbox[0].y, bbox[1].x, bbox[0].y + len, paint);
        canvas.drawLine(bbox[1].x, bbox[1].y, bbox[1].x - len, bbox[1].y, paint);
        canvas.drawLine(bbox[0].x, bbox[1].y, bbox[0].x, bbox[1].y - len, paint);
        
        canvas.drawLine(bbox[0].x, bbox[0].y, bbox[0].x, bbox[0].y + len, paint);
        canvas.drawLine(bbox[1].x, bbox[0].y, bbox[1].x - len, bbox[0].y, paint);
        canvas.drawLine(bbox[1].x, bbox[1].y, bbox[1].x, bbox[1].y - len, paint);
        canvas.drawLine(bbox[0].x, bbox[1].y, bbox[0].x + len, bbox[1].y, paint);
        // Restores the stroke width because the caller's paint is reused.
        paint.setStrokeWidth(1);
    }
    
    /**
     * Default adds no tint; subclasses return a filter to change how the skeleton looks.
     */
    public ColorFilter addComplimentaryColorFilter() {
        return null;
    }


}
