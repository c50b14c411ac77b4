// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): a sign-in token.
package ru.prinoto.stickman.social.vk;

public class VKAccessToken {

    public final String accessToken;
    public final String userId;

    public VKAccessToken(String accessToken, String userId) {
        this.accessToken = accessToken;
        this.userId = userId;
    }
}
