/*
 * Builds a SpeechBubble when the type is "bubble", and otherwise a plain Unit, even for a null
 * type.
 */
package ru.prinoto.stickman.units;

public class UnitsFactory {
	
	public enum TYPE {
		UNIT, SPEECH_BUBBLE, HANDLER
	}

	public static Unit createInstance(String type, Frame host) {
		if (type != null && type.equals("bubble")) {
			return new SpeechBubble(host);
		} else {
			return new Unit(host);
		}
	}
}
