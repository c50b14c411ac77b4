/*
 * Holds one unit's animation settings: a period, a loop flag and an optional inclusive frame
 * range. It copies field by field and round-trips through JSON with the app's shared Gson
 * instance.
 */
package ru.prinoto.stickman.units;

import ru.prinoto.stickman.StickmanApp;

public class UnitAnimation {

	public static final int MIN_PERIOD = 3;
	
	public static final int MAX_PERIOD = 53;
	
	public String unitname;
	
	public int period;
	
	public boolean loop;
	
	public int startFrame = -1;
	public int endFrame = -1;
	
	public UnitAnimation(String name, int p, int start, int end, boolean l) {
		unitname = name;
		period = p;
		startFrame = start;
		endFrame = end;
		loop = l;
	}
	
	public UnitAnimation(UnitAnimation template) {
		set(template);
	}
	
	public void set(UnitAnimation ua) {
		unitname = ua.unitname;
		period = ua.period;
		startFrame = ua.startFrame;
		endFrame = ua.endFrame;
		loop = ua.loop;
	}
	
	public String toString() {
		return StickmanApp.sGson.toJson(this);
	}
	
	/**
	 * Parses into a temporary object and copies its fields here, so holders of this instance see
	 * the new values.
	 */
	public void fromString(String gson) {
		set(StickmanApp.sGson.fromJson(gson, UnitAnimation.class));
	}
	
	/**
	 * Both bounds at -1 means no range was set, so every frame matches. Otherwise the check is
	 * inclusive: a range of 3..7 accepts 3 and 7 but rejects 8.
	 */
	public boolean inRange(int frameNum) {
		if (startFrame == -1 && endFrame == -1)
			return true;
		else
			return startFrame <= frameNum && endFrame >= frameNum;
	}
	
}
