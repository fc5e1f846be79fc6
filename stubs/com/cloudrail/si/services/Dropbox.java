/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.services.Dropbox. The cloud storage of this
 * stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.services;

import android.content.Context;

/**
 * Dropbox, kept in the folder files/cloud/dropbox of the app. Signing in opens
 * https://www.dropbox.com/oauth2/authorize in the browser.
 */
public class Dropbox extends LocalCloudStorage {

    public Dropbox(Context context, String clientId, String clientSecret,
            String redirectUri, String state) {
        super(context, "Dropbox", "https://www.dropbox.com/oauth2/authorize",
                clientId, clientSecret, redirectUri, state);
    }
}
