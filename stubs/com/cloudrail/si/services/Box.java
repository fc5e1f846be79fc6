/*
 * Stand-in for CloudRail's SDK class com.cloudrail.si.services.Box. The cloud storage of this
 * stand-in is kept in a folder on this device. This is not CloudRail's code.
 */
package com.cloudrail.si.services;

import android.content.Context;

/**
 * Box, kept in the folder files/cloud/box of the app. Signing in opens
 * https://account.box.com/api/oauth2/authorize in the browser.
 */
public class Box extends LocalCloudStorage {

    public Box(Context context, String clientId, String clientSecret,
            String redirectUri, String state) {
        super(context, "Box", "https://account.box.com/api/oauth2/authorize",
                clientId, clientSecret, redirectUri, state);
    }
}
