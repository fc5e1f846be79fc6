/*
 * Stand-in for the maker's lorrevel.core library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.core;

public class Utils {

    /**
     * True for null, an empty string or one of blanks only.
     */
    public static boolean isEmptyString(String s) {
        return s == null || s.trim().isEmpty();
    }
}
