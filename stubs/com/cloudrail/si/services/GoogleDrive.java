/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.services.GoogleDrive. The cloud storage of
 * this stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.services;

import android.content.Context;

/**
 * Google Drive, kept in the folder files/cloud/googledrive of the app. Signing in opens
 * https://accounts.google.com/o/oauth2/v2/auth in the browser.
 */
public class GoogleDrive extends LocalCloudStorage {

    public GoogleDrive(Context context, String clientId, String clientSecret,
            String redirectUri, String state) {
        super(context, "Google Drive", "https://accounts.google.com/o/oauth2/v2/auth",
                clientId, clientSecret, redirectUri, state);
    }
}
