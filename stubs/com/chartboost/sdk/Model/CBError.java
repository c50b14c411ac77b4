// Stand-in for the Chartboost SDK's CBError (ad loading errors).
package com.chartboost.sdk.Model;

public class CBError {

    public enum CBImpressionError {
        INTERNAL, INTERNET_UNAVAILABLE, NO_AD_FOUND
    }
}
