/*
 * Stand-in for the maker's lorrevel.core library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.core;

/**
 * The result of an asynchronous step: onResult on success, onError on failure or cancel, and
 * onFinally after either.
 */
public abstract class Callback<T> {

    public abstract void onResult(T result);

    public void onError() {
    }

    public void onFinally() {
    }
}
