/*
 * Static helpers that build dialogs on whichever Activity is passed in. One static ProgressDialog
 * is shared: startProgress dismisses any open spinner before showing a new one, and stopProgress
 * dismisses it and clears the reference, so each start must be paired with a stop.
 */
package app.teldato.bt;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/** The app's common dialogs: a message, a progress spinner and the "not permitted" notices. */
public class Message {

    /**
     * At most one spinner at a time; null when none is open.
     */
    private static ProgressDialog progress;

    public static void showDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.sekurus_obd)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void startProgress(Activity activity) {
        // Closing the previous spinner first means two overlapping tasks cannot leave behind a
        // dialog that nothing can dismiss.
        stopProgress();
        progress = new ProgressDialog(activity);
        progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progress.setMessage("Loading...");
        // Not cancelable: neither Back nor a tap outside closes it; stopProgress must.
        progress.setCancelable(false);
        progress.show();
    }

    public static void stopProgress() {
        if (progress != null && progress.isShowing())
            progress.dismiss();
        // The reference is dropped even when the dialog was already hidden, so the static field
        // stops holding the dialog and its Activity.
        progress = null;
    }

    public static void PermissionDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.sekurus_obd)
                .setTitle("Alert")
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /** As PermissionDialog, with a button that writes to the admin e-mail stored at login. */
    public static void PermissionDialogWithEmail(final Activity activity, String message) {
        // Empty when no admin e-mail was stored; the mailto URI then names no recipient.
        final String email = activity.getSharedPreferences(CommonUtilities.MyPREFERENCES, Activity.MODE_PRIVATE)
                .getString(CommonUtilities.ADMIN_EMAIL, "");
        new AlertDialog.Builder(activity)
                .setIcon(R.drawable.sekurus_obd)
                .setTitle("Alert")
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setNeutralButton("E-mail", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            // ACTION_SENDTO with a mailto: URI is answered only by e-mail apps.
                            activity.startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + email)));
                        } catch (android.content.ActivityNotFoundException e) {
                            // no e-mail app installed
                        }
                    }
                })
                .show();
    }
}
