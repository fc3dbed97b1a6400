/*
 * Keeps at most one loading dialog, built from dialog_loading with the app's dialog theme. Showing
 * first dismisses any current dialog, and hiding clears the reference, so repeated hides do
 * nothing.
 */
package com.pririvex.pririvex_tv_remote.misc;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;

import com.pririvex.pririvex_tv_remote.R;

/**
 * Shows and hides loading dialog.
 */
public class DialogLoadingManager {

    private AppCompatDialog loadingDialog = null;

    public void hideLoadingDialog() {
        if (loadingDialog != null) {
            loadingDialog.hide();
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public void showLoadingDialog(Context context) {
        if (loadingDialog != null) {
            hideLoadingDialog();
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_PririvexRemote_Dialog)
                .setView(R.layout.dialog_loading);

        loadingDialog = builder.create();

        loadingDialog.show();
    }
}
