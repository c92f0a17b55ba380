/*
 * Dialogs shown from code that holds only a Context: a message with an OK button, a yes/no
 * question, and the network check that comes before the share-code upload and download.
 */
package app.util;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import androidx.appcompat.app.AlertDialog;

public final class Dialogs {

    private Dialogs() {
    }

    /**
     * onDismiss may be null; it runs however the dialog closes, by OK, back or a tap outside.
     */
    public static void showMessageDialog(Context context, String title, String message,
                                         DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, (d, which) -> d.dismiss())
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    /**
     * onPositive and onNegative run on their button only; onDismiss, which may be null, runs
     * whenever the dialog closes.
     */
    public static void showAlertDialog(Context context, String title, String message, String positiveText,
                                       String negativeText, Runnable onPositive, Runnable onNegative,
                                       DialogInterface.OnDismissListener onDismiss) {
        AlertDialog dialog = new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton(positiveText, (d, which) -> onPositive.run())
                .setNegativeButton(negativeText, (d, which) -> onNegative.run())
                .create();
        dialog.setOnDismissListener(onDismiss);
        dialog.show();
    }

    // True when the active network reaches the internet
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }
}
