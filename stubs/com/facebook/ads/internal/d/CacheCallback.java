// Stand-in for Facebook Audience Network internals (com.facebook.ads.internal.d): told when queued downloads end.
package com.facebook.ads.internal.d;

public interface CacheCallback {

    void onSuccess();

    void onFailure();
}
