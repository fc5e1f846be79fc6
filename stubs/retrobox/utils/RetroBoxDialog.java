/*
 * Stand-in for the maker's retrobox.utils library (not served by any registry): only the members
 * this project calls, written from its callers, on plain Android dialogs.
 */
package retrobox.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

import lorrevel.core.Callback;
import lorrevel.core.SimpleCallback;
import lorrevel.core.content.KeyValue;
import retrobox.content.LoginInfo;

/**
 * Modal dialogs, one open at a time, which Back closes through cancelDialog.
 */
public class RetroBoxDialog {

    private static AlertDialog openDialog;

    private static void show(AlertDialog.Builder builder, final Runnable onDismiss) {
        final AlertDialog dialog = builder.create();
        dialog.setOnDismissListener(d -> {
            if (openDialog == dialog)
                openDialog = null;
            if (onDismiss != null)
                onDismiss.run();
        });
        openDialog = dialog;
        dialog.show();
    }

    /**
     * Closes the open dialog as a cancel; false when there is none.
     */
    public static boolean cancelDialog(Activity activity) {
        if (openDialog == null || !openDialog.isShowing())
            return false;
        openDialog.cancel();
        return true;
    }

    /**
     * The chosen option itself goes to onResult; closing without a choice calls onError.
     */
    public static void showListDialog(Activity activity, String title, final List<? extends KeyValue> options, final Callback<KeyValue> callback) {
        String[] labels = new String[options.size()];
        for (int i = 0; i < labels.length; i++)
            labels[i] = options.get(i).toString();
        show(new AlertDialog.Builder(activity)
                .setTitle(title)
                .setItems(labels, (dialog, which) -> callback.onResult(options.get(which)))
                .setOnCancelListener(dialog -> callback.onError()),
                callback::onFinally);
    }

    public static void showAlert(Activity activity, String text) {
        showAlert(activity, text, null);
    }

    /**
     * The callback runs when the alert is closed.
     */
    public static void showAlert(Activity activity, String text, final SimpleCallback callback) {
        show(new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, null),
                callback == null ? null : callback::onResult);
    }

    /**
     * The callback runs on yes only.
     */
    public static void showAlertAsk(Activity activity, String text, String yes, String no, final SimpleCallback callback) {
        show(new AlertDialog.Builder(activity)
                .setMessage(text)
                .setPositiveButton(yes, (dialog, which) -> callback.onResult())
                .setNegativeButton(no, null),
                null);
    }

    /**
     * onResult with what was typed on ok, onError on cancel, onFinally after either.
     */
    public static void showLogin(Activity activity, String title, String user, String password,
                                 String ok, String cancel, final Callback<LoginInfo> callback) {
        final EditText txtUser = new EditText(activity);
        txtUser.setSingleLine();
        txtUser.setHint("User");
        txtUser.setText(user);
        final EditText txtPassword = new EditText(activity);
        txtPassword.setSingleLine();
        txtPassword.setHint("Password");
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        txtPassword.setText(password);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(txtUser);
        layout.addView(txtPassword);
        show(new AlertDialog.Builder(activity)
                .setMessage(title)
                .setView(layout)
                .setPositiveButton(ok, (dialog, which) -> callback.onResult(
                        new LoginInfo(txtUser.getText().toString(), txtPassword.getText().toString())))
                .setNegativeButton(cancel, (dialog, which) -> dialog.cancel())
                .setOnCancelListener(dialog -> callback.onError()),
                callback::onFinally);
    }
}
