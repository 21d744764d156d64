package com.belvidex.FitnessFactory.library;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import com.belvidex.FitnessFactory.R;

/**
 * Shown instead of starting the app when the installed version is below the server's minimum:
 * a dialog that cannot be dismissed, whose button opens the app's store page.
 */
public class UpdateUtilities {

    private final Activity activity;

    public UpdateUtilities(Activity activity) {
        this.activity = activity;
    }

    public void showUpdateMessage() {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.update_required_title)
                .setMessage(R.string.update_required_message)
                .setCancelable(false)
                .setPositiveButton(R.string.update_button, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // Set after show so that a tap opens the store without closing the dialog.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                openStore();
            }
        });
    }

    private void openStore() {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }
}
