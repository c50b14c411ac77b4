package ru.prinoto.stickman.editor2.events;

/**
 * Event fired on new color selected
 */
public class PaletteEvent {

    /**
     * The newly selected color as an int.
     */
    public int color;

    public PaletteEvent(int c) {
        color = c;
    }
}
