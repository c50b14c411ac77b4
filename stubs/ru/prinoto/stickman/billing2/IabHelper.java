// Stand-in for Google's in-app billing helper (TrivialDrive's IabHelper, copied into billing2): Google Play billing is
// not here, so it answers unpaid: the setup succeeds, the inventory holds nothing bought, a purchase flow ends with the
// item unavailable and there is nothing to consume. Only a test's own call (sellForTest) makes it sell an item, which
// is then owned.
package ru.prinoto.stickman.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper {

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
    public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private static final String TAG = "IabHelper";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private static String sSold;
    private static final Inventory sOwned = new Inventory();

    /** For tests only: from now on the store sells this sku (null: nothing, as by default); nothing is owned yet. */
    public static void sellForTest(String sku) {
        sSold = sku;
        sOwned.clear();
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener) {
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), sOwned);
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) {
        if (sku.equals(sSold)) {
            try {
                Purchase purchase = new Purchase("{\"productId\":\"" + sku + "\",\"developerPayload\":\"" + extraData + "\"}");
                sOwned.addPurchase(purchase);
                listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
                return;
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        if (mDebugLog) Log.d(TAG, "purchase of " + sku + ": billing is not here");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE, "Unable to buy item"), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) {
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "Error consuming sku " + purchase.getSku()));
    }

    /** No purchase flow is ever left waiting for a result. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void dispose() {
    }
}
