package ru.prinoto.stickman.billing2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;

public class Purchaser {

  // Debug tag, for logging
  static final String TAG = "Stickman_purchaser";

  // Does the user have the premium upgrade?
  boolean mIsPremium = false;

  // The helper object
  IabHelper mHelper;

  // Activity passed as Context. This is not good :)
  protected Context mCtx;

  // Request code for the purchase flow
  static final int RC_REQUEST = 10001;
  InitCallback mOnInitCallback;
  PurchaseCallback mPurchaseCallback;
  RestoreCallback mRestoreCallback;

  /**
   * Billing setup starts as soon as the object is built; cb reports its result.
   */
  public Purchaser(Context ctx, InitCallback cb) {
    mCtx = ctx;

    init(cb);
  }

  /**
   * Sets up the billing helper with the app's public key.
   * 
   * @param initCb notified about the setup result
   */
  private void init(final InitCallback initCb) {

    String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

    mHelper = new IabHelper(mCtx, base64EncodedPublicKey);
    mHelper.enableDebugLogging(true);

    Log.d(TAG, "Starting setup.");

    // Initialize in-app billing
    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
      public void onIabSetupFinished(IabResult result) {
        Log.d(TAG, "Setup finished.");

        // On failure, setup ends here after calling onFail; onSuccess runs only when setup
        // succeeded.
        if (!result.isSuccess()) {
          complain("Problem setting up in-app billing: " + result);
          initCb.onFail(result.getMessage());
          return;
        } else {
          initCb.onSuccess();
        }

        // Have we been disposed of in the meantime? If so, quit.
        if (mHelper == null)
          return;

      }
    });
  }

  /*
   * Given a purchase, this method will immediately "use up" it,
   * allowing you to purchase it again. It will invoke mConsumeFinishedListener
   * when the consumption is finished.
   */
  public void consume(final Purchase p) {
    mHelper.consumeAsync(p, mConsumeFinishedListener);
  }

  /*
   * Queries the owned purchases and passes them to the callback.
   */
  public void restore(RestoreCallback callback) {
    // Only one restore callback is kept, so a second call before the first finishes replaces it.
    mRestoreCallback = callback;
    Log.d(TAG, "Querying inventory.");
    mHelper.queryInventoryAsync(mGotInventoryListener);
  }

  /*
   * Starts the purchase flow for the given product.
   */
  public void launchPurchase(Activity ctx, String productId, PurchaseCallback callback) {
    mPurchaseCallback = callback;

    String payload = "";

    // RC_REQUEST ties the result to this flow. The activity must pass onActivityResult through, or
    // the purchase never completes.
    mHelper.launchPurchaseFlow(ctx, productId, RC_REQUEST, mPurchaseFinishedListener, payload);
  }

  /** Verifies the developer payload of a purchase. */
  boolean verifyDeveloperPayload(Purchase p) {
    String payload = p.getDeveloperPayload();
    /*
     * TODO: verify that the developer payload of the purchase is correct. It will be
     * the same one that you sent when initiating the purchase. WARNING: Locally
     * generating a random string when starting a purchase and verifying it here might
     * seem like a good approach, but this will fail in the case where the user
     * purchases an item on one device and then uses your app on a different device,
     * because on the other device you will not have access to the random string you
     * originally generated. So a good developer payload has these characteristics: 1. If
     * two different users purchase an item, the payload is different between them, so
     * that one user's purchase can't be replayed to another user. 2. The payload must be
     * such that you can verify it even when the app wasn't the one who initiated the
     * purchase flow (so that items purchased by the user on one device work on other
     * devices owned by the user). Using your own server to store and verify developer
     * payloads across app installations is recommended.
     */

    return true;
  }

  // Listener that's called when we finish querying the items and subscriptions we own
  IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
    public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
      Log.d(TAG, "Query inventory finished.");

      // Have we been disposed of in the meantime? If so, quit.
      if (mHelper == null)
        return;

      // Is it a failure?
      if (result.isFailure()) {
        mRestoreCallback.onFail(result.toString());
        return;
      }

      Log.d(TAG, "Query inventory was successful.");

      List<Purchase> purchases = inventory.getAllPurchases();
      List<String> skus = new LinkedList<>();
      
      for (Purchase p : purchases) {
        skus.add(p.getSku());
      }

      mRestoreCallback.onSuccess(purchases);
    }
  };

  // Callback for when a purchase is finished
  IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
    public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
      Log.e(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

      // if we were disposed of in the meantime, quit.
      if (mHelper == null)
        return;

      if (result.isFailure()) {
        mPurchaseCallback.onFail(result.toString());
        return;
      }
      // If this check fails, the purchase callback gets neither onFail nor onSuccess.
      if (!verifyDeveloperPayload(purchase)) {
        complain("Error purchasing. Authenticity verification failed.");
        return;
      }

      Log.d(TAG, "Purchase successful.");

      mPurchaseCallback.onSuccess(purchase);
    }
  };

  // Called when consumption is complete
  IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
    public void onConsumeFinished(Purchase purchase, IabResult result) {
      Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

      // if we were disposed of in the meantime, quit.
      if (mHelper == null)
        return;

      if (result.isSuccess()) {
        Log.d(TAG, "Consumption successful. Provisioning.");
      } else {
        complain("Error while consuming: " + result);
      }
      Log.d(TAG, "End consumption flow.");
    }
  };

  // We're being destroyed. It's important to dispose of the helper here!
  public void onDestroy() {

    Log.d(TAG, "Destroying helper.");
    // Nulling the helper is what the listeners check to ignore late results; call this once from
    // the owner's teardown.
    if (mHelper != null) {
      mHelper.dispose();
      mHelper = null;
    }
  }

  void complain(String message) {
    Log.e(TAG, "**** TrivialDrive Error: " + message);
    alert("Error: " + message);
  }

  void alert(String message) {
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);

    // Pass on the activity result to the helper for handling
    if (mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data)) {
      Log.d(TAG, "onActivityResult handled by IABUtil.");
    }
  }

  public static interface InitCallback {

    public void onFail(String message);

    public void onSuccess();
  }

  public static interface PurchaseCallback {

    public void onFail(String message);

    public void onSuccess(Purchase purchase);
  }

  public static interface RestoreCallback {

    public void onFail(String message);

    public void onSuccess(List<Purchase> purchases);

  }
}
