/*
 * Answers a broadcast by broadcasting back the product ids stored in the purchase database.
 * onReceive keeps the context, collects the ids through DbUtils into a set, turns it into an array
 * and passes it to sendIAPInfo. The reply intent uses EXTRA_IAP_ANSWER as its action.
 */
package ru.prinoto.stickman.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

public class IAPReceiver extends BroadcastReceiver {

    public static final String EXTRA_IAPS = "iaps";
    public static final String EXTRA_IAP_REQUEST = "ru.prinoto.stickman.iap.request";
    /**
     * Used as the action of the reply intent, not as an extra. onReceive never checks which action
     * arrived.
     */
    public static final String EXTRA_IAP_ANSWER = "ru.prinoto.stickman.iap.answer";
    public static final String TAG = "stickman:IAPReceiver";

    private Context mCtx;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Kept so getPurchasesFromDb can reach the database. Each broadcast overwrites it.
        mCtx = context;

        HashSet<String> purchases = new HashSet<String>();

        // collect unlocked items
        getPurchasesFromDb(purchases);

        // send them via broadcast
        ArrayList<String> arr = new ArrayList<String>();
        for  (String s : purchases) {
            arr.add(s);
        }
        sendIAPInfo(mCtx, arr.toArray(new String[0]));
    }

    private void getPurchasesFromDb(HashSet<String> dst) {
        HashSet<String> set = DbUtils.getPurchases(mCtx);
        dst.addAll(set);
    }

    /**
     * Broadcasts the given purchased items as an answer; the extra is omitted when there are none.
     */
    public static void sendIAPInfo(Context ctx, String[] iaps) {
        Intent back = new Intent(EXTRA_IAP_ANSWER);
        if (iaps != null && iaps.length != 0) {
            back.putExtra(EXTRA_IAPS, iaps);
        }

        Log.e(TAG, "Sending back " + (iaps == null ? "null" : iaps.length + ""));

        ctx.sendBroadcast(back);
    }
}
