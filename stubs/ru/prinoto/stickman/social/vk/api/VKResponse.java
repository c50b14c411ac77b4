// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): the JSON answer of a request.
package ru.prinoto.stickman.social.vk.api;

import org.json.JSONObject;

public class VKResponse {

    public final JSONObject json;

    public VKResponse(JSONObject json) {
        this.json = json;
    }
}
