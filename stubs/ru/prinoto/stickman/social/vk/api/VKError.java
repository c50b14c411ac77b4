// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): an error of a request or of sign-in.
package ru.prinoto.stickman.social.vk.api;

public class VKError {

    public static final int VK_API_ERROR = -101;
    public static final int VK_CANCELED = -102;

    public final int errorCode;

    public VKError(int errorCode) {
        this.errorCode = errorCode;
    }
}
