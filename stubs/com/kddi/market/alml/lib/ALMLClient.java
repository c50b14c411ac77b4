// Stand-in for KDDI's au Market licence library (ALML): the au Market licence service is not here. Binding to it
// succeeds and it refuses every licence: each authorisation answers "not charged" (apassStatus 0, no licence), on the
// main thread as the service's answer comes.
package com.kddi.market.alml.lib;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class ALMLClient {

    public interface IALMLClientCallback {
        void onAuthorizeLicenseResult(int result, String license, String seed, Map<String, Object> resultInfo);
    }

    public int bind(Context context) {
        return 0;
    }

    public void authorizeLicense(String packageName, final IALMLClientCallback callback, long cacheSec, final String seed) {
        final Map<String, Object> info = new HashMap<String, Object>();
        info.put("apassStatus", 0);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onAuthorizeLicenseResult(0, null, seed, info);
            }
        });
    }

    public void unbind() {
    }
}
