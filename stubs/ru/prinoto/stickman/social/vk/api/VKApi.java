// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): the API method groups.
package ru.prinoto.stickman.social.vk.api;

public class VKApi {

    public static VKApiUsers users() {
        return new VKApiUsers();
    }

    public static class VKApiUsers {
        public VKRequest get(VKParameters params) {
            return new VKRequest("users.get", params);
        }
    }
}
