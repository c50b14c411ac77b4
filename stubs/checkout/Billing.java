// Stand-in for Solovyev's Android Checkout library (package checkout, 0.x API): Google Play billing is not here, nothing is ever paid.
package checkout;

import android.content.Context;

public class Billing {

    public abstract static class DefaultConfiguration {
        public abstract String getPublicKey();
    }

    private final Context mContext;
    private final DefaultConfiguration mConfiguration;

    public Billing(Context context, DefaultConfiguration configuration) {
        mContext = context;
        mConfiguration = configuration;
    }
}
