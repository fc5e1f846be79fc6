/*
 * Stand-in for the maker's retrobox.utils library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package retrobox.utils;

public class RetroBoxUtils {

    /**
     * The medium-weight sans-serif family every Android device has.
     */
    public static final String FONT_DEFAULT_M = "sans-serif-medium";
}
