/*
 * Stand-in for the maker's lorrevel.privcore library (not served by any registry): only the members this
 * project calls, written from its callers.
 */
package lorrevel.privcore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.widget.EditText;
import android.widget.Toast;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import lorrevel.core.Callback;

public class AndroidUtils {

    /**
     * True when the MD5 of one of the app's signing certificates is the given hex string.
     */
    @SuppressWarnings("deprecation")
    public static boolean checkSignature(Context context, String md5) {
        try {
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null)
                return false;
            for (Signature signature : signatures) {
                StringBuilder hex = new StringBuilder();
                for (byte b : MessageDigest.getInstance("MD5").digest(signature.toByteArray()))
                    hex.append(String.format("%02x", b));
                if (hex.toString().equalsIgnoreCase(md5))
                    return true;
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void toast(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * True when an activity resolves the intent.
     */
    public static boolean isCallable(Context context, Intent intent) {
        return !context.getPackageManager().queryIntentActivities(intent, 0).isEmpty();
    }

    /**
     * Asks for a line of text: onResult with the text on OK, onError on cancel.
     */
    public static void showInputDialog(Activity activity, String title, String initialText, final Callback<String> callback) {
        final EditText input = new EditText(activity);
        input.setSingleLine();
        input.setText(initialText);
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(input)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> callback.onResult(input.getText().toString()))
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onError())
                .show();
    }
}
