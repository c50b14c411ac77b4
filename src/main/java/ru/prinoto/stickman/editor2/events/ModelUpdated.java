/*
 * Event telling receivers whether a model change needs a full invalidate.
 */
package ru.prinoto.stickman.editor2.events;

public class ModelUpdated {

    public boolean fullInvalidate = false;

    public ModelUpdated(boolean invalidate) {
        fullInvalidate = invalidate;
    }
}
