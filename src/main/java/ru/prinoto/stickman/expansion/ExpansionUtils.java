/*
 * Returns a fixed integer version number written directly into the method.
 */
package ru.prinoto.stickman.expansion;

public class ExpansionUtils {

    public static int getVersion() {
        return 82;
    }
}
