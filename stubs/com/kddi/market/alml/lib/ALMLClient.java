// Stand-in for KDDI's au Market licence library (ALML): the au Smartpass application is not here,
// so bind answers -1 (no au Smartpass application) and an authorisation answers "not charged".
package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int result, String license, String seed, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        return -1;
    }

    public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheSec, String seed) {
        Map<String, Object> info = new HashMap<String, Object>();
        info.put("apassStatus", 0);
        callback.onAuthorizeLicenseResult(0, null, seed, info);
    }

    public void unbind() {
    }
}
