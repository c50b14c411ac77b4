// Stand-in for the purchase screen of Solovyev's Android Checkout library (checkout.app): Google Play billing is not here, so nothing can be bought and nothing is ever unlocked.
package checkout.app;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PurchaseActivity3 extends Activity {

    public static final String PRODUCT = "all";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        TextView status = new TextView(this);
        status.setText("Unlock " + PRODUCT + ": not purchased. Billing is not available.");
        root.addView(status);
        Button close = new Button(this);
        close.setText(android.R.string.ok);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        root.addView(close);
        setContentView(root);
    }
}
