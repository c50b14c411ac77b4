/*
 * Event carrying a color and a stroke width, both set by the constructor.
 */
package ru.prinoto.stickman.editor2.events;

public class StrokeEvent {

   public int color;
   public float strokeWidth = -1;

    public StrokeEvent(int color, float strokeWidth) {
        this.color = color;
        this.strokeWidth = strokeWidth;
    }
}
