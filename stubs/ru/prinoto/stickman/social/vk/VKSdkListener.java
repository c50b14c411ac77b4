// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): sign-in events.
package ru.prinoto.stickman.social.vk;

import ru.prinoto.stickman.social.vk.api.VKError;

public abstract class VKSdkListener {

    public abstract void onCaptchaError(VKError captchaError);

    public abstract void onTokenExpired(VKAccessToken expiredToken);

    public abstract void onAccessDenied(VKError authorizationError);

    public void onReceiveNewToken(VKAccessToken newToken) {
    }

    public void onAcceptUserToken(VKAccessToken token) {
    }

    public void onRenewAccessToken(VKAccessToken token) {
    }
}
