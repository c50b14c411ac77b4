/*
 * Callback reporting a selected range by its begin and end values.
 */
package ru.prinoto.stickman.widgets;

public interface RangeCallback {
    public void onRangeSelected(int begin, int end);
}
