// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): the captcha prompt. There is no VK
// server here to ask for a captcha, so there is never one to show.
package ru.prinoto.stickman.social.vk.dialogs;

import ru.prinoto.stickman.social.vk.api.VKError;

public class VKCaptchaDialog {

    private final VKError mError;

    public VKCaptchaDialog(VKError captchaError) {
        mError = captchaError;
    }

    public void show() {
    }
}
