// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): the licence policy.
package licensing;

public interface Policy {

    int LICENSED = 0x0100;
    int NOT_LICENSED = 0x0231;
    int RETRY = 0x0123;

    /** Whether a licence granted by the server is on record. */
    boolean allowAccess();
}
