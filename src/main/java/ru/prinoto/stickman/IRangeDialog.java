/*
 * Contract for showing a range dialog for a scene with a Bundle of arguments.
 */
package ru.prinoto.stickman;

import android.os.Bundle;

import ru.prinoto.stickman.units.Scene;

public interface IRangeDialog {
	public void showRangeDialog(Scene scene, Bundle args);
}
