// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): the Play licence server is not here,
// so it always refuses: checkAccess answers dontAllow(NOT_LICENSED) unless the policy has a licence on record (never).
package licensing;

import android.content.Context;

public class LicenseChecker {

    private final Context mContext;
    private final Policy mPolicy;
    private final String mPublicKey;

    public LicenseChecker(Context context, Policy policy, String encodedPublicKey) {
        mContext = context;
        mPolicy = policy;
        mPublicKey = encodedPublicKey;
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        if (mPolicy.allowAccess()) {
            callback.allow(Policy.LICENSED);
        } else {
            callback.dontAllow(Policy.NOT_LICENSED);
        }
    }

    /** Answers from the policy alone, without asking the server. */
    public boolean quickCheckAccess() {
        return mPolicy.allowAccess();
    }

    public void onDestroy() {
    }
}
