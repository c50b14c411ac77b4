// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): the AES obfuscator of the cached licence.
package licensing;

public class AESObfuscator implements Obfuscator {

    private final byte[] mSalt;
    private final String mApplicationId;
    private final String mDeviceId;

    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
        mSalt = salt;
        mApplicationId = applicationId;
        mDeviceId = deviceId;
    }
}
