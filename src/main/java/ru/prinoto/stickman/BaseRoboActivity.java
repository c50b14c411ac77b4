/*
 * RoboGuice base activity holding two orientation fields, both starting at zero.
 */
package ru.prinoto.stickman;

import roboguice.activity.RoboFragmentActivity;

public abstract class BaseRoboActivity extends RoboFragmentActivity {

    protected int mStartAnimOrientation = 0;
    protected int mFinishAnimOrientation = 0;

}
