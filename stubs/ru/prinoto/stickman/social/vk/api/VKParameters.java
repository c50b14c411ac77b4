// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): the parameters of an API request.
package ru.prinoto.stickman.social.vk.api;

import java.util.HashMap;

public class VKParameters extends HashMap<String, Object> {

    /** From name, value, name, value... */
    public static VKParameters from(Object... args) {
        VKParameters params = new VKParameters();
        for (int i = 0; i + 1 < args.length; i += 2) {
            params.put(String.valueOf(args[i]), args[i + 1]);
        }
        return params;
    }
}
