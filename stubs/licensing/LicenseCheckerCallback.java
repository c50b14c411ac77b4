// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): the answer of a licence check.
package licensing;

public interface LicenseCheckerCallback {

    void allow(int reason);

    void dontAllow(int reason);

    void applicationError(int errorCode);
}
