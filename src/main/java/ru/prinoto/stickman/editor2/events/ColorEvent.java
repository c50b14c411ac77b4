/*
 * Event carrying one color value as an int.
 */
package ru.prinoto.stickman.editor2.events;

public class ColorEvent {
    public ColorEvent(int i) {
        color = i;
    }

    public int color;
}
