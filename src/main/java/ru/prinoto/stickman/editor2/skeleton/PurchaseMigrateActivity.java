/*
 * Asks IAPUtils which Stickman install is present and acts on the four possible states. FREE sends
 * a migration request whose answer arrives as a broadcast, PAID calls migrateFromPaid, and the
 * other two show a toast. The answer receiver is registered at the start of onCreate and
 * unregistered in onDestroy. It treats a missing, null or empty "iaps" array as no purchases, and
 * otherwise handles each SKU in turn.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import ru.prinoto.stickman.editor2.utils.IAPUtils;

public class PurchaseMigrateActivity extends Activity {

    private static final String TAG = "skeleton.PurchaseMigra";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registered before the request below is sent, so an answer broadcast cannot arrive before
        // anything is listening.
        registerReceiver(mIAPReceiver, new IntentFilter("ru.prinoto.stickman.iap.answer"));

        switch (IAPUtils.isStickmanInstalled()) {
            case FREE:
                IAPUtils.sendMigrateIAPRequest();
                break;
            case TOO_OLD:
                Toast.makeText(this, "too old!", Toast.LENGTH_SHORT).show();
                break;
            case PAID:
                IAPUtils.migrateFromPaid(new Runnable() {
                    @Override
                    public void run() {
                        throw new IllegalStateException();
                    }
                });
                break;
            case NONE:
                Toast.makeText(this, "no stickman", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    private void onNoPurchases() {
        Toast.makeText(this, "no purchases", Toast.LENGTH_SHORT).show();
    }

    private void onPurchaseReceived(String sku) {
        Toast.makeText(this, "lalala! "+sku, Toast.LENGTH_SHORT).show();
    }

    private class IAPReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.e(TAG, "purchases from Stickman: "+intent.hasExtra("iaps"));
            // Both a missing extra and an empty or null array end in onNoPurchases, so the two
            // cases look the same to the user.
            if (intent.hasExtra("iaps")) {
                String[] arr = intent.getStringArrayExtra("iaps");
                if (arr == null || arr.length == 0) {
                    onNoPurchases();
                } else {
                    for (String s : arr) {
                        Log.e(TAG, "sku: " + s);
                        onPurchaseReceived(s);
                    }
                }
            } else {
                onNoPurchases();
            }
        }
    };

    /**
     * Initialised when the instance is created, so it already exists when onCreate registers it.
     */
    private IAPReceiver mIAPReceiver = new IAPReceiver();

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate on the same instance, so this receiver stops
        // getting broadcasts once the activity is gone.
        unregisterReceiver(mIAPReceiver);
    }
}
