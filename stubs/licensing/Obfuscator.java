// Stand-in for Google's Play Licensing library (LVL, renamed to package licensing): what hides the cached licence.
package licensing;

public interface Obfuscator {
}
