// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): a user's profile.
package ru.prinoto.stickman.social.vk.api.model;

import org.json.JSONObject;

public class VKApiUserFull {

    public int id;
    public String bdate;

    public VKApiUserFull(JSONObject from) {
        id = from.optInt("id");
        bdate = from.optString("bdate", null);
    }
}
