/*
 * Contract for building the frames between frame1 and frame2, with frNum in-between steps, inside
 * hostScene.
 */
package ru.prinoto.stickman.interpolator;

import java.util.List;

import ru.prinoto.stickman.units.Frame;
import ru.prinoto.stickman.units.Scene;

public interface IInterpolator {
	List<Frame> interpolate(Frame frame1, int frame1Index, Frame frame2, int frNum, Scene hostScene);
}
