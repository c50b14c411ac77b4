package checkout.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.animation.animator.videocreator.R;

import java.util.List;

import ru.prinoto.stickman.billing2.Purchase;
import ru.prinoto.stickman.billing2.Purchaser;
import ru.prinoto.stickman.units.Manifest;
import ru.prinoto.stickman.utils.DbUtils;

/**
 * The purchase screen: sets up the billing, restores what the user owns into the purchase database and offers the
 * product that unlocks everything; a bought product is recorded there and the screen returns RESULT_OK.
 */
public class PurchaseActivity3 extends Activity {

    public static final String PRODUCT = "all";

    private Purchaser mPurchaser;
    private TextView mStatus;
    private Button mBuy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase_activity3);
        mStatus = (TextView) findViewById(R.id.purchase_status);
        mBuy = (Button) findViewById(R.id.purchase_buy);
        mBuy.setEnabled(false);
        mBuy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                buy();
            }
        });

        mPurchaser = new Purchaser(this, new Purchaser.InitCallback() {
            @Override
            public void onFail(String message) {
                mStatus.setText(message);
            }

            @Override
            public void onSuccess() {
                // the purchaser is set up once its constructor has returned
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        restore();
                    }
                });
            }
        });
    }

    private void restore() {
        mPurchaser.restore(new Purchaser.RestoreCallback() {
            @Override
            public void onFail(String message) {
                mStatus.setText(message);
            }

            @Override
            public void onSuccess(List<Purchase> purchases) {
                for (Purchase p : purchases) {
                    DbUtils.unlock(PurchaseActivity3.this, p.getSku());
                }
                Manifest.getInstance().prepareAll();
                boolean owned = DbUtils.isUnlocked(PurchaseActivity3.this, PRODUCT);
                mStatus.setText(owned ? R.string.purchased : R.string.purchase_all);
                mBuy.setEnabled(!owned);
            }
        });
    }

    private void buy() {
        mPurchaser.launchPurchase(this, PRODUCT, new Purchaser.PurchaseCallback() {
            @Override
            public void onFail(String message) {
                mStatus.setText(message);
            }

            @Override
            public void onSuccess(Purchase purchase) {
                DbUtils.unlock(PurchaseActivity3.this, purchase.getSku());
                Manifest.getInstance().prepareAll();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        mPurchaser.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mPurchaser.onDestroy();
    }
}
