// Stand-in for the Chartboost SDK's ChartboostDelegate (interstitial ad callbacks): no ad network here, so nothing calls it.
package com.chartboost.sdk;

import com.chartboost.sdk.Model.CBError;

public abstract class ChartboostDelegate {

    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
    }
}
