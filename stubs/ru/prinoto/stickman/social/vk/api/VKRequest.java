// Stand-in for the VK Android SDK 1.x (copied into ru.prinoto.stickman.social.vk): there is no VK server here. A request
// made while signed in is answered with the JSON that the run put in sResponses under the method's name; otherwise it fails.
package ru.prinoto.stickman.social.vk.api;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import ru.prinoto.stickman.social.vk.VKSdk;

public class VKRequest {

    public static final Map<String, JSONObject> sResponses = new HashMap<String, JSONObject>();

    public final String methodName;
    public final VKParameters parameters;

    public VKRequest(String methodName, VKParameters parameters) {
        this.methodName = methodName;
        this.parameters = parameters;
    }

    public void executeWithListener(VKRequestListener listener) {
        JSONObject json = VKSdk.getAccessToken() == null ? null : sResponses.get(methodName);
        if (json == null) {
            listener.onError(new VKError(VKError.VK_API_ERROR));
        } else {
            listener.onComplete(new VKResponse(json));
        }
    }

    public static abstract class VKRequestListener {
        public void onComplete(VKResponse response) {
        }

        public void onError(VKError error) {
        }
    }
}
