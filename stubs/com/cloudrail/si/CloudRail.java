/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.CloudRail. The cloud storage of this
 * stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si;

import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Meeting point between the services waiting for a browser sign-in and the redirect intent that
 * ends it. A service registers its redirect URI and blocks in awaitAuthenticationResponse; the
 * activity passes the redirect intent to setAuthenticationResponse, which wakes the service.
 */
public final class CloudRail {

    /**
     * The sign-ins waiting for their redirect, oldest first. Also the lock and monitor for the
     * responses.
     */
    private static final List<PendingSignIn> pending = new ArrayList<>();

    private static final class PendingSignIn {
        final String redirectUri;
        Uri response;

        PendingSignIn(String redirectUri) {
            this.redirectUri = redirectUri;
        }
    }

    private CloudRail() {
    }

    /**
     * Hands a redirect intent, whose data is like "lorrevel.filemanager:/oauth2redirect?code=XYZ",
     * to the oldest waiting sign-in whose redirect URI starts the data. Intents without data, or
     * that no sign-in waits for, are ignored.
     */
    public static void setAuthenticationResponse(Intent intent) {
        if (intent == null || intent.getData() == null) {
            return;
        }
        String data = intent.getDataString();
        synchronized (pending) {
            for (PendingSignIn signIn : pending) {
                if (signIn.response == null && data.startsWith(signIn.redirectUri)) {
                    signIn.response = intent.getData();
                    pending.notifyAll();
                    return;
                }
            }
        }
    }

    /**
     * Part of this stand-in only, used by its services: registers a sign-in for redirectUri, runs
     * openSignIn (which shows the sign-in page) and blocks until setAuthenticationResponse receives
     * the redirect. Returns the redirect's data, or null when timeoutMillis pass first.
     */
    public static Uri awaitAuthenticationResponse(String redirectUri, Runnable openSignIn,
                                                  long timeoutMillis) throws InterruptedException {
        PendingSignIn signIn = new PendingSignIn(redirectUri);
        synchronized (pending) {
            pending.add(signIn);
        }
        try {
            openSignIn.run();
            long deadline = System.currentTimeMillis() + timeoutMillis;
            synchronized (pending) {
                while (signIn.response == null) {
                    long left = deadline - System.currentTimeMillis();
                    if (left <= 0) {
                        return null;
                    }
                    pending.wait(left);
                }
                return signIn.response;
            }
        } finally {
            synchronized (pending) {
                pending.remove(signIn);
            }
        }
    }
}
