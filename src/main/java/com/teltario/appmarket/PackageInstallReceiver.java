/*
 * Handles the status broadcast that a PackageInstaller session sends back under
 * ACTION_INSTALL_COMMIT. When the system needs the user to confirm, it launches the confirmation
 * intent carried in the extras; otherwise it shows a short toast on success, or a long toast with
 * the installer's message on failure.
 */
package com.teltario.appmarket;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.widget.Toast;

public class PackageInstallReceiver extends BroadcastReceiver {
    /**
     * The commit callback must use this action; broadcasts with any other action are ignored.
     */
    public static final String ACTION_INSTALL_COMMIT = "com.teltario.appmarket.ACTION_INSTALL_COMMIT";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_INSTALL_COMMIT.equals(intent.getAction())) {
            return;
        }
        // A missing status extra is treated as a failure.
        int status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent confirm;
            // API 33 adds a typed getParcelableExtra; older versions use the untyped overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            } else {
                confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            if (confirm != null) {
                // NEW_TASK is needed because a receiver's Context is not an activity.
                confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(confirm);
            }
            return;
        }
        if (status == PackageInstaller.STATUS_SUCCESS) {
            Toast.makeText(context, context.getString(R.string.download_complete), Toast.LENGTH_SHORT).show();
        } else {
            String message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE);
            // A null or blank installer message falls back to the generic failure string.
            if (message == null || message.trim().isEmpty()) {
                message = context.getString(R.string.download_failed);
            }
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }
}
