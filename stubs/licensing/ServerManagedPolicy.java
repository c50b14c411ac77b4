// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): the policy that caches the server's answer.
package licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    private final Context mContext;
    private final Obfuscator mObfuscator;

    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
        mContext = context;
        mObfuscator = obfuscator;
    }

    /** The licence server stand-in never grants a licence, so none is ever on record. */
    @Override
    public boolean allowAccess() {
        return false;
    }
}
