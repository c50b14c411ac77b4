// Stand-in for KDDI's au Market licence library (ALML): its Base64 helper, handing on to android.util.Base64.
package com.kddi.market.alml.util;

public class Base64 {

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
