/*
 * On a failed interstitial load, it tells AdsUtils that none was shown and logs the location (or
 * "null") with the error name.
 */
package ru.prinoto.stickman;

import android.util.Log;

import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

import ru.prinoto.stickman.utils.AdsUtils;

final class InterstitialFailureListener extends ChartboostDelegate {
  
    @Override
    public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error) {
        AdsUtils.onInterstitialShown(false);
        Log.e("Chartboost", "DID FAIL TO LOAD INTERSTITIAL '" +(location==null?"null":location)+" Error: "+error.name());
    }
}
