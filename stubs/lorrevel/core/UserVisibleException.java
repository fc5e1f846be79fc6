/*
 * Stand-in for the maker's lorrevel.core library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.core;

import java.io.IOException;

/**
 * An error whose message is meant to be shown to the user as it is.
 */
public class UserVisibleException extends IOException {

    public UserVisibleException(String message) {
        super(message);
    }
}
