/*
 * Stand-in for the maker's lorrevel.core library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.core;

/**
 * A callback without a value.
 */
public abstract class SimpleCallback {

    public abstract void onResult();
}
