/*
 * Runs a license check against au Smartpass through ALMLClient and reports the outcome to
 * mCallback. Attaching the fragment binds the client and asks for authorization. The callback
 * built in the constructor checks the payment status and decrypts the returned license with the
 * embedded RSA public key. It then compares the result with the returned seed followed by SEED. A
 * match stores the current time in the activity's preferences, which checkCache later accepts for
 * up to 24 hours. mCallback should be set before attaching, because bind can fail at once.
 */
package kddi;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import com.animation.animator.videocreator.R;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.kddi.market.alml.lib.ALMLClient;
import com.kddi.market.alml.util.Base64;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;

import javax.crypto.Cipher;

public class KddiLicenseFragment extends Fragment {

    /** localキャッシュ有効期限(24時間) */
    private static final long LOCAL_CACHE_TIME = 24 * 60 * 60; // 24時間
    /**
     * One hour in seconds, passed to authorizeLicense; LOCAL_CACHE_TIME above is compared with
     * elapsed seconds in checkCache.
     */
    private static final long CACHE_TIME = 60 * 60; // 1時間

    /** シード値 */
    private static final String SEED = "DC_SEED";

    static String TAG = "au.license";
    static String TAG1 = "sp.binding";
    static String TAG2 = "sp.licensing";

    /** ライセンス検証用のRSA公開鍵 */
    private final String ALML_PUBLIC_KEY =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCHBVA7m66ak/M9x"
                    + "GoG21pl4RMYCFO8DsuJAJp4gOHlZ+YIgEkNkYTb+r+llDUD1jjizWq1"
                    + "OLTYaQ1Yj04tQ71neQ1wdwvduSP+CJDPjtSpwJFtCxcQSleXMdMB5BJ"
                    + "HeVtjtUnBYmKE34bP35NVEgs5LAFAIO9s6iuV/i7qkM+zTwIDAQAB";

    /**
     * Preferences key that holds the time, in milliseconds, of the last successful license check.
     */
    private static final String PREF_CACHE = "au.auth";

    private PublicKey mPublicKey;
    private ALMLClient mAlmlClient = new ALMLClient();
    private ALMLClient.IALMLClientCallback mAlmlCallback;

    public interface OnLicenseChecked {
        void onSuccess();
        void onFail(int ret, String err);
    }

    public OnLicenseChecked mCallback;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        bind(activity);
    }

    public KddiLicenseFragment() {
        super();

        // The decoded bytes are parsed as an X.509 RSA public key; if parsing fails, mPublicKey
        // stays null.
        byte[] pukey = Base64.decode(ALML_PUBLIC_KEY, 2);
        try {
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            EncodedKeySpec encodedKeySpec = new X509EncodedKeySpec(pukey);
            mPublicKey = keyFactory.generatePublic(encodedKeySpec);
        } catch (Exception e) {
            e.printStackTrace();
        }

        mAlmlCallback = new ALMLClient.IALMLClientCallback() {
            @Override
            public void onAuthorizeLicenseResult(final int result, final String license,
                                                 final String seed, Map<String, Object> resultInfo) {
                // Negative results are reported to the stats server before resultInfo is even
                // examined.
                if (result < 0 ) {
                    RTCounter.postAuth(result);
                }

                if (null == resultInfo) {
                    fail(-888, "General error (resultInfo is null)");
                    return;
                }

                // The status is unboxed from an Integer, so the map must contain it; when result
                // is 0 the status is also reported.
                int apassStatus = (Integer)resultInfo.get("apassStatus");
                if (result == 0) {
                    RTCounter.postAuth(apassStatus);
                }

                // 1 = 課金済み
                if (1 == apassStatus) {
                    Log.e(TAG2, "Already charged");
                    if (result == 0) { // 成功
                        // ライセンスをデコードして検証
                        if (license != null) {
                            checkLicense(license, seed, SEED);
                        } else {
                            fail(-887, "license is null");
                        }
                    } else {
                        fail(-886, "Failed license authorization");
                    }
                } else {
                    // 未課金 or 接続エラーにつき課金情報が取得できませんでした
                    fail(apassStatus, "Not charged or not able to obtain due to connection error");
                }
            }

            // Decrypts the Base64 license with the public key and succeeds only when the plain
            // text equals seed followed by userSeed, for example seed "abc" gives "abcDC_SEED". On
            // success it caches the time and then calls onSuccess.
            private void checkLicense(String license, String seed, String userSeed) {
                try {
                    byte[] encode = Base64.decode(license, 2);

                    Cipher dec = Cipher.getInstance("RSA/ECB/PKCS1Padding");
                    dec.init(Cipher.DECRYPT_MODE, mPublicKey);
                    byte[] decodedData = dec.doFinal(encode);
                    // Decodes the bytes with the platform default charset.
                    String str = new String(decodedData);
                    Log.d(TAG, "decode license - " + str);
                    if (str.equals(seed + userSeed)) {
                        cacheLicense();

                        if (mCallback != null) mCallback.onSuccess();

                    } else {
                        fail(-885, "License error");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Logs under TAG plus ": fail" and passes the code and message on to mCallback, if one is set.
     */
    private void fail(int ret, String err) {
        Log.e(TAG + ": fail", err);
        if (mCallback != null) mCallback.onFail(ret, err);
    }

    /**
     * Returns true and calls onSuccess when a stored time exists and at most 86,400 seconds have
     * passed. A missing entry, read as 0, returns false. An expired entry is removed and also
     * returns false. Example: a time stored 25 hours ago gives a delta of 90,000 > 86,400, so the
     * entry is cleared.
     */
    public boolean checkCache(Activity activity) {
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        long oldTime = prefs.getLong(PREF_CACHE, 0);
        boolean cached = false;
        if (oldTime != 0) {
            long cur = System.currentTimeMillis();
            // Converts milliseconds to seconds to match LOCAL_CACHE_TIME.
            long delta = (cur - oldTime) / 1000;

            if (delta > LOCAL_CACHE_TIME) {
                prefs.edit().remove(PREF_CACHE).apply();
            } else {
                long left = LOCAL_CACHE_TIME - delta;

                if (mCallback != null) mCallback.onSuccess();

                cached = true;
            }
        }

        return cached;
    }

    /**
     * Needs the fragment to be attached, since it reads getActivity(). getPreferences is per
     * activity class, so checkCache sees this value only when it is given an activity of the same
     * class.
     */
    private void cacheLicense() {
        Activity activity = getActivity();
        SharedPreferences prefs = activity.getPreferences(Context.MODE_PRIVATE);
        long curTime = System.currentTimeMillis();
        prefs.edit().putLong(PREF_CACHE, curTime).apply();
    }

    /**
     * A result of 0 requests authorization for this app's package, and the answer arrives in
     * mAlmlCallback. Codes -1, -2 and -99 go to fail, and any other code is ignored.
     */
    private void bind(Context c) {
        int res = mAlmlClient.bind(c);
        if (0 == res) {
            mAlmlClient.authorizeLicense(c.getPackageName(), mAlmlCallback, CACHE_TIME, SEED);
            Log.e(TAG1, "Bind successful");
        } else if (-1 == res) {
            fail(-1, "bind: No au Smartpass application");
        } else if (-2 == res) {
            fail(-2, "bind: Permission error");
        } else if (-99 == res) {
            fail(-99, "bind: Unexpected error");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Releases the client that onAttach bound.
        mAlmlClient.unbind();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without a parent, so no layout params from the container apply.
        return inflater.inflate(R.layout.kddi_license, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
