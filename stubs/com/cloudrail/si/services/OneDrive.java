/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.services.OneDrive. The cloud storage of this
 * stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.services;

import android.content.Context;

/**
 * OneDrive, kept in the folder files/cloud/onedrive of the app. Signing in opens
 * https://login.microsoftonline.com/common/oauth2/v2.0/authorize in the browser.
 */
public class OneDrive extends LocalCloudStorage {

    public OneDrive(Context context, String clientId, String clientSecret,
            String redirectUri, String state) {
        super(context, "OneDrive", "https://login.microsoftonline.com/common/oauth2/v2.0/authorize",
                clientId, clientSecret, redirectUri, state);
    }
}
