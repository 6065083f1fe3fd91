/*
 * Keeps at most one wait dialog: show closes any earlier one, then opens an indeterminate,
 * non-cancelable dialog; dismiss clears the field.
 */
package com.lorrelix.kriyo.utils;

import android.app.ProgressDialog;
import android.content.Context;

/** The one modal wait dialog of the app. */
public class MyProgressDialog {
    private static ProgressDialog dialog;

    public static void show(Context context, int messageRes) {
        dismiss();
        dialog = ProgressDialog.show(context, null, context.getString(messageRes), true, false);
    }

    public static void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
